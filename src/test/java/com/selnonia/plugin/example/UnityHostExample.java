/*
 * Runs one download named by the system properties example.url and example.destination
 * (example.version defaults to "1") and prints what the plug-in reports. The loop has no time
 * limit: it idles the main looper and prints progress about every 100 ms until the download is
 * done. It then prints the error flag, the errors and the files in the destination's folder, and
 * disposes the task.
 */
package com.selnonia.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selnonia.plugin.DownloaderPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the game's part: starts one download through DownloaderPlugin, polls it as Unity does each
 * frame, and prints what the plug-in answers. Robolectric's main looper stands in for Android's
 * main thread. Takes example.url, example.destination and example.version.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws InterruptedException {
        String url = System.getProperty("example.url");
        String destination = System.getProperty("example.destination");
        String version = System.getProperty("example.version", "1");

        DownloaderPlugin plugin = new DownloaderPlugin();
        plugin.DownloaderPluginStartDownload(url, destination, version);
        while (!plugin.DownloaderPluginGetDownloadIsDone(url)) {
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("progress: " + plugin.DownloaderPluginGetDownloadProgress(url));
            Thread.sleep(100);
        }

        System.out.println("has error: " + plugin.DownloaderPluginGetDownloadHasError(url));
        System.out.println("errors: " + DownloaderPlugin.GetAllErrors(url));
        // The folder is the destination up to its last '/', so a destination without '/' makes
        // substring throw.
        System.out.println("files:" + DownloaderPlugin.GetAllFilesPath(destination.substring(0, destination.lastIndexOf('/'))));
        plugin.DownloaderPluginDisposeDownloadTask(url);
    }
}

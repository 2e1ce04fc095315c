/*
 * Keeps a static registry of Downloader tasks keyed by URL, with entry points to start a download
 * and then poll its progress, completion and error through that same URL. Because the map is
 * static, every instance shares it. Starting a URL that is already registered does nothing until
 * it is disposed, and queries for unknown URLs return 0, false or "DOWNLOADER NOT FOUND".
 */
package com.selnonia.plugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloaderPlugin {

    private static Map<String, Downloader> downloaders;

    static {
        downloaders = new HashMap<String, Downloader>();
    }

    public static String GetAllErrors(String url) {
        if (downloaders.containsKey(url)) {
            Downloader down = downloaders.get(url);
            return down.lastError;
        }
        return "DOWNLOADER NOT FOUND";
    }

    /**
     * Treats the argument as a local folder path and returns every file beneath it, each prefixed
     * with a newline, recursing into subfolders; a missing folder yields "NOTEXIST" followed by
     * the path.
     */
    public static String GetAllFilesPath(String url) {
        String r = "";

        try {
            File folder = new File(url);
            if (folder.exists())
                for (File f : folder.listFiles()) {
                    if (f.isDirectory())
                        r += GetAllFilesPath(f.getAbsolutePath());
                    else
                        r += "\n" + f.getAbsolutePath();
                }
            else
                r = "NOTEXIST" + url;
        } catch (Exception e) {
            r += e.getMessage();
        }

        return r;
    }

    public void DownloaderPluginStartDownload(String url, String destination, String version) {

        // A second start for the same URL is ignored, so its destination and version are not used.
        if (!downloaders.containsKey(url)) {
            Downloader down = new Downloader(url, destination);
            down.execute(version);

            downloaders.put(url, down);
        }
    }

    public float DownloaderPluginGetDownloadProgress(String url) {
        if (downloaders.containsKey(url)) {
            Downloader down = downloaders.get(url);
            return down.progress;

        }
        return 0;
    }

    public boolean DownloaderPluginGetDownloadIsDone(String url) {
        if (downloaders.containsKey(url)) {
            Downloader down = downloaders.get(url);
            return down.isDone;

        }
        return false;
    }

    public boolean DownloaderPluginGetDownloadHasError(String url) {
        if (downloaders.containsKey(url)) {
            Downloader down = downloaders.get(url);
            return down.isError;

        }
        return false;
    }

    /**
     * Removes only the map entry, so the URL can be started again; the task itself is not
     * cancelled here.
     */
    public void DownloaderPluginDisposeDownloadTask(String url) {
        if (downloaders.containsKey(url)) {
            downloaders.remove(url);
        }
    }
}

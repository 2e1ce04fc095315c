/*
 * Tests DownloaderPlugin end to end against a local HTTP server that a fresh test instance starts
 * before each test and stops after it. The server answers paths beginning with /data with 3000
 * bytes of 'x', paths beginning with /pack with a zip built on each request, and every other path
 * with 404. Each test starts downloads through download(), which polls the plug-in until it
 * reports done, and then checks the files on disk and the plug-in's progress, error and listing
 * answers. Tests use distinct URLs, since the plug-in tracks each download by its URL.
 */
package com.selnonia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls DownloaderPlugin as Unity does, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderPluginTest {
    /**
     * Each test gets its own empty root, so destinations never meet files left by another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DownloaderPlugin plugin = new DownloaderPlugin();
    /**
     * Filled with 'x' in startServer; the tests compare downloaded files to it byte for byte.
     */
    private final byte[] data = new byte[3000];
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        Arrays.fill(data, (byte) 'x');
        // Port 0 makes the system pick a free port, so base is built only after start, from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // getPath drops the query, so "/data?prefixed" and "/data?again" get the same body
            // while still being distinct URLs to the plug-in.
            byte[] body = path.startsWith("/data") ? data : path.startsWith("/pack") ? zip() : null;
            // A length of -1 sends 404 with no body; for 200 the exact length is announced before
            // writing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            // Also ends the 404 exchange, where no response stream was opened.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Each file entry holds its own name as content, which lets the test read names back. The
     * entry "../outside.txt" points one folder above the unpack folder.
     */
    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"top.txt", "sub/", "sub/inner.txt", "../outside.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Directory entries such as "sub/" get no data.
                if (!name.endsWith("/"))
                    zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Starts the download and polls it while the main looper runs onPostExecute. */
    private void download(String url, String destination, String version) throws InterruptedException {
        plugin.DownloaderPluginStartDownload(url, destination, version);
        // At most 500 rounds of about 10 ms, roughly five seconds, before the assertion below
        // fails.
        for (int i = 0; i < 500 && !plugin.DownloaderPluginGetDownloadIsDone(url); i++) {
            // Tasks posted to the main looper run only when it is idled here, so without this step
            // the download would never be marked done.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(plugin.DownloaderPluginGetDownloadIsDone(url));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileDownloadsToDestinationWithVersion() throws Exception {
        File folder = new File(tmp.getRoot(), "plain");
        // Both destinations share one folder, so info.txt ends with the later version, "v2"; the
        // second checks that a "file:" prefix is accepted.
        download(base + "/data", folder + "/data.bin", "v1");
        download(base + "/data?prefixed", "file:" + folder + "/prefixed.bin", "v2");

        assertTrue(Arrays.equals(data, Files.readAllBytes(new File(folder, "data.bin").toPath())));
        assertTrue(Arrays.equals(data, Files.readAllBytes(new File(folder, "prefixed.bin").toPath())));
        assertEquals("v2", read(new File(folder, "info.txt")).trim());
        // A finished download reports progress 1.
        assertEquals(1f, plugin.DownloaderPluginGetDownloadProgress(base + "/data"), 0f);
        assertFalse(plugin.DownloaderPluginGetDownloadHasError(base + "/data"));
        // An empty string means no errors were recorded.
        assertEquals("", DownloaderPlugin.GetAllErrors(base + "/data"));
    }

    @Test
    public void zipIsUnpackedIntoItsFolderAndDeleted() throws Exception {
        File folder = new File(tmp.getRoot(), "game/content");
        // Neither folder exists beforehand, so this also checks that the destination folders are
        // created.
        download(base + "/pack", folder + "/pack.zip", "7");

        assertFalse(plugin.DownloaderPluginGetDownloadHasError(base + "/pack"));
        assertEquals("top.txt", read(new File(folder, "top.txt")));
        assertEquals("sub/inner.txt", read(new File(folder, "sub/inner.txt")));
        assertEquals("7", read(new File(folder, "info.txt")).trim());
        assertFalse(new File(folder, "pack.zip").exists());
        // The "../" entry would land here, in game, had it been followed.
        assertFalse(new File(folder.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void failedDownloadEndsDoneWithError() throws Exception {
        String missing = base + "/missing";
        download(missing, tmp.getRoot() + "/missing.bin", "1");
        assertTrue(plugin.DownloaderPluginGetDownloadHasError(missing));
        // A 404 is recorded as text that starts with "IOException" and names
        // FileNotFoundException.
        assertTrue(DownloaderPlugin.GetAllErrors(missing).startsWith("IOException"));
        assertTrue(DownloaderPlugin.GetAllErrors(missing).contains("FileNotFoundException"));

        int closedPort;
        // Binding port 0 and closing at once gives a port that is most likely unbound, so
        // connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/data";
        download(refused, tmp.getRoot() + "/refused.bin", "1");
        assertTrue(plugin.DownloaderPluginGetDownloadHasError(refused));
        assertTrue(DownloaderPlugin.GetAllErrors(refused).contains("ConnectException"));
    }

    @Test
    public void registryIgnoresRestartsUntilDisposed() throws Exception {
        String unknown = base + "/unknown";
        // A URL that was never started reads as 0 progress, not done, no error, and a fixed text
        // for errors.
        assertEquals(0f, plugin.DownloaderPluginGetDownloadProgress(unknown), 0f);
        assertFalse(plugin.DownloaderPluginGetDownloadIsDone(unknown));
        assertFalse(plugin.DownloaderPluginGetDownloadHasError(unknown));
        assertEquals("DOWNLOADER NOT FOUND", DownloaderPlugin.GetAllErrors(unknown));

        String url = base + "/data?again";
        File first = new File(tmp.getRoot(), "first.bin");
        File second = new File(tmp.getRoot(), "second.bin");
        download(url, first.getPath(), "1");
        // The same URL while still registered is ignored, so second.bin never appears; download()
        // still passes because the first run left it done.
        download(url, second.getPath(), "1");
        assertTrue(first.exists());
        assertFalse(second.exists());

        // Disposing drops the entry, so the URL reads not done and can start again.
        plugin.DownloaderPluginDisposeDownloadTask(url);
        assertFalse(plugin.DownloaderPluginGetDownloadIsDone(url));
        download(url, second.getPath(), "1");
        assertTrue(second.exists());
    }

    @Test
    public void allFilesPathListsSubfoldersOrTellsMissing() throws Exception {
        File a = tmp.newFile("a.txt");
        tmp.newFolder("sub");
        File b = tmp.newFile("sub/b.txt");

        String listed = DownloaderPlugin.GetAllFilesPath(tmp.getRoot().getPath());
        // Each path is preceded by a newline, so the text starts with one; order is not checked,
        // hence the sets. Only files are listed, not the folder sub.
        assertTrue(listed.startsWith("\n"));
        assertEquals(new HashSet<>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath())),
                new HashSet<>(Arrays.asList(listed.substring(1).split("\n"))));

        String missing = tmp.getRoot() + "/none";
        // A missing folder gives "NOTEXIST" followed by the path as passed.
        assertEquals("NOTEXIST" + missing, DownloaderPlugin.GetAllFilesPath(missing));
    }
}

/*
 * Downloads a URL to a local file on a background AsyncTask, extracts it into the same folder when
 * the saved path ends in ".zip", then writes the version argument to an info.txt beside it.
 * Progress, completion and error text live in volatile public fields so another thread can poll
 * them. doInBackground returns "done" on success, or otherwise a label, message and stack trace,
 * and onPostExecute turns that string into the error fields.
 */
package com.selnonia.plugin;

import android.os.AsyncTask;
import android.util.Log;

import com.buongiorno.wrapper.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Downloader extends AsyncTask<String, String, String> {
    /**
     * isDone becomes true only in onPostExecute, after isError and lastError have already been
     * set.
     */
    public volatile boolean isDone;
    public volatile boolean isError;
    public volatile String lastError="";
    public volatile float progress;
    String urlStr;
    String destination;

    public Downloader(String urlStr, String destination) {
        this.urlStr = urlStr;
        this.destination = destination;

        // replace removes every "file:" occurrence in the path, not only the leading one.
        if (this.destination.startsWith("file:"))
            this.destination = this.destination.replace("file:", "");
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Only version[0] is read, and only after the download finishes; calling execute with no
     * arguments throws inside the try and is reported as an "Exception" result.
     */
    @Override
    protected String doInBackground(String... version) {
        try {
            URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();
            connection.setDoOutput(false);
            connection.connect();

            // Splits the destination into folder prefix and file name; for "/data/x/pack.zip" the
            // split gives "", "data", "x", "pack.zip", so folders is "/data/x/" and filename is
            // "pack.zip".
            String[] foldersName = destination.split("/");
            String folders = "";
            for (int i = 0; i < foldersName.length - 1; i++)
                folders = folders + foldersName[i] + "/";
            final String filename = foldersName[foldersName.length - 1];


            final File folderFile;
            folderFile = new File(folders);

            Log.v("Unity", folders);

            folderFile.mkdirs();
            final File file = new File(folderFile, filename);
            // An existing file is deleted and recreated empty before the new content is written.
            if (file.exists()) {
                Utils.fileDelete(file);
                file.createNewFile();
            }

            try (FileOutputStream outputStream = new FileOutputStream(file);
                 InputStream input = connection.getInputStream()) {
                final int lengthOfFile = connection.getContentLength();

                byte[] buffer = new byte[1024];
                int length = 0;
                int total = 0;
                while ((length = input.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                    total += length;
                    // Fraction of the reported content length. For example 512 of 2048 bytes gives
                    // 0.25. With no length reported (-1) it stays 0.
                    if (lengthOfFile > 0)
                        progress = ((float) total / lengthOfFile);
                }
            }

            // An archive is extracted into the folder that holds it and then deleted, leaving the
            // extracted files and info.txt.
            if (file.getAbsolutePath().endsWith(".zip")) {
                deleteRecursively(folderFile, file.getAbsolutePath());
                unzip(file.getAbsolutePath(), folders);
                Utils.fileDelete(file);
            }

            // Reached only when download and extraction succeeded, because any exception returns
            // from a catch block first.
            PrintWriter out = new PrintWriter(new File(folderFile, "info.txt"));
            out.println(version[0]);
            out.close();


        } catch (IOException e) {
            // Builds the error string as "IOException", the message and the full stack trace;
            // onPostExecute stores it in lastError.
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            String s = writer.toString();
            return "IOException" + e.getMessage() + s;

        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            String s = writer.toString();
            return "Exception" + e.getMessage() + s;
        }

        return "done";
    }

    private void deleteRecursively(File f, String pathToRemove){
        for (File c : f.listFiles())
        {if (c.getAbsolutePath() == pathToRemove) {
                if (c.isDirectory())
                {deleteRecursively(c, pathToRemove);}
                Utils.fileDelete(c);
            }}
    }


    /**
     * Writes each non-directory entry to the destination joined with its entry name, creating
     * parent folders as needed; directory entries are skipped, since the files inside them create
     * their own parents.
     */
    private static void unzip(String zipFile, String destination) throws IOException {

        File destDir = new File(destination);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        byte[] buffer = new byte[1024];

        try (FileInputStream fin = new FileInputStream(zipFile);
             ZipInputStream zin = new ZipInputStream(fin)) {

            ZipEntry ze = zin.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                if (!ze.isDirectory()){

                    File newFile = new File(destination + File.separator + fileName);
                    // skip entries that would end up outside the destination folder
                    if (!newFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                        ze = zin.getNextEntry();
                        continue;
                    }
                    new File(newFile.getParent()).mkdirs();

                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // ZipInputStream reads only up to the end of the current entry, so this
                        // loop copies exactly one file.
                        while ((len = zin.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }

                    zin.closeEntry();
                }
                ze = zin.getNextEntry();
            }

            zin.closeEntry();
        }
    }

    @Override
    protected void onPostExecute(String string) {
        // Any result other than "done" counts as an error.
        if (!string.equals("done")) {
            isError = true;
            lastError = string;
        }
        // Set last, so a poller that sees isDone also sees the error.
        isDone=true;
    }
}

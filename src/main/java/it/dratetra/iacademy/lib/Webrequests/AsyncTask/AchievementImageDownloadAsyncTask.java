/*
 * Downloads an image from a path relative to the web service base URL into a per-folder cache
 * directory on a background thread, and skips the download when a file with the same name is
 * already cached. The result string is always empty, so callers learn nothing about success, and
 * failures are only logged. As an IAWebAsyncTask, it hands control back to its update manager, if
 * one is set, when it finishes.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.util.Log;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;

public class AchievementImageDownloadAsyncTask extends IAWebAsyncTask<String, String> {

    public static final String TAG = "AIDAsyncTask";

    /**
     * Expects params[0] as a path appended directly to the base URL and params[1] as the folder
     * id; with fewer than two params nothing is done.
     */
    @Override
    protected String doInBackground(String... params) {
        //params[0] image path or URL
        //params[1] id to identify folder


        if (params!=null && params.length>=2 ){
            try {
                URL url = new URL(Webrequest.GetBaseUrl() + params[0]);

                String folder = params[1];

                // The cache file takes only the last segment of the URL path, so a path of
                // /img/a/badge.png is stored as badge.png, and two URLs ending in the same name
                // share one cache entry in a folder.
                String fileName = FilenameUtils.getName(url.getPath());
                File path = App.GetAchievementImagePath(folder);
                File cacheFile = new File(path,fileName);
                if (cacheFile.exists())
                    return "";

                // The whole body is read into memory in 1024-byte chunks before the file is
                // opened, so a failed download leaves no file behind.
                InputStream is = new BufferedInputStream(url.openStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] byteChunk = new byte[1024]; // Or whatever size you want to read in at a time.
                int n;

                while ( (n = is.read(byteChunk)) != -1 ) {
                    baos.write(byteChunk, 0, n);
                }
                baos.close();
                is.close();

                byte[] data = baos.toByteArray();

                FileOutputStream fos = new FileOutputStream(cacheFile.getAbsolutePath());
                try {
                    fos.write(data);
                    fos.close();
                } catch (Exception e) {
                    // A partly written file would count as cached, so it is removed.
                    fos.close();
                    cacheFile.delete();
                    throw e;
                }

            } catch (Exception e) {
                // Any failure, including a malformed URL or an I/O error, is logged with the
                // requested path, and the task still returns an empty string.
                Log.e(TAG, "Get Image:"+ params[0],e);
            }

        }

        return "";
    }
}

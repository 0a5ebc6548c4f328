package com.garrotor.advert.internal.mraidtools;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into a folder, reporting its progress, then its file's path or its failure.
 */
public class DownloadImageTask extends AsyncTask<Void, ProgressUpdate, String> {

    public interface DownloadImageTaskListener {
        void failed(String url);

        void successful(String path);

        void progressUpdate(ProgressUpdate progress);
    }

    private final String url;
    private final File directory;
    private final DownloadImageTaskListener listener;

    public DownloadImageTask(String url, File directory, DownloadImageTaskListener listener) {
        this.url = url;
        this.directory = directory;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            long total = connection.getContentLength();
            String name = Uri.parse(url).getLastPathSegment();
            File file = new File(directory, name != null ? new File(name).getName() : "image");
            directory.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    publishProgress(new ProgressUpdate(done, total));
                }
            }
            return isCancelled() ? null : file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(ProgressUpdate... values) {
        listener.progressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            listener.failed(url);
        } else {
            listener.successful(path);
        }
    }
}

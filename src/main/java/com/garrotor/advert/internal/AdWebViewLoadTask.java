package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page for an expanded ad, off the main thread; the listener gets its HTML or the
 * failure.
 */
public class AdWebViewLoadTask extends AsyncTask<Void, Void, String> {

    public interface LoadTaskListener {
        void loadFailed(String url);

        void loadSuccesfull(String url, String data);
    }

    private final LoadTaskListener listener;
    private final String url;

    public AdWebViewLoadTask(LoadTaskListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return Utils.convertStreamToString(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String data) {
        deliverResult(data);
    }

    /** Hands the page, or its failure (null), to the listener. */
    public void deliverResult(String data) {
        if (data == null) {
            listener.loadFailed(url);
        } else {
            listener.loadSuccesfull(url, data);
        }
    }
}

package com.garrotor.advert.internal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Runs a prepared connection and tells its handler how the server answered: 2xx succeeded, 4xx is
 * an invalid request, anything else a bad response; an interrupted or disconnected request is
 * canceled. Other I/O failures are thrown to the caller.
 */
public class HttpRequestHelper {

    public interface HttpRequestHandler {
        void onResponseSuccessful(URLConnection connection);

        void onCanceled(Exception e);

        void onInvalidRequest(URLConnection connection, Exception e);

        void onBadResponse(URLConnection connection, Exception e);
    }

    private final HttpRequestHandler handler;
    private final HttpURLConnection connection;

    public HttpRequestHelper(HttpRequestHandler handler, HttpURLConnection connection) {
        this.handler = handler;
        this.connection = connection;
    }

    public void doRequest() throws IOException {
        int status;
        try {
            status = connection.getResponseCode();
        } catch (InterruptedIOException e) {
            handler.onCanceled(e);
            return;
        }
        if (status >= 200 && status < 300) {
            handler.onResponseSuccessful(connection);
        } else if (status >= 400 && status < 500) {
            handler.onInvalidRequest(connection, new IOException("HTTP " + status));
        } else {
            handler.onBadResponse(connection, new IOException("HTTP " + status));
        }
    }
}

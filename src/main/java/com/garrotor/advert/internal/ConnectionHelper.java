package com.garrotor.advert.internal;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helper class for HTTP GET/POST requests.
 */
public class ConnectionHelper {

	/**
	 * 30 seconds, applied separately to the connect timeout and the read timeout.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 30 * 1000;

	/**
	 * Cookies policies.
	 */
	public enum CookiePolicy {
		/**
		 * Accept all cookies.
		 */
		ACCEPT_ALL,
		/**
		 * Accept none cookies.
		 */
		ACCEPT_NONE,
		/**
		 * Accept only cookies from original server.
		 */
		ACCEPT_ORIGINAL_SERVER
	}

	/**
	 * Convert cookie policy to Java Policy.
	 *
	 * @param cookiePolicy cookie policy
	 * @return Java cookie policy
	 */
	private static java.net.CookiePolicy toJavaCookiePolicy(CookiePolicy cookiePolicy) {
		java.net.CookiePolicy jcp;

		// A null policy throws NullPointerException here. The default branch is reached only for
		// constants added later, and maps them to ACCEPT_ORIGINAL_SERVER.
		switch (cookiePolicy) {
			case ACCEPT_ALL:
				jcp = java.net.CookiePolicy.ACCEPT_ALL;
				break;
			case ACCEPT_NONE:
				jcp = java.net.CookiePolicy.ACCEPT_NONE;
				break;
			case ACCEPT_ORIGINAL_SERVER:
				jcp = java.net.CookiePolicy.ACCEPT_ORIGINAL_SERVER;
				break;
			default:
				jcp = java.net.CookiePolicy.ACCEPT_ORIGINAL_SERVER;
				break;
		}

		return jcp;
	}

	/**
	 * Open connection to the specified URL.
	 *
	 * @param url URL
	 * @return connection
	 * @throws IOException if connection cannot be opened
	 */
	private static HttpURLConnection openConnection(@NonNull String url, @NonNull ConnectionParams connectionParams)
			throws IOException {
		HttpURLConnection connection;

		URL realUrl = new URL(url);

		// Turns off keep-alive before API 8. System.setProperty is process-wide and stays set for
		// every later connection.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}

		// The URL must use http or https; any other scheme makes this cast throw
		// ClassCastException.
		connection = (HttpURLConnection) realUrl.openConnection();

		applyParams(connection, connectionParams);

		return connection;
	}

	/**
	 * Open secure connection to the specified URL.
	 *
	 * @param url URL
	 * @return HTTPS connection
	 * @throws IOException if connection cannot be opened
	 */
	private static HttpsURLConnection openSecureConnection(@NonNull String url,
														   @NonNull ConnectionParams connectionParams)
			throws IOException {
		HttpsURLConnection httpsConnection;

		URL realUrl = new URL(url);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}

		// Throws ClassCastException unless the URL is https.
		httpsConnection = (HttpsURLConnection) realUrl.openConnection();

		applyParams(httpsConnection, connectionParams);

		return httpsConnection;
	}

	/**
	 * Create default GET connection.
	 *
	 * @param url URL
	 * @return connection
	 * @throws IOException if connection cannot be opened
	 */
	public static HttpURLConnection createGetConnection(String url) throws IOException {
		// Default params: 30 s timeouts and ACCEPT_ORIGINAL_SERVER.
		HttpURLConnection connection = openConnection(url, new ConnectionParams());

		connection.setRequestMethod("GET");
		connection.setDoInput(true);

		return connection;
	}

	/**
	 * Create GET connection with the given params.
	 *
	 * @param url URL
	 * @return connection
	 * @throws IOException if connection cannot be opened
	 */
	public static HttpURLConnection createGetConnection(String url, ConnectionParams connectionParams)
			throws IOException {
		HttpURLConnection connection = openConnection(url, connectionParams);

		connection.setRequestMethod("GET");
		connection.setDoInput(true);

		return connection;
	}

	/**
	 * Create secure connection with GET method.
	 *
	 * @param url URL
	 * @return secure connection with GET method
	 * @throws IOException if connection cannot be opened
	 */
	public static HttpURLConnection createSecureGet(String url, ConnectionParams connectionParams) throws IOException {
		final String method = "GET";

		HttpsURLConnection connection = openSecureConnection(url, connectionParams);

		connection.setRequestMethod(method);
		connection.setDoInput(true);

		return connection;
	}

	/**
	 * Create POST connection.
	 *
	 * @param url URL
	 * @return POST connection
	 * @throws IOException if connection cannot be opened
	 */
	public static HttpURLConnection createPostConnection(String url, @NonNull ConnectionParams connectionParams)
			throws IOException {
		final String method = "POST";

		HttpURLConnection connection = openConnection(url, connectionParams);

		connection.setRequestMethod(method);
		// The caller writes the request body through getOutputStream(); nothing is sent until then
		// or until connect.
		connection.setDoOutput(true);

		return connection;
	}

	/**
	 * Create secure connection with POST method.
	 *
	 * @param url URL
	 * @return secure connection with POST method
	 * @throws IOException if connection cannot be opened
	 */
	public static HttpsURLConnection createSecurePost(String url, ConnectionParams connectionParams) throws IOException {
		final String method = "POST";

		HttpsURLConnection connection = openSecureConnection(url, connectionParams);

		connection.setRequestMethod(method);
		connection.setDoOutput(true);

		return connection;
	}

	/**
	 * Apply connection params.
	 *
	 * @param connection connection
	 * @param params     connection params
	 */
	private static void applyParams(final HttpURLConnection connection, ConnectionParams params) {
		final String userAgentKey = "User-Agent";

		final java.net.CookiePolicy cp = toJavaCookiePolicy(params.cookiePolicy);

		CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(cp);

		// The same value bounds the connect and the read step, so one request can wait up to twice
		// this long.
		final int timeout = params.timeout;

		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		// Every connection from this helper carries the SDK's current user agent.
		connection.setRequestProperty(userAgentKey, Utils.getCurrentUserAgent());
	}

	/**
	 * Connection parameter.
	 */
	@SuppressWarnings("SameParameterValue")
	public static class ConnectionParams {
		/**
		 * Connection timeout.
		 */
		public int timeout = DEFAULT_TIMEOUT_MS;
		/**
		 * Connection cookie policy.
		 */
		public CookiePolicy cookiePolicy = CookiePolicy.ACCEPT_ORIGINAL_SERVER;
	}

	/**
	 * Returns null if the header is absent or reading it fails. Failures are logged, not thrown.
	 */
	@Nullable
	public static String getHeaderField(@NonNull URLConnection conn, @NonNull String key) {
		String location = null;

		try {
			// Connects implicitly if not yet connected, so network errors surface here and are
			// caught.
			location = conn.getHeaderField(key);
		} catch (Exception ex) {
			Logger.logError("getHeaderField: " + ex.getMessage());
		}

		return location;
	}
}

/*
 * Fetches an ad off the main thread and reports the outcome to an AdListener. executeRequests tags
 * the request with a UID, and performRequest opens the connection and hands it to
 * HttpRequestHelper. Its RequestCallback records either a parsed AdResponse or an error in the
 * task's fields. On failure the thrown exception is mapped to an AdError and tracking ids from the
 * response headers are attached. deliverResult then calls one of onAdError, onNoAdReturned or
 * onAdLoaded unless the task was cancelled. The connection field is guarded by the task's monitor
 * so cancelRequest and onCancelled can disconnect it from another thread.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

class AdRequestTask extends AsyncTask<AdRequest, Void, AdResponse> {
	private final String appId;

	private final String placementId;

	private final AdListener listener;

	private final Context context;
    private final SharedPreferences preferences;
	private AdError error;
	private AdResponse response;

	/**
	 * Set by onCancelled; when true, deliverResult notifies no listener.
	 */
	private volatile boolean cancelled = false;
	private HttpURLConnection connection = null;

	private ConnectionHelper.ConnectionParams connectionParams =
			new ConnectionHelper.ConnectionParams();
	
	/**
	 * Receives the outcome from HttpRequestHelper; it writes the task-level error or response, and
	 * keeps the raw exception in its own field so performRequest can rethrow it.
	 */
	private class RequestCallback implements HttpRequestHelper.HttpRequestHandler {
		private Exception error;

		@Override
		public void onCanceled(Exception ex) {
			error = ex;
			AdRequestTask.this.error = new AdError(AdError.Error.CANCELED, ex);
		}

		@Override
		public void onInvalidRequest(URLConnection connection, Exception ex) {
			error = ex;
			AdRequestTask.this.error = new AdError(AdError.Error.INVALID_REQUEST, null);
		}
		@Override
		public void onBadResponse(URLConnection connection, Exception ex) {
			error = ex;
			AdRequestTask.this.error = new AdError(AdError.Error.BAD_RESPONSE, null);
			synchronized(this) {
				addTrackParams(AdRequestTask.this.connection, AdRequestTask.this.error);
			}
		}

		@Override
		public void onResponseSuccessful(URLConnection connection) {
            // Writes the task's response field, which performRequest returns and deliverResult
            // reads; it is created even when the body is not parsed.
            response = new AdResponse();
            String contentType = connection.getContentType();
            // plain text responses are not parsed
            if(contentType == null || !"text/plain".equals(contentType)) {
                try {
                    response.parse(connection);
                    // Track params are attached to a response with content.
                    if(connection.getContentLength() != 0) {
                        synchronized(this) {
                            addTrackParams(AdRequestTask.this.connection, response);
                        }
                    }
                } catch(Exception e) {
                    // A parse failure is rethrown by performRequest and mapped to an AdError in
                    // executeRequests.
                    error = e;
                }
            }
		}
		
		public Exception getError() {
			return error;
		}
	}
	
	public AdRequestTask(String appId, String placementId, AdListener listener, Context context, SharedPreferences preferences) {
		this.appId = appId;
		this.placementId = placementId;
		this.listener = listener;
		this.context = context;
        this.preferences = preferences;
	}
	
	/**
	 * Synchronized with performRequest, which reads connectionParams under the same lock while
	 * opening the connection.
	 */
	public synchronized void setConnectionParams(ConnectionHelper.ConnectionParams connectionParams) {
		this.connectionParams = connectionParams;
	}

	@Override
	protected void onCancelled() {
		synchronized(this) {
			cancelled = true;
			// The input stream is closed first and disconnect runs in finally even if the close
			// throws; the field is then cleared so cancelRequest and addTrackParams see no
			// connection.
			if(connection != null) {
				try {
					Logger.logDebug("Canceling " + (connection.getURL() != null ? connection.getURL().toString() : "null"));
					if(connection.getInputStream() != null) {
						connection.getInputStream().close();
					}
				} catch (Exception e) {
					AdSdkLogger.logVerbose("GetAdsTask-onCancelled: " + e.getMessage());
				} finally {
					try {
						connection.disconnect();
					} catch (Exception e) {
						AdSdkLogger.logVerbose("GetAdsTask-onCancelled, disconnect: " + e.getMessage());							
					}
				}
				
				connection = null;
			}
		}
		super.onCancelled();
	}

	@Override
	protected AdResponse doInBackground(AdRequest... params) {
		return executeRequests(params);
	}

	protected AdResponse executeRequests(AdRequest... params) {
		AdRequest request = params[0];
        // The UID is set on the request before the connection is opened from it.
        new DeviceIdUtils().setRequestUID(request, context, preferences);
		AdResponse response = null;

		try {
			response = performRequest(request);
		} catch(IOException e) {
			error = new AdError(AdError.Error.NETWORK_ERROR, e);
			AdSdkLogger.logVerbose("Failed to retrieve ads: " + e.getMessage());
		} catch(XmlPullParserException e) {
			AdSdkLogger.logVerbose("Could not parse the XML: " + e.getMessage());
			error = new AdError(AdError.Error.BAD_RESPONSE, e);
		} catch(Exception e) {
			AdSdkLogger.logVerbose("Exception" + e.getMessage());
			error = new AdError(AdError.Error.BAD_RESPONSE, e);
		}
		
		// addTrackParams does nothing if onCancelled already cleared the connection.
		if(error != null) {
			synchronized(AdRequestTask.this) {
				addTrackParams(connection, error);
			}
		}
		
		return response;
	}

	
	public void cancelRequest(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
		synchronized(AdRequestTask.this) {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}
	
	private AdResponse performRequest(AdRequest request) throws Exception{
		HttpURLConnection urlConnection;
		// Assigned under the lock so a concurrent cancelRequest or onCancelled either sees this
		// connection and disconnects it, or sees none.
		synchronized(AdRequestTask.this) {
			urlConnection = connection = request.openConnection(appId, placementId, connectionParams, context);
		}
		
		RequestCallback callback = new RequestCallback();
		HttpRequestHelper httpHelper = new HttpRequestHelper(callback, urlConnection);
		
		httpHelper.doRequest();
		
		Exception resultingException = callback.getError();
		
		// Any exception the callback recorded is rethrown here so executeRequests can classify it.
		if(resultingException != null) {
			throw resultingException;
		}
		
		return response;
	}

	@Override
	protected void onPostExecute(AdResponse response) {
		deliverResult(response);
	}

	/**
	 * Reads the response field set by the callback rather than the argument; when error is null,
	 * that field was set by onResponseSuccessful.
	 */
	protected void deliverResult(AdResponse response) {
		super.onPostExecute(response);
		
		if(cancelled) {
			Logger.logError("Ad request canceled: " + error.getCause());
		} else if(error != null) {
			Logger.logError("Ad request failed: " + error.getCause());
			listener.onAdError(error);
		} else if(this.response.isEmpty()) {
			AdSdkLogger.logInfo("Empty Ad");
			listener.onNoAdReturned(this.response);
		} else {
			AdSdkLogger.logInfo("Ad loaded");
			listener.onAdLoaded(this.response);
		}
	}
	
	/**
	 * Copies the request id and network id response headers into the target under the keys "r" and
	 * "adnet". Missing or empty headers are omitted. Nothing is set when both are absent or when
	 * the connection or target is null.
	 */
	private void addTrackParams(URLConnection connection, IAdTrackParams error) {
		
		if(connection != null && error != null) {
			String requestId = ConnectionHelper.getHeaderField(connection, "x-vrv-request-id");
			String networkId = ConnectionHelper.getHeaderField(connection, "x-vrv-network-id");
			
			Map<String, String> trackParams = new HashMap<String, String>();
			if(!TextUtils.isEmpty(requestId)) {
				trackParams.put("r", requestId);
			}
			if(!TextUtils.isEmpty(networkId)) {
				trackParams.put("adnet", networkId);
			}
			
			if(!trackParams.isEmpty()) {
				error.setAdTrackParams(trackParams);
			}
		}
	}
}

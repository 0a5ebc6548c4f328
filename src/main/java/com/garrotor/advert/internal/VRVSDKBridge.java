/*
 * Connects an ad's web page to native Android features. It exposes a handler object to page
 * JavaScript under a fixed name and answers each call by running JavaScript back in the AdWebView.
 * Most page calls carry a callbackId; the work is posted to the main thread, and the outcome goes
 * back through vrvsdk.executeStandardCallback, or through dedicated listener functions for scroll
 * and volume events. Host code pushes data in through onScrollData, sendFitToBounds and
 * sendBoundsRequestCallback. Shared state includes the weak AdView reference, listener counters,
 * the last scroll JSON, a progress dialog shown during image sharing, and a receiver that carries
 * a pending share across a storage permission request.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Size;
import com.garrotor.advert.VRVSDKJavascriptInterface;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.mraidtools.Dialogs;
import com.garrotor.advert.internal.mraidtools.DownloadImageTask;
import com.garrotor.advert.internal.mraidtools.ProgressUpdate;
import com.garrotor.advert.internal.vrvtypes.ResizeAttributes;
import com.garrotor.advert.internal.vrvtypes.ResizeBounds;
import com.garrotor.advert.permissions.Permission;
import com.garrotor.advert.permissions.PermissionHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VRVSDKBridge {
    /**
     * Name of the global object through which page JavaScript reaches the interface registered in
     * initJavascriptInterface.
     */
    private final static String JS_INTERFACE_NAME = "inova_android_vrvsdk";
    /**
     * The music stream is used both for one-off volume reads in getDeviceAttributes and for the
     * volume observer that feeds device attribute listeners.
     */
    private final static int AUDIO_STREAM_TYPE = AudioManager.STREAM_MUSIC;

    /**
     * Held weakly so the bridge does not keep the AdView alive. Every use checks get() for null
     * and reports an error such as "No instance of adView" when it has been collected.
     */
    private WeakReference<AdView> adViewRef = new WeakReference<>(null);
    private final AdWebView webView;
    /**
     * Preformatted location payload that userLocation returns verbatim as the callback result.
     */
    private String locationInfo;
    /**
     * Number of page-side scroll subscriptions. onScrollDataEvent forwards events only while this
     * is above zero.
     */
    private long scrollListenerCount = 0;
    /**
     * Number of page-side volume subscriptions. The volume observer is started when this goes from
     * 0 and stopped when it returns to 0.
     */
    private long deviceAttributesListenerCount = 0;
    /**
     * Non-null only while a share waits for the storage permission result; it holds that share's
     * parameters.
     */
    private ShareRequestReceiver shareReceiver;
    /**
     * JSON from the most recent onScrollData call, kept so sendScrollDataEvent can answer on
     * demand. It is null until the first scroll report.
     */
    private String lastScrollData = null;
    /**
     * Set by handleDownload while an image downloads, then dismissed and cleared by runShareIntent
     * or cancelled by onAdViewDetached.
     */
    private ProgressDialog progressDialog;
    private final AudioVolumeObserverHelper volumeObserver;

    /**
     * The object actually exposed to JavaScript: the handler below wrapped in a proxy.
     * onScrollData also routes through it.
     */
    final VRVSDKJavascriptInterface javascriptInterface;


    /**
     * The location string is stored as given and later passed unchanged to userLocation callbacks.
     */
    public VRVSDKBridge(@NonNull AdView adView, @NonNull AdWebView container, @NonNull String locationInfo) {
        adViewRef = new WeakReference<>(adView);
        this.webView = container;
        this.locationInfo = locationInfo;
        this.volumeObserver = new AudioVolumeObserverHelper();
        javascriptInterface = new VRVSDKJavascriptInterfaceProxy(new VRVSDKJavascriptHandler());
    }

    /**
     * Registers, only on API 23 and above and only once, a local broadcast receiver for the
     * permission request result. The share parameters are filled in by share() after this call, so
     * the receiver must exist before they are set.
     */
    private void registerPermissionReceiver() {
        if(Build.VERSION.SDK_INT >= 23) {
            if(shareReceiver == null) {
                shareReceiver = new ShareRequestReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int requestedCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);

                        // 60003 is the request code share() passes to
                        // PermissionHelper.requestPermission, so only results for that request
                        // resume the share.
                        if(requestedCode == 60003) {
                            // Granted: download the image and share it. Denied or missing result:
                            // share text and url with no image.
                            if (intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false)) {
                                javascriptInterface.handleDownload(service, text, url, imageUrl, callbackId);
                            } else {
                                javascriptInterface.runShareIntent(service, text, url, null, callbackId);
                            }
                        }
                        // Runs for every broadcast on the filter, matched or not, so the receiver
                        // handles at most one result.
                        unregisterPermissionReceiver();
                    }
                };
                LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(shareReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
            }
        }
    }

    /**
     * Releases the receiver and clears the field, so a later share registers a fresh one. It does
     * nothing when none is registered.
     */
    final void unregisterPermissionReceiver() {
        if(Build.VERSION.SDK_INT >= 23) {
            if(shareReceiver != null) {
                LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(shareReceiver);
                shareReceiver = null;
            }
        }
    }

    /**
     * Returns the context of the AdView's parent view, or null when the AdView has been collected
     * or has no parent. share() uses the null case to detect an ad that is not attached to a
     * window.
     */
    private Context getAttachedContext() {
        if(adViewRef != null && adViewRef.get()!= null && adViewRef.get().getParent() != null) {
            return ((View) adViewRef.get().getParent()).getContext();
        }
        return null;
    }


    /**
     * The web view's context, used for intents, preferences, audio and permission requests
     * throughout.
     */
    private Context getContext() {
        return webView.getContext();
    }

    /**
     * Cancels any download progress dialog. The dialog's cancel listener then cancels the running
     * image task.
     */
    public void onAdViewDetached() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        progressDialog = null;
    }

    /**
     * With null bounds, or when sizeToJson yields null, the page function is called with no
     * argument; otherwise the JSON object is passed inline.
     */
    public void sendFitToBounds(@Nullable final Size bounds) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String json = VRVSDKBridgeResponseHelper.sizeToJson(bounds);
                if(!webView.isDestroyed()) {
                    if (json == null) {
                        webView.loadUrl("javascript:fitToBounds();");
                    } else {
                        webView.loadUrl(String.format("javascript:fitToBounds(%s);", json));
                    }
                }
            }
        });
    }

    /**
     * Answers a requestNewBounds call. The boolean is written unquoted, while the error, the
     * bounds JSON and the callbackId are each wrapped in single quotes. A null value is formatted
     * by String.format as the text null.
     */
    public void sendBoundsRequestCallback(final boolean success, @Nullable final String error, @Nullable final ResizeBounds availableBounds, final String callbackId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean executed = success;
                String errorString = error;
                String availableBoundsJson = null;

                // If the bounds cannot be serialised, the reply is turned into a failure with its
                // own message, whatever success was passed in.
                if(availableBounds != null) {
                    try {
                        availableBoundsJson = availableBounds.getJson();
                    } catch (JSONException e) {
                        executed = false;
                        errorString = "Could not parse available bounds.";
                    }
                }

                if(!webView.isDestroyed()) {
                    webView.loadUrl(String.format("javascript:vrvsdk.executeRequestNewBoundsCallback(%s, '%s', '%s', '%s');", executed, errorString, availableBoundsJson, callbackId));
                }
            }
        });
    }

    private class VRVSDKJavascriptHandler implements VRVSDKJavascriptInterface {

        /**
         * Delivers a standard reply by calling vrvsdk.executeStandardCallback(result, callbackId)
         * with both arguments in single quotes. Tabs and newlines in the whole statement become
         * spaces so a multi-line JSON result stays on one javascript: line. Nothing is sent when
         * the view is destroyed, the callbackId is empty or the result is null.
         */
        private void runCallbackFunction(String result, String callbackId) {
            try {
                if (!webView.isDestroyed() && !TextUtils.isEmpty(callbackId) && result != null) {
                    AdSdkLogger.logDebug("VRVSDK executeCallback - result:" + result);
                    webView.loadUrl(String.format("javascript:vrvsdk.executeStandardCallback('%s','%s');", result, callbackId).replace('\t',' ').replace('\n',' '));
                } else {
                    AdSdkLogger.logDebug("VRVSDK executeStandardCallback - container destroyed or callback not set");
                }
            } catch (NullPointerException e){
               AdSdkLogger.logDebug("VRVSDK executeStandardCallback - prevented crash.");
           }
        }

        /**
         * Pushes one scroll JSON to every page scroll listener at once; no callbackId is involved.
         */
        private void runScrollEventListenerFunction(String result) {
            try {
                if ((!webView.isDestroyed() && result != null)) {
                    AdSdkLogger.logDebug("VRVSDK executeListener - result:" + result);
                    webView.loadUrl(String.format("javascript:vrvsdk.executeScrollEventListeners('%s');", result).replace('\t', ' ').replace('\n', ' '));
                } else {
                    AdSdkLogger.logDebug("VRVSDK executeListener - container destroyed or callback not set");
                }
            } catch(NullPointerException e) {
                AdSdkLogger.logDebug("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        /**
         * Pushes a device attributes JSON, such as a volume change, to all page listeners.
         */
        private void runDeviceAttributesListenerFunction(String json) {
            try {
                if ((!webView.isDestroyed() && json != null)) {
                    AdSdkLogger.logDebug("VRVSDK executeListener - result:" + json);
                    webView.loadUrl(String.format("javascript:vrvsdk.executeDeviceAttributesListeners('%s');", json).replace('\t', ' ').replace('\n', ' '));
                } else {
                    AdSdkLogger.logDebug("VRVSDK executeListener - container destroyed or callback not set");
                }
            } catch(NullPointerException e) {
                AdSdkLogger.logDebug("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        @JavascriptInterface
        @Override
        public void canOpen(final String url,final String callbackId) {

            AdSdkLogger.logDebug("VRVSDK canOpen - url:" + url);

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // An empty URL is reported as an error; otherwise the answer is whether an
                    // ACTION_VIEW intent for it resolves on this device.
                    if(!TextUtils.isEmpty(url)) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildBooleanResponse(Utils.isIntentAvailable(getContext(), intent)), callbackId);
                    } else {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("Invalid Scheme/URL."), callbackId);
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void scheduleLocalNotification(final String text,final String date,final String callbackId) {

            AdSdkLogger.logDebug("VRVSDK scheduleLocalNotification - text:" + text + ", date:" + date);

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(TextUtils.isEmpty(text)) {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("Notification text missing."), callbackId);
                    } else {
                        Date d = Utils.parseLocalNotificationDate(date);
                        // A date that Utils.parseLocalNotificationDate cannot parse, including a
                        // missing one, ends the call with an error and nothing is stored or
                        // scheduled.
                        if(d == null) {
                            runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("Notification date missing or invalid."), callbackId);
                        } else {
                            storeLocalNotification(text, date);
                            Utils.scheduleLocalNotification(getContext(), text, d);
                            runCallbackFunction(VRVSDKBridgeResponseHelper.buildSuccessResponse(), callbackId);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void setWindowTransparent(final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK setViewTransparent");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(adViewRef != null && adViewRef.get()!= null) {
                        adViewRef.get().setBackgroundTransparent();
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildSuccessResponse(), callbackId);
                    } else {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("No instance of adView."), callbackId);
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void getMediaPlaybackRequiresUserAction(final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK getMediaPlaybackRequiresUserAction");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adViewRef != null && adViewRef.get() != null) {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildBooleanResponse(adViewRef.get().getMediaPlaybackRequiresUserAction()), callbackId);
                    } else {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("No instance of adView"), callbackId);
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void setTouchIgnoreZones(final String touchZonesJson,final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK setTouchIgnoreZones");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(adViewRef != null && adViewRef.get()!= null) {
                        try {
                            adViewRef.get().setTouchIgnoreZones(parseTouchZones(touchZonesJson));
                            runCallbackFunction(VRVSDKBridgeResponseHelper.buildBooleanResponse(true), callbackId);
                        } catch(JSONException e) {
                            // On bad JSON every zone is cleared, and the callback gets the
                            // parser's message with a false flag.
                            adViewRef.get().setTouchIgnoreZones(new ArrayList<AdTouchZone>());
                            runCallbackFunction(VRVSDKBridgeResponseHelper.buildStringResultResponse(e.getMessage(), false), callbackId);
                        }
                    } else {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("No instance of adView"), callbackId);
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void sendScrollDataEvent(final String callbackId) {

            AdSdkLogger.logDebug("VRVSDK sendScrollDataEvent");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Returns the cached scroll JSON as the result itself, not wrapped in a
                    // success response.
                    if(lastScrollData != null) {
                        runCallbackFunction(lastScrollData, callbackId);
                    } else {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("No last scroll state."), callbackId);
                    }
                }
            });
        }

        /**
         * Not exposed to JavaScript; reached from onScrollData. Events are dropped on the calling
         * thread when no page listener is subscribed.
         */
        @Override
        public void onScrollDataEvent(final String data) {
            if(scrollListenerCount > 0) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        runScrollEventListenerFunction(data);
                    }
                });
            }
        }

        @JavascriptInterface
        @Override
        public void getStyling(final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK getStyling");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(adViewRef!= null && adViewRef.get() != null) {
                        if(adViewRef.get().isStylingMetadataSet()) {
                            // Styling is only returned when the AdView reports it as set;
                            // otherwise the page gets a distinct error.
                            runCallbackFunction(VRVSDKBridgeResponseHelper.buildStylingResponse(adViewRef.get().getStylingMetadata()), callbackId);
                        } else {
                            runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("No style metadata set."), callbackId);
                        }
                    } else {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("No instance."), callbackId);
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void requestNewBounds(String boundsJson, String attributesJson, final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK requestNewBounds");

            if(!TextUtils.isEmpty(callbackId)) {
                if(adViewRef != null && adViewRef.get() != null) {
                    if(adViewRef.get().isAdResizeCallbackSet()) {
                        ResizeBounds bounds = new ResizeBounds();
                        ResizeAttributes attributes = new ResizeAttributes();
                        try {
                            bounds.parseFromJson(boundsJson);
                            attributes.parseFromJson(attributesJson);
                        } catch (Throwable e) {
                            sendBoundsRequestCallback(false, "Could not parse bounds or attributes.", null, callbackId);
                            return;
                        }

                        // Only the animation flag is taken from the attributes; the callbackId is
                        // passed along so the eventual answer can be matched to this request.
                        adViewRef.get().invokeAdResizeCallback(bounds, attributes.isResizeAnimation(), callbackId);

                    } else {
                        sendBoundsRequestCallback(false, "AdResizeCallback not set.", null, callbackId);
                    }
                } else {
                    sendBoundsRequestCallback(false, "AdView instance lost.", null, callbackId);
                }
            }
        }

        @JavascriptInterface
        @Override
        public void subscribeScrollDataListener(final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK onSubscribeScrollDataListener");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runCallbackFunction(VRVSDKBridgeResponseHelper.buildSuccessResponse(), callbackId);
                }
            });
            // Incremented after the reply is posted, which does not matter because the reply runs
            // later on the main thread anyway.
            scrollListenerCount++;
        }

        @JavascriptInterface
        @Override
        public void unsubscribeScrollDataListener(final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK onUnsubscribeScrollDataListener");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runCallbackFunction(VRVSDKBridgeResponseHelper.buildSuccessResponse(), callbackId);
                }
            });
            scrollListenerCount--;
        }

        @JavascriptInterface
        @Override
        public void subscribeDeviceAttributesListener(final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK subscribeDeviceAttributesListener");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runCallbackFunction(VRVSDKBridgeResponseHelper.buildSuccessResponse(), callbackId);
                }
            });

            // Only the first subscriber starts the observer. Later subscriptions just raise the
            // count and share the same observer.
            if(deviceAttributesListenerCount == 0) {
                volumeObserver.start(getContext(), AUDIO_STREAM_TYPE, new AudioVolumeObserverHelper.onAudioVolumeChanged() {
                    @Override
                    public void onVolumeChanged(int streamType, final float fvolume) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread, so volume changes that arrive
                                // after the last unsubscribe are dropped.
                                if(deviceAttributesListenerCount > 0) {
                                    runDeviceAttributesListenerFunction(VRVSDKBridgeResponseHelper.buildVolumeJson(fvolume));
                                }
                            }
                        });
                    }
                });
            }
            deviceAttributesListenerCount++;
        }

        @JavascriptInterface
        @Override
        public void unsubscribeDeviceAttributesListener(final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK unsubscribeDeviceAttributesListener");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runCallbackFunction(VRVSDKBridgeResponseHelper.buildSuccessResponse(), callbackId);
                }
            });
            deviceAttributesListenerCount--;

            // The observer stops when the last subscriber leaves. A later subscribe then starts it
            // again from a count of 0.
            if(deviceAttributesListenerCount == 0) {
                volumeObserver.stop(getContext());
            }
        }

        @JavascriptInterface
        @Override
        public void getDeviceAttributes(final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK getDeviceAttributes");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reads the current music stream volume; a failed read is reported with
                        // the helper's own error text.
                        float d = AudioVolumeObserverHelper.getMediaVolume(getContext(), AUDIO_STREAM_TYPE);
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildDeviceAttributes(d), callbackId);
                    } catch (AudioVolumeObserverHelper.AudioVolumeException e) {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse(e.getErrorString()), callbackId);
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void userLocation(final String callbackId) {

            AdSdkLogger.logDebug("VRVSDK userLocation");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The location string is sent as the callback result unchanged, or an error
                    // when the bridge was built without one.
                    if(locationInfo != null) {
                        runCallbackFunction(locationInfo, callbackId);
                    } else  {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("No location available."), callbackId);
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void share(final String service, final String text, final String url,final String imageUrl, final String callbackId) {
            AdSdkLogger.logDebug("VRVSDK share - service:" + service + ", text:" + text + ", url:" + url + ", imageUrl:" + imageUrl);

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // At least one of text, url and imageUrl must be non-empty. Without an image
                    // the share starts at once; with one, the image is downloaded first.
                    if (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(url) || !TextUtils.isEmpty(imageUrl)) {
                        if (!TextUtils.isEmpty(imageUrl)) {
                            Context context = getAttachedContext();
                            // Downloading needs a window-attached context for the progress dialog,
                            // so an unattached AdView ends the share with an error.
                            if (context == null) {
                                runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("AdView is not attached to window."), callbackId);
                            } else {
                                // default used when the SDK instance can't be asked
                                boolean needRequestStoragePermission = Build.VERSION.SDK_INT >= 23;

                                try {
                                    // The SDK instance's setting replaces the API-level default;
                                    // if asking it throws, the default stays.
                                    needRequestStoragePermission = VerveAdSDK.instance().handleStoragePermission();
                                } catch (Exception e) {
                                }

                                // Permission is requested only when it is missing and needed. The
                                // share then pauses and resumes from the receiver with the values
                                // stored below.
                                if (!PermissionHelper.hasStoragePermission(context) && needRequestStoragePermission) {
                                    registerPermissionReceiver();

                                    shareReceiver.setService(service);
                                    shareReceiver.setText(text);
                                    shareReceiver.setUrl(url);
                                    shareReceiver.setImageUrl(imageUrl);
                                    shareReceiver.setCallbackId(callbackId);

                                    // The result arrives as a local broadcast carrying request
                                    // code 60003, which the receiver compares against.
                                    PermissionHelper.requestPermission(getContext().getApplicationContext(), Permission.WRITE_STORAGE, 60003);
                                } else {
                                    handleDownload(service, text, url, imageUrl, callbackId);
                                }
                            }
                        } else {
                            runShareIntent(service, text, url, null, callbackId);
                        }

                    } else {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("No data to share."), callbackId);
                    }
                }
            });
        }


        @Override
        public void handleDownload(final String service, final String text, final String url, String imageUrl, final String callbackId) {
            final DownloadImageTask task = new DownloadImageTask(imageUrl, new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), new DownloadImageTask.DownloadImageTaskListener() {
                @Override
                public void failed(String imageUrl) {
                    AdSdkLogger.logDebug("VRVSDK share - image download failed.");
                    runShareIntent(service, text, url, null, callbackId);
                }

                @Override
                public void successful(String imageSdFullPath) {
                    AdSdkLogger.logDebug("VRVSDK share - image download successful.");
                    runShareIntent(service, text, url, imageSdFullPath, callbackId);
                }

                @Override
                public void progressUpdate(ProgressUpdate pu) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        double current = pu.getCurrent();
                        double overall = pu.getTotalLength();
                        // A negative current or total length means the size is unknown, so the
                        // dialog switches to an indeterminate spinner.
                        if(current < 0 || overall < 0) {
                            progressDialog.setIndeterminate(true);
                        } else {
                            // current is capped at overall, so the value stays within 0 to 100.
                            // For example 512 of 2048 bytes gives (512 / 2048) * 100 = 25.
                            int progressPercent = (int)((Math.min(current, overall) / overall) * 100);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgress(progressPercent);
                            progressDialog.setMax(100);
                        }
                    }
                }
            });

            // Built with the attached context, like the check in share(), so the dialog belongs to
            // the window that shows the ad.
            Context context = getAttachedContext();

            progressDialog = Dialogs.createProgressDialog(context, new Dialogs.ProgressDialogListener() {
                @Override
                public void onCancel() {
                    AdSdkLogger.logDebug("VRVSDK share - image download canceled.");
                    // Passing false lets an in-progress step finish rather than interrupting its
                    // thread.
                    task.cancel(false);
                }
            }, "Preparing content. Please wait...", "Cancel");

            // The dialog is shown before the task starts, so progress updates find it showing.
            progressDialog.show();

            task.execute();
        }


        @Override
        public void runShareIntent(String service, String text, String url, String imagePath, String callbackId) {

            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;

            Intent intent;
            if ("text".equalsIgnoreCase(service)) {
                intent = ShareIntentHelper.createTextIntent(getContext(), text, url, imagePath);
            } else if ("mail".equalsIgnoreCase(service)) {
                intent = ShareIntentHelper.createMailIntent(getContext(), text, url, imagePath);
            } else if ("twitter".equalsIgnoreCase(service)) {
                intent = ShareIntentHelper.createTwitterIntent(getContext(), text, url, imagePath);
            } else if ("facebook".equalsIgnoreCase(service)) {
                // The Facebook intent is built from the URL and image only; the text is not
                // passed.
                intent = ShareIntentHelper.createFacebookIntent(getContext(), url, imagePath);
            } else if (service == null) {
                intent = ShareIntentHelper.createGenericShareIntent(text, url, imagePath);
            } else {
                runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("Service unknown."), callbackId);
                return;
            }

            try {
                // Started from the web view's context. Any exception, such as no app to handle the
                // intent, is reported as "Service unavailable."
                getContext().startActivity(intent);
                runCallbackFunction(VRVSDKBridgeResponseHelper.buildSuccessResponse(), callbackId);
            } catch (Exception e) {
                runCallbackFunction(VRVSDKBridgeResponseHelper.buildErrorResponse("Service unavailable."), callbackId);
            }
        }
    }

    /**
     * Host entry point for scroll position updates. It caches the built JSON for
     * sendScrollDataEvent before forwarding it, so a page that subscribes later can still fetch
     * the latest state.
     */
    public void onScrollData(Point scrollFrameOrigin, Size scrollFrameSize, Size contentSize, Point offset, Point adFrameOrigin, Size adFrameSize, boolean insideInteractionView) {
        lastScrollData = VRVSDKBridgeResponseHelper.buildScrollViewInfo(scrollFrameOrigin, scrollFrameSize, contentSize, offset, adFrameOrigin, adFrameSize, insideInteractionView);
        javascriptInterface.onScrollDataEvent(lastScrollData);
    }

    @SuppressLint("AddJavascriptInterface")
    public void initJavascriptInterface(AdWebView webView) {
        webView.addJavascriptInterface(javascriptInterface, JS_INTERFACE_NAME);
    }

    /**
     * Expects a JSON array of objects with integer x, y, width and height. For example,
     * [{"x":10,"y":20,"width":100,"height":50}] gives one zone at (10,20) of size 100x50. A
     * missing key or a non-object element throws JSONException for the whole list.
     */
    private List<AdTouchZone> parseTouchZones(String touchZones) throws JSONException {
        List<AdTouchZone> result = new ArrayList<>();
        JSONArray ar = new JSONArray(touchZones);

        for (int i = 0; i < ar.length(); i++) {
            JSONObject obj = ar.getJSONObject(i);
            result.add(new AdTouchZone(new Point(obj.getInt("x"), obj.getInt("y")), new Size(obj.getInt("width"), obj.getInt("height"))));
        }
        return result;
    }

    /**
     * Stops the observer outright without resetting deviceAttributesListenerCount.
     */
    public void destroyAudioVolumeObserver() {
        volumeObserver.stop(getContext());
    }

    /**
     * Keeps a record of scheduled notifications in the verveapi preferences as
     * {"notifications":[{"notifText":...,"notifDate":...}]}. It rewrites the list each time:
     * stored entries whose date is still in the future are kept, and the new one is appended.
     */
    private void storeLocalNotification(String text, String date){
        JSONArray globalNotifications = new JSONArray();

        SharedPreferences adPref = getContext().getSharedPreferences("verveapi", Context.MODE_PRIVATE);

        if(adPref.contains("ad_notifications")) {
            String globalNotifStr = adPref.getString("ad_notifications", "");
            try {
                Date i = new Date();
                // Unreadable stored JSON is logged and treated as an empty list, so the new entry
                // is written on its own.
                JSONArray notifications = new JSONObject(globalNotifStr).getJSONArray("notifications");
                for(int j = 0; j<notifications.length(); j++){
                    JSONObject notifObj = notifications.getJSONObject(j);
                    Date d = Utils.parseLocalNotificationDate(notifObj.getString("notifDate"));
                    // Expired entries and entries whose date no longer parses are dropped. With
                    // one past and one future entry stored, the saved list holds the future one
                    // plus the new one.
                    if(d != null && d.getTime() > i.getTime()){
                        globalNotifications.put(notifObj);
                    }
                }
            } catch (Exception e) {
                AdSdkLogger.logDebug("VRVSDKBridge - storeLocalNotificationToPref: "+e.getMessage());
            }
        }

        try {
            JSONObject toPut = new JSONObject();
            toPut.put("notifText", text);
            toPut.put("notifDate", date);
            globalNotifications.put(toPut);

            JSONObject globalJson = new JSONObject();
            globalJson.put("notifications", globalNotifications);
            // apply() writes asynchronously, so a read straight afterwards in another process may
            // not see the entry yet.
            adPref.edit().putString("ad_notifications", globalJson.toString()).apply();

        } catch (JSONException e) {
            AdSdkLogger.logDebug("VRVSDKBridge - storeLocalNotificationToPref: "+e.getMessage());
        }
    }

    /**
     * Always posts, even from the main thread, so the runnable runs after the current message
     * rather than inline. Callers therefore return before their reply is sent.
     */
    private void runOnMainThread(Runnable r) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    /**
     * Receiver that carries one pending share's service, text, url, image URL and callbackId from
     * share() to the permission result, where onReceive reads them back.
     */
    abstract class ShareRequestReceiver extends DownloadPermissionReceiver {
        protected String service;
        protected String text;
        protected String imageUrl;
        protected String callbackId;

        public void setService(String service) {
            this.service = service;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setCallbackId(String callbackId) {
            this.callbackId = callbackId;
        }
    }
}

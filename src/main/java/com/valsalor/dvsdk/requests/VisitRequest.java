/*
 * Builds the visit record from the inspected web view, the hosting activity and the tag info, and
 * also computes its own request URL through requestUrlBuilder. prepareRequestData reads the web
 * view's URL and JavaScript setting on the main thread, fills location and identity fields, then
 * passes those values to buildVisitUrl. The view and the activity are held weakly, so when they
 * are gone the record falls back to an empty URL, false and a null window name.
 */
package com.valsalor.dvsdk.requests;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

/**
 * Visit request, built from the inspected web view, the hosting activity and the tag info
 */
public class VisitRequest extends BaseRequest {

    private final WeakReference<Activity> activity;
    private final String apiKey;
    private final WeakReference<WebView> weakWebViewWrapper;
    private final int webViewsFoundCount;
    private final String tagInfo;
    private final String additionalParams;


    public VisitRequest(Context context, Integer requestId, BootstrapData bootstrapData,
                        String apiKey, WeakReference<WebView> webView, WeakReference<Activity> activity,
                        RequestUrlBuilder requestUrlBuilder, int webViewsFoundCount, String tagInfo,
                        String additionalParams) {
        super(context);
        this.requestId = requestId;
        this.activity = activity;
        this.bootstrapData = bootstrapData;
        this.apiKey = apiKey;
        this.weakWebViewWrapper = webView;
        this.requestUrlBuilder = requestUrlBuilder;
        this.webViewsFoundCount = webViewsFoundCount;
        this.tagInfo = tagInfo;
        this.additionalParams = additionalParams;
    }


    @Override
    public RequestData prepareRequestData() {
        final RequestData requestData = new RequestData();

        // One-element arrays serve as mutable holders that the anonymous Runnable can write into,
        // since it may only capture effectively final locals; their defaults are what get reported
        // if the view is not read.
        final String[] webViewUrl = {""};
        final boolean[] javascriptEnabled = new boolean[1];

        if (weakWebViewWrapper != null && weakWebViewWrapper.get() != null) {
            final CountDownLatch latch = new CountDownLatch(1);
            Runnable readWebView = new Runnable() {
                @Override
                public void run() {
                    try {
                        webViewUrl[0] = weakWebViewWrapper.get().getUrl();
                        javascriptEnabled[0] = weakWebViewWrapper.get().getSettings().getJavaScriptEnabled();
                    } finally {
                        // Counting down in finally releases the waiting thread even if reading the
                        // view throws.
                        latch.countDown();
                    }
                }
            };
            // On the main thread the read runs inline, because posting and then awaiting the latch
            // would block the very looper that has to run the posted task; from any other thread
            // the task is posted and the caller waits for it.
            if (Looper.myLooper() == context.getMainLooper()) {
                readWebView.run();
            } else {
                new Handler(context.getMainLooper()).post(readWebView);
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // On interruption the interrupt flag is restored and the method carries on
                    // with whatever the holders contain, possibly the defaults.
                    Thread.currentThread().interrupt();
                }
            }
        }

        addLocationData(requestData);

        // Null when the activity reference is absent or already cleared.
        final String localClassName = activity != null && activity.get() != null ?
                activity.get().getLocalClassName() : null;

        requestData.setApiKey(apiKey);
        requestData.setWebViewUrl(webViewUrl[0]);
        requestData.setMainWindowName(localClassName);
        requestData.setViewsFoundCount(webViewsFoundCount);
        requestData.setJavaScriptEnabled(javascriptEnabled[0]);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.VisitRequest);
        requestData.setImpressionId("visit");
        requestData.setTagInfo(tagInfo);
        requestData.setAdditionalParams(additionalParams);

        // Longitude and latitude are read back from requestData here, so addLocationData has to
        // run before this call.
        String requestUrl =
                requestUrlBuilder.buildVisitUrl(apiKey, webViewUrl[0], localClassName, webViewsFoundCount,
                        javascriptEnabled[0], requestData.getLongitude(), requestData.getLatitude(),
                        requestData.getTagInfo(), requestData.getAdditionalParams());

        requestData.setRequestUrl(requestUrl);
        return requestData;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.VisitRequest;
    }

}

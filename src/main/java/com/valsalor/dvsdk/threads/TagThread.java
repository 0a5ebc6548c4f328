/*
 * Drives the injection of the bootstrap script and its follow-up calls into a WebView, one step
 * per pass of run, and reports progress through JSInjectionThreadCallback. On API 19 and later,
 * run first injects the bootstrap script and waits for a valid impression id from
 * evaluateJavascript. Later passes then fire the SDK rendered function, request the tag info and
 * add the companion id, and report completion once all four flags are set. Below API 19 the script
 * and both follow-up calls are loaded together once through loadUrl. The flags and retry counter
 * persist across passes; callbacks on the main thread write them and run reads them, and setVisit
 * must provide a visit before the calls that need its impression id go out.
 */
package com.valsalor.dvsdk.threads;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * A class that implements the logic for the javascript injection into a given view.
 * An invalid javascript response (empty or -1) increases the retry counter; once it reaches
 * the configured retry count the injection is reported as failed.
 */
public class TagThread extends Thread {

    /**
     * Held weakly; a cleared reference makes the next pass report failure.
     */
    private final WeakReference<WebView> inspectedView;
    private final BootstrapData bootstrapData;
    private final JSInjectionThreadCallback jsInjectionThreadCallback;
    private final LogsDispatcher logsDispatcher;
    private final ErrorManager errorManager;

    /**
     * The impression id exactly as evaluateJavascript returned it, still JSON-quoted; it is set
     * together with didInjectBootstrapJs, so it is non-null whenever the tag info step reads it.
     */
    private String fromJsImpressionId;
    /**
     * Counts invalid bootstrap responses since the last valid one, and is compared with the
     * configured retry count at the start of every pass.
     */
    private int jsRetryCounter;
    private boolean didInjectBootstrapJs;
    private boolean didInjectSDKCompanionId;
    private boolean didInjectSDKRendered;
    private boolean didInjectTagInfoJs;
    /**
     * Stays null until setVisit is called; until then the companion id and SDK rendered steps
     * return without setting their flags, so completion cannot be reported.
     */
    private Visit visit;

    public TagThread(BootstrapData bootstrapData, WeakReference<WebView> inspectedView, JSInjectionThreadCallback jsInjectionThreadCallback,
              LogsDispatcher logsDispatcher, ErrorManager errorManager) {
        this.bootstrapData = bootstrapData;
        this.inspectedView = inspectedView;
        this.jsInjectionThreadCallback = jsInjectionThreadCallback;
        this.errorManager = errorManager;
        jsRetryCounter = 0;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public void run() {
        try {
            if (inspectedView == null || inspectedView.get() == null) {
                jsInjectionThreadCallback.tagInjectorFailed(inspectedView);
                return;
            }

            // Example with a retry count of 3: three invalid responses raise the counter to 3, and
            // the next pass reports failure without injecting anything; a retry count of 0 fails
            // on the first pass.
            if (jsRetryCounter >= bootstrapData.getJsRetryCount()) {
                jsInjectionThreadCallback.tagInjectorFailed(inspectedView);
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                // The SDK rendered step is checked before the bootstrap step, so it is skipped on
                // the pass that first injects the script. Because didInjectBootstrapJs is only set
                // in the asynchronous evaluateJavascript callback, follow-up steps normally start
                // on a later pass.
                if (didInjectBootstrapJs && !didInjectSDKRendered) {
                    injectSDKRendered(inspectedView.get());
                }

                if (!didInjectBootstrapJs) {
                    injectBootstrapJs(inspectedView.get());
                }


                if (didInjectBootstrapJs && !didInjectTagInfoJs) {
                    injectGetTagInfo(inspectedView.get(), fromJsImpressionId);
                }

                if (didInjectBootstrapJs && !didInjectSDKCompanionId) {
                    injectSDKCompanionIdToJs(inspectedView.get());
                }

                // The finished callback fires on every pass in which all four flags are set, not
                // only the first such pass.
                if (didInjectSDKRendered && didInjectBootstrapJs && didInjectSDKCompanionId &&
                        didInjectTagInfoJs && jsInjectionThreadCallback != null) {
                    jsInjectionThreadCallback.tagInjectorFinishedAllInjections(inspectedView);
                }
            } else {
                // Older APIs get a single blind load with no response, so there are no retries and
                // no tagInjectorSucceeded callback here; the finished callback fires once it is posted.
                if (!didInjectBootstrapJs) {
                    // The bootstrap flag is set synchronously before posting here, so the same
                    // pass reports completion unless visit is still null.
                    injectBlindBootstrapDataWithVisitImpressionId(inspectedView.get());
                }
                if (didInjectBootstrapJs && jsInjectionThreadCallback != null) {
                    jsInjectionThreadCallback.tagInjectorFinishedAllInjections(inspectedView);
                }
            }
        } catch (Exception ex) {
            // Any exception in a pass goes to errorManager and ends that pass without a callback.
            errorManager.handleError(ex);
        }
    }

    /**
     * Used for sdk lower than 19, loads the bootstrap js together with the sdkRendered and
     * companion id functions in one go, since evaluateJavascript is only supported from API version 19.
     */
    private void injectBlindBootstrapDataWithVisitImpressionId(final WebView webView) {

        // Without a visit the flag stays unset, so later passes keep trying until setVisit
        // provides one.
        if (visit == null) {
            return;
        }
        didInjectBootstrapJs = true;

        // Placeholders are replaced with single-quoted literals, so an impression id abc turns
        // {SDKImpId} into 'abc' in the generated script.
        final String firePixelJs = bootstrapData.getBootstrapDataJsApiFunctions().getFireSdkRenderedFunction()
                .replace("{SDKImpId}", "'" + visit.getImpressionId() + "'")
                .replace("{tpsServerAddress}", "'" + bootstrapData.getTpsDnsName() + "'");

        final String addCompanionIdJs = bootstrapData.getBootstrapDataJsApiFunctions().getAddCompanionIdFunction()
                .replace("{SDKImpId}", "'" + visit.getImpressionId() + "'");

        // Joined with "; " into one string in the order bootstrap response, fire SDK rendered
        // call, add companion id call.
        final String bootstrapJsApiWithFireSDKRenderedAndAddSDKCompanionIdJs = bootstrapData.getJsResponse()
                .concat("; ")
                .concat(firePixelJs)
                .concat("; ")
                .concat(addCompanionIdJs);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(bootstrapJsApiWithFireSDKRenderedAndAddSDKCompanionIdJs);
            }
        });
    }

    /**
     * Injecting the bootstrap js api into the webView.
     */
    private void injectBootstrapJs(final WebView webView) {

        final String getImpressionIdFunction = bootstrapData.getBootstrapDataJsApiFunctions().getGetImpressionIdFunction();

        // The getter is appended last, so its result is the final expression of the script and
        // therefore the value evaluateJavascript hands to onReceiveValue.
        final String jsToInject = bootstrapData.getJsResponse().concat(" ").concat(getImpressionIdFunction + ";");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (webView != null) {
                        webView.evaluateJavascript(jsToInject, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String jsImpressionId) {
                                logsDispatcher.dispatchMessage("Bootstrap response JS: " + jsImpressionId, LogLevel.DEBUG);
                                // evaluateJavascript delivers JSON, so a script string arrives
                                // quoted and a missing value arrives as the text null. The check
                                // rejects null, empty and -1, the literal null, and a quoted empty
                                // string or quoted -1 once its quotes are stripped.
                                boolean isValidResponse = isValidJSResponse(jsImpressionId) && !"null".equals(jsImpressionId)
                                        && isValidJSResponse(jsImpressionId.replace("\"", ""));
                                // A valid response that arrives after the flag is already set is
                                // ignored. A valid first one resets the counter, and only an
                                // invalid response counts against the retry limit.
                                if (isValidResponse && !didInjectBootstrapJs) {
                                    jsRetryCounter = 0;
                                    didInjectBootstrapJs = true;
                                    fromJsImpressionId = jsImpressionId;
                                    if (jsInjectionThreadCallback != null) {
                                        jsInjectionThreadCallback.tagInjectorSucceeded(inspectedView, jsImpressionId);
                                    }
                                } else if (!isValidResponse) {
                                    jsRetryCounter++;
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Calls the tagInfo function of the bootstrap js api for the given impression id.
     */
    @SuppressLint("NewApi")
    private void injectGetTagInfo(final WebView webView, String jsImpressionId) {

        // Quotes around the stored id are stripped before it is wrapped in single quotes for
        // {TagImpId}.
        jsImpressionId = jsImpressionId.replace("\"", "");
        final String jsToInject = bootstrapData.getBootstrapDataJsApiFunctions().getGetTagInfoQueryKey().replace("{TagImpId}", "'" + jsImpressionId + "'");
        logsDispatcher.dispatchMessage("injectGetTagInfo request: " + jsToInject + " " + jsImpressionId, LogLevel.DEBUG);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // isAttachedToWindow exists only from API 19, so the short-circuit keeps it from
                // being called on older versions. A detached view is skipped without changing any
                // flag, so the step is tried again on a later pass.
                if (webView != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || webView.isAttachedToWindow())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(jsToInject, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {

                                value = value.replace("\"", "");
                                // Only the first valid tag info is reported. An invalid one leaves
                                // the flag unset, so the call repeats on the next pass without
                                // touching the retry counter.
                                if (isValidJSResponse(value) && !didInjectTagInfoJs) {
                                    didInjectTagInfoJs = true;
                                    if (jsInjectionThreadCallback != null) {
                                        jsInjectionThreadCallback.tagInjectorFinishedTagInfoInjection(inspectedView, value);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Calls the add companion id function of the bootstrap js api with the visit impression id.
     */
    @SuppressLint("NewApi")
    private void injectSDKCompanionIdToJs(final WebView webView) {

        if (visit == null) {
            return;
        }
        if (didInjectSDKCompanionId) {
            return;
        }
        // The flag is set before posting, so the companion id call goes out at most once, and is
        // marked done even if the view is detached when the task runs and nothing is evaluated.
        didInjectSDKCompanionId = true;
        final String jsToInject = bootstrapData.getBootstrapDataJsApiFunctions().getAddCompanionIdFunction().replace("{SDKImpId}", "'" + visit.getImpressionId() + "'");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (webView != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || webView.isAttachedToWindow())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(jsToInject, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // The response is only logged; completion does not depend on it.
                                logsDispatcher.dispatchMessage("injectSDKCompanionIdToJs request: " + jsToInject, LogLevel.DEBUG);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Calls the fire SDKRendered function of the bootstrap js api with the visit impression id
     * and the tps server address.
     */
    @SuppressLint("NewApi")
    private void injectSDKRendered(final WebView webView) {
        if (visit == null) {
            return;
        }
        if (didInjectSDKRendered) {
            return;
        }

        // The same at-most-once rule as the companion id step applies: the step is marked done
        // before the post, whether or not evaluation happens.
        didInjectSDKRendered = true;
        final String jsToInject = bootstrapData.getBootstrapDataJsApiFunctions().getFireSdkRenderedFunction()
                .replace("{SDKImpId}", "'" + visit.getImpressionId() + "'")
                .replace("{tpsServerAddress}", "'" + bootstrapData.getTpsDnsName() + "'");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (webView != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || webView.isAttachedToWindow())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(jsToInject, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                logsDispatcher.dispatchMessage("injectSDKRendered request: " + jsToInject, LogLevel.DEBUG);
                            }
                        });
                    }
                }
            }
        });
    }

    private boolean isValidJSResponse(String tagResponse) {
        // Rejects null, the empty string and -1; callers strip JSON quotes first where the value
        // may be quoted.
        return !(tagResponse == null || tagResponse.isEmpty() || tagResponse.equalsIgnoreCase("-1"));

    }

    /**
     * Can be called at any time, since each pass reads visit afresh, but the companion id and SDK
     * rendered steps cannot complete until it has been called.
     */
    public void setVisit(Visit visit) {
        this.visit = visit;
    }
}

// Stand-in for the Moat analytics library, which no registry here serves: a web ad tracker that
// tracks while its web view is attached to a window, and reports nothing.
package com.moat.analytics.mobile.vrv;

import android.app.Activity;
import android.webkit.WebView;

public abstract class MoatFactory {

    public static MoatFactory create(Activity activity) {
        return new MoatFactory() {
        };
    }

    public WebAdTracker createWebAdTracker(final WebView webView) {
        return new WebAdTracker() {
            @Override
            public boolean track() {
                return webView != null && webView.isAttachedToWindow();
            }
        };
    }

    public interface WebAdTracker {
        boolean track();
    }
}

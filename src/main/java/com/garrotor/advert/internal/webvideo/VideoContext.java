package com.garrotor.advert.internal.webvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Context wrapper for the video WebView
 */
public class VideoContext extends ContextWrapper {

    /**
     * Stays null until setVideoWebView is called; until then every override just delegates to the
     * base context.
     */
    private VideoWebView videoWebView;

    public VideoContext(Context base) {
        super(base);
    }

    public void setVideoWebView(VideoWebView webView) {
        this.videoWebView = webView;
    }

    @Override
    public Object getSystemService(String name) {
        if(videoWebView == null) {
            return super.getSystemService(name);
        } else {
            // First, try to get system service from activity (may be for some specific handlers)
            Object result = videoWebView.onActivityGetSystemService(name);
            if(result != null) {
                return result;
            }
            // Second, for window service, use the activity context window manager
            if(name.equals(Context.WINDOW_SERVICE)) {
                // Falls through to the base context when the web view has no activity context.
                Context context = findActivityContext();
                if(context != null) {
                    // Always use the Activity's WindowManager
                    return context.getSystemService(name);
                }
            }

            // Otherwise, return the base context service
            return super.getSystemService(name);
        }
    }

    /**
     * Returns null when there is no web view or it reports no activity context; callers then use
     * the base context.
     */
    private Context findActivityContext() {
        if(videoWebView != null) {
            Context activityContext = videoWebView.getActivityContext();
            if(activityContext != null) {
                return activityContext;
            }
        }
        return null;
    }
    @Override
    public void startActivity(Intent intent) {
        // Launches through the activity when one is known, so the intent keeps the activity's task
        // and needs no extra flags.
        Context context = findActivityContext();
        if(context != null) {
            context.startActivity(intent);
        } else {
            // setFlags replaces any flags the caller already put on the intent, rather than adding
            // NEW_TASK to them.
            if(!(getBaseContext() instanceof Activity)) {
                // Launching from non-activity should start a new task
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            super.startActivity(intent);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void startActivity(Intent intent, Bundle options) {
        Context context = findActivityContext();
        if(context != null) {
            context.startActivity(intent, options);
        } else {
            if(!(getBaseContext() instanceof Activity)) {
                // Launching from non-activity should start a new task
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            super.startActivity(intent, options);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void startActivities(Intent[] intents) {
        Context context = findActivityContext();
        if(context != null) {
            context.startActivities(intents);
        } else {
            // The same rule as single launches, applied to every intent in the array. Null
            // elements are not skipped.
            if(!(getBaseContext() instanceof Activity)) {
                // Launching from non-activity should start a new task
                for(Intent intent : intents) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
            super.startActivities(intents);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void startActivities(Intent[] intents, Bundle options) {
        Context context = findActivityContext();
        if(context != null) {
            context.startActivities(intents, options);
        } else {
            if(!(getBaseContext() instanceof Activity)) {
                // Launching from non-activity should start a new task
                for(Intent intent : intents) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
            super.startActivities(intents, options);
        }
    }
}

/*
 * Callback through which TraversalThread returns the matched views, the activity it scanned, and
 * the identifiers of views that disappeared.
 */
package com.valsalor.dvsdk.threads;

import android.app.Activity;

import com.valsalor.dvsdk.entities.ViewWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public interface TraversalThreadDelegate {
    public void traversalThreadReturnedWithAdViews(Map<Integer, ViewWrapper> adViews, WeakReference<Activity> activity, ArrayList<Integer> goneAdViews);
}

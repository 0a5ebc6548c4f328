/*
 * Scans the current activity's view tree for views whose class name or content description starts
 * with a prefix from the bootstrap data, and collects them as weakly held wrappers keyed by hash
 * code. The activity must be set through setCurrentActivity before run; otherwise run does
 * nothing. A pass first prunes entries whose view was collected or detached, then traverses from
 * the window's root view, and finally hands the map to the optional delegate with the identifiers
 * of views that disappeared. The delegate receives the thread's own adViews map, not a copy.
 */
package com.valsalor.dvsdk.threads;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TraversalThread extends Thread {
    private final BootstrapData bootstrapData;
    private final TraversalThreadDelegate traversalThreadDelegate;
    private final ErrorManager errorManager;
    private final LogsDispatcher logsDispatcher;
    private final LayoutTraverserUtil layoutTraverserUtil;
    /**
     * Keyed by View.hashCode(), so a later match with the same key replaces the earlier wrapper.
     * The same map object is passed to the delegate.
     */
    private final Map<Integer, ViewWrapper> adViews = new HashMap<>();
    /**
     * Held weakly so this thread does not keep the activity alive. It stays null until
     * setCurrentActivity is called, and run then skips the whole pass.
     */
    private WeakReference<Activity> currentActivity;


    public TraversalThread(BootstrapData bootstrapData, TraversalThreadDelegate traversalThreadDelegate, ErrorManager errorManager, LogsDispatcher logsDispatcher, LayoutTraverserUtil layoutTraverserUtil) {
        this.bootstrapData = bootstrapData;
        this.traversalThreadDelegate = traversalThreadDelegate;
        this.errorManager = errorManager;
        this.logsDispatcher = logsDispatcher;
        this.layoutTraverserUtil = layoutTraverserUtil;
    }

    @Override
    public void run() {
        try{
            if(currentActivity!=null && currentActivity.get()!=null){
                final ArrayList<Integer> goneAdViews = new ArrayList<>();

                // Remove inspected views that are no longer attached to the display
                for(Integer viewIdentifier:new ArrayList<>(adViews.keySet())){
                    ViewWrapper viewWrapper = adViews.get(viewIdentifier);
                    WeakReference<View> view = viewWrapper.getView();
                    // A wrapper whose reference is missing or already cleared counts as gone.
                    if(view==null || view.get()==null){
                        goneAdViews.add(viewIdentifier);
                        adViews.remove(viewIdentifier);
                    }
                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        if(!view.get().isAttachedToWindow()){
                            goneAdViews.add(viewIdentifier);
                            adViews.remove(viewIdentifier);
                        }
                    }
                }
                // Aquire the root view of the activity
                layoutTraverserUtil.traverse((ViewGroup)currentActivity.get().getWindow().getDecorView().getRootView(), new LayoutTraverserUtilImpl.LayoutTraverserProcessor() {
                    @Override
                    public void process(View view) {
                        // Class-name matches take precedence over content-description matches. The
                        // boolean given to ViewWrapper records which rule matched: false here,
                        // true in the branch below.
                        if (matchWithClassName(view)) {
                            WeakReference<View> weakView = new WeakReference<View>(view);
                            final int viewIdentifier = weakView.get().hashCode();
                            if (weakView.get() != null) {
                                adViews.put(viewIdentifier, new ViewWrapper(weakView, false));
                            } else {
                                goneAdViews.add(viewIdentifier);
                            }
                        } else if (view.getContentDescription() != null && matchWithContentDescription(view)) {
                            WeakReference<View> weakView = new WeakReference<View>(view);
                            final int viewIdentifier = weakView.get().hashCode();
                            if (weakView.get() != null) {
                                adViews.put(viewIdentifier, new ViewWrapper(weakView, true));
                            } else {
                                goneAdViews.add(viewIdentifier);
                            }
                        }
                    }
                });
                // goneAdViews holds both the entries pruned above and any recorded during
                // traversal.
                if(traversalThreadDelegate!=null){
                    traversalThreadDelegate.traversalThreadReturnedWithAdViews(adViews, currentActivity, goneAdViews);
                }
            }
        }
        catch (Exception ex){
            errorManager.handleError(ex);
        }
    }

    /**
     * Matches when the fully qualified class name starts with a configured prefix; for example,
     * "com.example.ads" matches "com.example.ads.BannerView". A view with zero width or height
     * never matches, so unmeasured or collapsed views are skipped. An empty list returns false.
     */
    private boolean matchWithClassName(View view){
        for(String clazz:bootstrapData.getAdClasses()){
            if(view.getWidth()!=0 && view.getHeight()!=0 && view.getClass().getName().startsWith(clazz)){
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix match on the content description, which the caller has already checked for null.
     * Unlike class-name matching, there is no size check here.
     */
    private boolean matchWithContentDescription(View view){
        for(String contentDescription:bootstrapData.getContentDescriptions()){
            if(view.getContentDescription().toString().startsWith(contentDescription)){
                return true;
            }
        }
        return false;
    }

    public void setCurrentActivity(WeakReference<Activity> currentActivity) {
        this.currentActivity = currentActivity;
    }
}

package com.belronor.android.framework.app.ui.navigation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.analytics.IAnalyticsProvider;
import com.belronor.android.framework.app.ui.dialogs.DialogFragmentBuilder;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.utils.DestinationEndPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the app's screens by destination in the activity's container (analytics records each
 * opened screen), keeps the way back (home is the root), hands a screen's result to the screen
 * it returns to, and shows the screens' dialogs by id.
 */
public class Navigator {

    public enum NavigationAction {
        FUE, OPEN_VIA_PAGE, PANEL_VIEW, INLINE_HOME_HEADLINE, INLINE_HOME_HEADLINE_WITHOUT_ACKNOWLEDGE
    }

    public interface OnNavigationListener {
        void onNavigation(DestinationEndPoint destination);
    }

    /** The argument that tells a screen how it was opened. */
    public static final String ARG_NAVIGATION_ACTION = "navigation_action";

    private final FragmentActivity activity;
    private final int containerId;
    private final Map<DestinationEndPoint, Class<? extends Fragment>> screens;
    private final List<OnNavigationListener> listeners = new ArrayList<>();
    private final Map<String, DialogFragmentBuilder> dialogs = new HashMap<>();

    public Navigator(FragmentActivity activity, int containerId, Map<DestinationEndPoint, Class<? extends Fragment>> screens) {
        this.activity = activity;
        this.containerId = containerId;
        this.screens = screens;
    }

    public void navigateTo(DestinationEndPoint destination, Bundle params, NavigationAction action) {
        // leaving the first run for another screen: home becomes the root below it
        if (action == NavigationAction.FUE && destination != DestinationEndPoint.HOME && !destination.name().startsWith("FUE_")) {
            navigateTo(DestinationEndPoint.HOME, null, action);
        }
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment screen = fragments.getFragmentFactory().instantiate(activity.getClassLoader(), screens.get(destination).getName());
        Bundle arguments = params != null ? new Bundle(params) : new Bundle();
        arguments.putString(ARG_NAVIGATION_ACTION, action.name());
        screen.setArguments(arguments);

        boolean root = destination == DestinationEndPoint.HOME || fragments.findFragmentById(containerId) == null;
        if (root) {
            fragments.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragments.beginTransaction();
        if (screen instanceof WSIAppFragment && !root) {
            WSIAppFragment appScreen = (WSIAppFragment) screen;
            transaction.setCustomAnimations(appScreen.getEnterAnimation(), 0, 0, appScreen.getExitAnimation());
        }
        transaction.replace(containerId, screen, destination.name());
        if (!root) {
            transaction.addToBackStack(destination.name());
        }
        transaction.commit();
        fragments.executePendingTransactions();
        IAnalyticsProvider analytics = WSIApp.from(activity).getAnalyticsProvider();
        if (analytics != null && analytics.canHandle(destination)) {
            analytics.onPageOpen(destination, action);
        }
        notifyNavigation(destination);
    }

    /** The destination of the screen in front. */
    public DestinationEndPoint getCurrentDestination() {
        Fragment current = activity.getSupportFragmentManager().findFragmentById(containerId);
        return current != null ? DestinationEndPoint.valueOf(current.getTag()) : DestinationEndPoint.INVALID;
    }

    public void popBackStack() {
        popBackStack(null);
    }

    /**
     * Goes back to the previous screen, which gets the result in its arguments; from the root the
     * app is left.
     */
    public void popBackStack(final Bundle result) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        if (fragments.getBackStackEntryCount() == 0) {
            activity.finish();
            return;
        }
        try {
            fragments.popBackStackImmediate();
        } catch (IllegalStateException busy) {
            // a screen that closes itself while it is being made: it goes once it is made
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    popBackStack(result);
                }
            });
            return;
        }
        Fragment current = fragments.findFragmentById(containerId);
        if (result != null && current.getArguments() != null) {
            current.getArguments().putAll(result);
        }
        notifyNavigation(getCurrentDestination());
    }

    public void addDialogBuilder(DialogFragmentBuilder builder, int dialogId, DestinationEndPoint screen) {
        dialogs.put(screen + "/" + dialogId, builder);
    }

    public DialogFragmentBuilder getBuilder(int dialogId, DestinationEndPoint screen) {
        return dialogs.get(screen + "/" + dialogId);
    }

    /** Shows the dialog the screen in front registered under the id. */
    public void showDialog(int dialogId) {
        DialogFragmentBuilder builder = getBuilder(dialogId, getCurrentDestination());
        if (builder != null) {
            builder.create().show();
        }
    }

    public void registerNavigationListener(OnNavigationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterNavigationListener(OnNavigationListener listener) {
        listeners.remove(listener);
    }

    private void notifyNavigation(DestinationEndPoint destination) {
        for (OnNavigationListener listener : new ArrayList<>(listeners)) {
            listener.onNavigation(destination);
        }
    }
}

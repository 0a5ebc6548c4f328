package com.belronor.android.framework.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.WSIAppComponentsProvider;

/**
 * The base of the app's screens: a screen has its layout and its destination, registers its
 * dialogs and fills its content when its view is made.
 */
public abstract class WSIAppFragment extends Fragment {

    protected WSIApp mWsiApp;
    protected WSIAppComponentsProvider mComponentsProvider;
    protected final String mTag = getClass().getSimpleName();
    protected final Handler mUiThreadHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return WSIAppFragment.this.handleMessage(msg);
        }
    });
    protected View mFragmentView;

    protected abstract int getLayout();

    protected abstract DestinationEndPoint getScreenId();

    protected void initializeContent(LayoutInflater inflater, View content) {
    }

    protected void initDialogBuilders() {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /** Whether back is handled inside the screen (e.g. leaving an edit mode). */
    public boolean hasInternalBackStack() {
        return false;
    }

    public boolean popInternalBackStack(Bundle params) {
        return false;
    }

    /** Whether the frame shows a header over the screen (with its own back control). */
    protected boolean hasPageHeader() {
        return false;
    }

    /** Handles a message sent to the screen's UI thread handler; true when handled. */
    public boolean handleMessage(Message msg) {
        return false;
    }

    public int getEnterAnimation() {
        return 0;
    }

    public int getExitAnimation() {
        return 0;
    }

    @Override
    public void onAttach(Context context) {
        mWsiApp = WSIApp.from(context);
        mComponentsProvider = (WSIAppComponentsProvider) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(getLayout(), container, false);
        mFragmentView = content;
        initDialogBuilders();
        initializeContent(inflater, content);
        onRestoreInstanceState(savedInstanceState);
        return content;
    }
}

package com.belronor.android.framework.app.ui.widget.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belronor.android.framework.utils.WSIAppComponentsProvider;

/**
 * A card on a screen: it makes its view for the screen's container, and is started and stopped
 * with the screen.
 */
public abstract class Card {
    private final Context mContext;
    protected final WSIAppComponentsProvider mComponentsProvider;
    protected View mView;

    public Card(Context context) {
        mContext = context;
        mComponentsProvider = context instanceof WSIAppComponentsProvider ? (WSIAppComponentsProvider) context : null;
    }

    public Context getContext() {
        return mContext;
    }

    /** Makes the card's view for its container. */
    public View getView(ViewGroup parent) {
        if (mView == null) {
            mView = createView(parent, LayoutInflater.from(mContext));
            onViewCreated(parent, mView);
        }
        return mView;
    }

    protected abstract View createView(ViewGroup parent, LayoutInflater inflater);

    protected void onViewCreated(ViewGroup parent, View createdView) {
    }

    public void update() {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}

package com.belronor.android.weather.ui.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.belronor.android.weather.R;

/**
 * The inline video of a carousel card, with the headline's title over it and a live label.
 */
public class CarouselAutoplayView extends AutoplayView {
    private final TextView mTitleView;
    private final TextView mLiveView;

    public CarouselAutoplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setBackgroundColor(0x99000000);
        addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mLiveView = new TextView(context);
        mLiveView.setText(R.string.video_live);
        mLiveView.setTextColor(Color.WHITE);
        mLiveView.setBackgroundColor(Color.RED);
        mLiveView.setVisibility(GONE);
        addView(mLiveView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    public void setTitleViewText(String title) {
        mTitleView.setText(title);
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public void setIsLiveContent(boolean isLiveContent) {
        mLiveView.setVisibility(isLiveContent ? VISIBLE : GONE);
    }

    public TextView getLiveView() {
        return mLiveView;
    }
}

package com.belronor.android.weather.ui.videoplayer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belronor.android.weather.R;

/**
 * The playback controls shown over a player in their anchor view: a play / pause button. Playing
 * asks the start delegate first, which may start an ad instead.
 */
public class VideoControllerView extends FrameLayout {
    private static final int DEFAULT_TIMEOUT = 3000;

    private final Button mPauseButton;
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private WSIVideoPlayerTextureView mPlayer;
    private VideoStartDelegate mStartVideoCallback;
    private ViewGroup mAnchor;
    private boolean mShowing;

    public VideoControllerView(Context context) {
        super(context);
        mPauseButton = new Button(context);
        mPauseButton.setId(R.id.video_controller_pause);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
            }
        });
        addView(mPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setAnchorView(ViewGroup anchor) {
        hide();
        mAnchor = anchor;
    }

    public void setMediaPlayer(WSIVideoPlayerTextureView player) {
        mPlayer = player;
    }

    public void setStartVideoCallback(VideoStartDelegate startVideoCallback) {
        mStartVideoCallback = startVideoCallback;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /** Shows the controls, hiding them again after the timeout (0: until hidden). */
    public void show(int timeout) {
        if (mAnchor == null) {
            return;
        }
        if (!mShowing) {
            mAnchor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mShowing = true;
        }
        mPauseButton.setText(mPlayer != null && mPlayer.isPlaying() ? R.string.video_pause : R.string.video_play);
        removeCallbacks(mHideRunnable);
        if (timeout > 0) {
            postDelayed(mHideRunnable, timeout);
        }
    }

    public void hide() {
        if (mShowing && mAnchor != null) {
            mAnchor.removeView(this);
        }
        mShowing = false;
    }

    private void doPauseResume() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else if (mStartVideoCallback == null || !mStartVideoCallback.startVideo()) {
            mPlayer.start();
        }
        show(DEFAULT_TIMEOUT);
    }
}

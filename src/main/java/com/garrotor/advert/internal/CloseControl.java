/*
 * Builds a full-size overlay layout holding one 50 by 50 dp close image whose click goes to the
 * listener supplied at construction. The public constructor stores the position, listener and
 * indicator flag, then init sizes the image, aligns it through applyPositionRules and adds it.
 * updateImage swaps between the close icon and a transparent drawable, so the tap target stays in
 * place when the indicator is hidden. calculateSelftPosition turns the same position strings into
 * numeric coordinates for callers that need a point rather than layout rules.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.advert.R;

/**
 * A close control element for a mobile ad.
 */
public class CloseControl extends RelativeLayout {
    /**
     * Null until init runs; the private constructors never call init, so on those instances
     * updateImage does nothing.
     */
    private ImageView closeImage;

    /**
     * One of seven recognised position strings; it must be non-null, because both the switch in
     * applyPositionRules and the equals chain in calculateSelftPosition dereference it.
     */
    private String position;
    private boolean showDefaultIndicator;
    private OnClickListener clickListener;

    /**
     * Side length in dp; init converts it to pixels, while calculateSelftPosition subtracts it
     * unconverted.
     */
    private static final int CONTROL_WIDTH_DP = 50;
    private static final int CONTROL_HEIGHT_DP = 50;

    private CloseControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private CloseControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private CloseControl(Context context) {
        super(context);
    }

    /**
     * The only public constructor; all fields are set before init so that updateImage and
     * applyPositionRules see them.
     */
    public CloseControl(Context context, String position, OnClickListener clickListener, boolean showDefaultIndicator) {
        super(context);
        this.position = position;
        this.clickListener = clickListener;
        this.showDefaultIndicator = showDefaultIndicator;
        init();
    }

    public int getControlWidthDP() {
        return CONTROL_WIDTH_DP;
    }

    public int getControlHeightDP() {
        return CONTROL_HEIGHT_DP;
    }

    public boolean isShowDefaultIndicator() {
        return showDefaultIndicator;
    }

    /**
     * Redraws right away, because closeImage already exists after the public constructor.
     */
    public void setShowDefaultIndicator(boolean showDefaultIndicator) {
        this.showDefaultIndicator = showDefaultIndicator;
        updateImage();
    }

    public void init() {
        final Context context = getContext();

        // Fills the parent so the alignment rules below place the image relative to the whole ad
        // area.
        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        closeImage = new ImageView(context);
        updateImage();

        int height = Utils.pixFromDip(context, CONTROL_WIDTH_DP);
        int width = Utils.pixFromDip(context, CONTROL_HEIGHT_DP);

        RelativeLayout.LayoutParams closeImageLayoutParams = new RelativeLayout.LayoutParams(height, width);
        applyPositionRules(closeImageLayoutParams);
        closeImage.setLayoutParams(closeImageLayoutParams);

        addView(closeImage);
        // Moves the image to the top of this layout's drawing order.
        closeImage.bringToFront();

        closeImage.setOnClickListener(clickListener);
    }

    private void updateImage() {
        if (closeImage != null) {
            // A transparent drawable keeps the view and its click listener active while showing
            // nothing.
            closeImage.setImageDrawable(showDefaultIndicator ?
                                        ContextCompat.getDrawable(getContext(),
                                                                       R.drawable.icon_close_mraid) :
                                        ContextCompat.getDrawable(getContext(),
                                                                  android.R.color.transparent));
            requestLayout();
        }
    }

    private void applyPositionRules(@NonNull RelativeLayout.LayoutParams closeImageLayoutParams) {
        // Align the close image according to the requested position
        switch (position) {
            case "top-right":
                closeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case "top-left":
                closeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case "bottom-left":
                closeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case "bottom-right":
                closeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case "top-center":
                closeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case "bottom-center":
                closeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case "center":
                closeImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                closeImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            // Any other string adds no rule, so RelativeLayout leaves the image at its top-left
            // corner.
            default:
                break;
        }
    }

    public Point calculateSelftPosition(int width, int height) {
        // Compute the control coordinates for the requested position
        if (position.equals("top-right")) {
            return new Point(width - CONTROL_WIDTH_DP, 0);
        } else if (position.equals("top-left")) {
            return new Point(0, 0);
        } else if (position.equals("center")) {
            // Example: width 320 and height 480 give (160 - 25, 240 - 25) = (135, 215).
            return new Point((width / 2) - (CONTROL_WIDTH_DP / 2), (height / 2) - (CONTROL_HEIGHT_DP / 2));
        } else if (position.equals("bottom-left")) {
            return new Point(0, height - CONTROL_HEIGHT_DP);
        } else if (position.equals("bottom-right")) {
            return new Point(width - CONTROL_WIDTH_DP, height - CONTROL_HEIGHT_DP);
        } else if (position.equals("top-center")) {
            return new Point((width / 2) - (CONTROL_WIDTH_DP / 2), 0);
        } else if (position.equals("bottom-center")) {
            return new Point((width / 2) - (CONTROL_WIDTH_DP / 2), height - CONTROL_HEIGHT_DP);
        } else {
            // Unknown strings fall back to the origin, which matches the top-left corner that
            // applyPositionRules gives them.
            return new Point(0, 0);
        }
    }
}

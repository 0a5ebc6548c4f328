/*
 * A compound button that inflates an icon with a small rounded badge over it and starts with the
 * badge hidden. The badge's text color, text size, fill color and stroke color come from color
 * resources, and any of them can be overridden by XML attributes. The corner radius and stroke
 * width come only from dimension resources. The constructor reads these values before inflating,
 * because the inflation step applies them to the badge text and builds the badge background from
 * them. Callers then set the icon and the badge text, and switch the badge on or off.
 */
package com.belronor.android.framework.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belronor.android.weather.R;

public class BadgeButton extends RelativeLayout {
    private ImageView mButtonImage;
    private TextView mBadgeText;
    private View mBadgeContainer;

    private int mDefaultTextColor;
    private int mDefaultBadgeBackgroundColor;
    private float mDefaultBadgeBackgroundRadius;
    private float mDefaultTextSize;
    private float mDefaultBadgeStrokeWidth;
    private int mDefaultBadgeStrokeColor;

    public BadgeButton(Context context) {
        this(context, null);
    }

    /**
     * Attributes must be read before initContent, since it copies the resolved colors and sizes
     * into the inflated views. The badge is hidden last, so a new button never shows an empty
     * badge.
     */
    public BadgeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
        initContent(context);

        setDisplayBadgeEnabled(false);
    }

    public void setButtonIcon(int resId) {
        mButtonImage.setImageResource(resId);
    }

    public void setBadgeText(String text) {
        mBadgeText.setText(text);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden badge takes no layout space.
     */
    public void setDisplayBadgeEnabled(boolean enabled) {
        if (enabled) {
            mBadgeContainer.setVisibility(VISIBLE);
        } else {
            mBadgeContainer.setVisibility(GONE);
        }
    }

    /**
     * Resource values are loaded first and then passed as the defaults for each styled attribute,
     * so an attribute missing from XML keeps the resource value.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        mDefaultTextColor = ContextCompat.getColor(context, R.color.wsi_badge_button_badge_text_color);
        mDefaultBadgeBackgroundColor = ContextCompat.getColor(context, R.color.wsi_badge_button_badge_background_color);
        mDefaultBadgeStrokeColor = ContextCompat.getColor(context, R.color.wsi_badge_button_badge_stroke_color);
        mDefaultBadgeBackgroundRadius = getResources().getDimension(R.dimen.wsi_badge_button_badge_background_radius);
        mDefaultTextSize = getResources().getDimension(R.dimen.wsi_badge_button_badge_text_size);
        mDefaultBadgeStrokeWidth = getResources().getDimension(R.dimen.wsi_badge_button_badge_stroke_width);

        // When the one-argument constructor passes null attrs, no attribute has a value, so every
        // read below returns the resource default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BadgeButton, 0, 0);

        // Attribute indices: 0 text color, 1 text size, 2 background color, 3 stroke color
        mDefaultTextColor = a.getColor(0, mDefaultTextColor);
        mDefaultTextSize = a.getDimension(1, mDefaultTextSize);
        mDefaultBadgeBackgroundColor = a.getColor(2, mDefaultBadgeBackgroundColor);
        mDefaultBadgeStrokeColor = a.getColor(3, mDefaultBadgeStrokeColor);

        // The TypedArray is recycled only after all four reads; reading from it after recycle is
        // not allowed.
        a.recycle();
    }

    private void initContent(Context context) {
        LayoutInflater.from(context).inflate(R.layout.wsi_badge_button, this);

        mButtonImage = (ImageView) findViewById(R.id.wsi_badge_button_image);
        mBadgeContainer = findViewById(R.id.wsi_badge_button_badge_container);
        mBadgeText = (TextView) findViewById(R.id.wsi_badge_button_badge_text);

        mBadgeText.setTextColor(mDefaultTextColor);
        // The size is applied in raw pixels because getDimension and the attribute already
        // resolved it to pixels; applying it as sp would scale it twice.
        mBadgeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);

        mBadgeContainer.setBackground(getBadgeBackgroundShape());
    }

    /**
     * Builds a new rounded rectangle from the current fields each time. The stroke width is cut to
     * an int, so a width of 1.5px draws as 1px.
     */
    private Drawable getBadgeBackgroundShape(){
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(mDefaultBadgeBackgroundColor);
        shape.setGradientType(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(mDefaultBadgeBackgroundRadius);
        shape.setStroke((int) mDefaultBadgeStrokeWidth, mDefaultBadgeStrokeColor);
        return shape;
    }
}

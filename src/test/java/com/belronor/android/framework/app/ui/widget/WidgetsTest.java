package com.belronor.android.framework.app.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.widget.customfont.CustomFontUtils;
import com.belronor.android.weather.ui.widget.customfont.FontCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void theBadgeShowsItsCountInItsColours() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.badgeTextColor, "#FF00FF00").build();
        BadgeButton button = new BadgeButton(activity, attrs);
        View badge = button.findViewById(R.id.wsi_badge_button_badge_container);
        assertEquals(View.GONE, badge.getVisibility());

        button.setBadgeText("3");
        button.setDisplayBadgeEnabled(true);
        TextView text = button.findViewById(R.id.wsi_badge_button_badge_text);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", text.getText().toString());
        assertEquals(0xFF00FF00, text.getCurrentTextColor());
    }

    @Test
    public void theNamedFontOrTheAppFontIsApplied() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TextView view = new TextView(activity);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.customFont, "NoSuchFont")
                .addAttribute(R.attr.customFontUnderline, "true").build();
        CustomFontUtils.applyCustomFont(view, activity, attrs);

        assertNotNull(FontCache.getTypeface("DejaVuSans.ttf", activity));
        assertEquals(FontCache.getTypeface("DejaVuSans.ttf", activity), view.getTypeface());
        assertTrue((view.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
    }
}

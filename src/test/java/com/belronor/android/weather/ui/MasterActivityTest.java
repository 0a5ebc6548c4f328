package com.belronor.android.weather.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {

    @Test
    public void appStartsIntoMasterActivity() {
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof WSIApp);
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.master_title)).getText().toString());
        assertNotNull(activity.findViewById(R.id.master_content));
    }
}

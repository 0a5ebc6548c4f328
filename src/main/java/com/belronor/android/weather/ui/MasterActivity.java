package com.belronor.android.weather.ui;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.belronor.android.weather.R;

/**
 * The launcher activity: the app's frame, whose container holds the screens.
 */
public class MasterActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
    }
}

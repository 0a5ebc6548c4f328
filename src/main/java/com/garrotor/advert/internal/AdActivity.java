package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The activity that hosts the SDK's screen delegates ({@link AdActivityBase}: the expanded ad and
 * the full screen video). The delegate's class and its data are handed over in memory.
 */
public class AdActivity extends Activity {
    private static final String EXTRA_DELEGATE = "AdActivity.delegate";
    private static final String EXTRA_DATA_ID = "AdActivity.dataId";

    private static final SparseArray<Object> pendingData = new SparseArray<>();
    private static int nextDataId = 1;

    private AdActivityBase delegate;

    public static void start(Context context, Class<? extends AdActivityBase> delegateClass, Object data) {
        int dataId;
        synchronized (pendingData) {
            dataId = nextDataId++;
            pendingData.put(dataId, data);
        }
        Intent intent = new Intent(context, AdActivity.class)
                .putExtra(EXTRA_DELEGATE, delegateClass.getName())
                .putExtra(EXTRA_DATA_ID, dataId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Object data;
        synchronized (pendingData) {
            int dataId = getIntent().getIntExtra(EXTRA_DATA_ID, 0);
            data = pendingData.get(dataId);
            pendingData.remove(dataId);
        }
        try {
            delegate = (AdActivityBase) Class.forName(getIntent().getStringExtra(EXTRA_DELEGATE)).newInstance();
        } catch (Exception e) {
            Logger.logError("AdActivity - no delegate: " + e.getMessage());
            delegate = new AdActivityBase();
        }
        delegate.setActivity(this);
        delegate.setIntentData(data);
        super.onCreate(savedInstanceState);
        // The data lives only in this process, so a recreated activity has nothing to show.
        if (data == null) {
            finish();
            return;
        }
        delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        delegate.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        delegate.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    protected void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
        delegate.getOrientationHandler().checkOrientation();
    }

    @Override
    public Object getSystemService(String name) {
        Object service = delegate != null && delegate.getActivity() != null ? delegate.getSystemService(name) : null;
        return service != null ? service : super.getSystemService(name);
    }

    @Override
    public void finish() {
        delegate.finish();
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return delegate.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return delegate.onTouchEvent(event) || super.onTouchEvent(event);
    }
}

package com.garrotor.advert.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Asks for one permission and broadcasts the answer locally as "RequestPermissionActivity.Broadcast"
 * with the request code and the result.
 */
public class RequestPermissionActivity extends Activity {

    static final String EXTRA_PERMISSION = "RequestPermissionActivity.Permission";
    static final String EXTRA_REQUEST_CODE = "RequestPermissionActivity.BroadCast.RequestCode";
    static final String EXTRA_RESULT = "RequestPermissionActivity.BroadCast.Result";
    static final String BROADCAST = "RequestPermissionActivity.Broadcast";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[] {getIntent().getStringExtra(EXTRA_PERMISSION)},
                getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent result = new Intent(BROADCAST);
        result.putExtra(EXTRA_REQUEST_CODE, requestCode);
        result.putExtra(EXTRA_RESULT, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        finish();
    }
}

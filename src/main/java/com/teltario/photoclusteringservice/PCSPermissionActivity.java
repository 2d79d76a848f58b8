/*
 * Shows an explanation screen for the permissions listed in the launching intent's
 * "azs_request_permissions_key" extra, and asks the system for them only when the user taps ok.
 * With no intent, no extra or an empty list, it finishes at once. When the answer arrives, any
 * permission that was refused and may no longer show a rationale sets the permission preference
 * through Utils. The screen then closes whatever the outcome.
 */
package com.teltario.photoclusteringservice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

/**
 * Explains why photo clustering needs its permissions, then asks for the missing ones. A denial
 * with "don't ask again" is kept, so the receiver stops opening this screen.
 */
public class PCSPermissionActivity extends Activity {
    private static final String TAG = PCSPermissionActivity.class.getSimpleName();
    public static final String[] PCS_PERMISSIONS = new String[] {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_CALENDAR
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "PermissionActivity.");

        Intent it = getIntent();
        // The extra must be an ArrayList of permission strings. The list is captured final for the
        // ok listener below.
        final ArrayList<String> needPermissions = it == null ? null : it.getStringArrayListExtra("azs_request_permissions_key");
        if (needPermissions == null || needPermissions.isEmpty()) {
            Log.e(TAG, "Need permissions is null or empty.");
            finish();
            return;
        }

        setContentView(R.layout.permission_dialog_activity);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the one onRequestPermissionsResult checks. The list is copied
                // into an array because the API takes String[].
                ActivityCompat.requestPermissions(PCSPermissionActivity.this,
                        needPermissions.toArray(new String[needPermissions.size()]), 0);
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel asks for nothing and leaves the preference untouched.
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "requestCode=" + requestCode);
        // Any other request code records nothing but still closes the screen.
        if (requestCode == 0) {
            for (int index = 0; index < permissions.length; index++) {
                Log.d(TAG, "permission:" + permissions[index] + ", result=" + grantResults[index]);
                // A refusal while a rationale may still be shown is an ordinary denial and leaves
                // the preference alone. One permanently refused permission is enough to set it. An
                // interrupted request arrives with empty arrays, so nothing is set.
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])) {
                    Utils.setPermissionPref(this, true);
                }
            }
        }
        // finish runs for every result, so each launch asks at most once.
        finish();
    }
}

/*
 * Requests the runtime permissions named in the launching intent's "azs_request_permissions_key"
 * string list, then finishes as soon as the user answers. Results are only logged, so the caller
 * has to check the permissions again itself. It also finishes at once when there is no intent or
 * the list is missing or empty.
 */
package com.teltario.service.cloudstorage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;

public class CloudStoragePermissionActivity extends Activity{
    private static final String TAG = CloudStoragePermissionActivity.class.getSimpleName();
    public static final String[] CFS_PERMISSIONS = new String[] {
        Manifest.permission.GET_ACCOUNTS
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "PermissionActivity.");
        
        Intent it = getIntent();
        if (it == null) {
            Log.e(TAG, "Get intent is null.");
            finish();
            return;
        }
        
        ArrayList<String> needPermissions = it.getStringArrayListExtra("azs_request_permissions_key");
        if (needPermissions == null || needPermissions.isEmpty()) {
            Log.e(TAG, "Need permissions is null or empty.");
            finish();
            return;
        }
        
        showPermssionDialog(needPermissions);
    }
    
    private void showPermssionDialog(ArrayList<String> permissions) {
        // Request code 0 is what onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this,
                permissions.toArray(new String[permissions.size()]),
                0);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        Log.d(TAG, "requestCode=" + requestCode);
        // Other request codes are not logged, but the activity still finishes.
        if (requestCode == 0) {
            int index = 0;
            // grantResults is read in parallel with permissions, one result per requested name.
            for (String p : permissions) {
                Log.d(TAG, "permission:" + p + ", result=" + grantResults[index]);
                index++;
            }
        }
        finish();
    }
}

/*
 * Drives the photo clustering service's permission flow. A query broadcast opens
 * PCSPermissionActivity with the permissions not yet granted, and the OK button requests them. A
 * denial with no rationale to show stores a preference, after which the query does nothing.
 */
package com.teltario.photoclusteringservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PCSPermissionActivityTest {
    private static final String QUERY = "com.teltario.photoclusteringservice.azs.query.permission";

    @Test
    public void queryPermissionAsksForTheMissingOnesUntilNeverAskAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Location is already granted, so only the storage and calendar permissions should be
        // listed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(QUERY));
        // Receivers run on the main looper, so idling it delivers the query.
        shadowOf(Looper.getMainLooper()).idle();

        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(PCSPermissionActivity.class.getName(), asked.getComponent().getClassName());
        String[] missing = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CALENDAR};
        // The missing permissions arrive in the azs_request_permissions_key extra, in this order.
        assertArrayEquals(missing, asked.getStringArrayListExtra("azs_request_permissions_key").toArray());

        PCSPermissionActivity activity = Robolectric.buildActivity(PCSPermissionActivity.class, asked).setup().get();
        // Pressing OK must request exactly the missing permissions.
        activity.findViewById(R.id.ok).performClick();
        assertArrayEquals(missing, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Denied without a rationale to show: the user chose "don't ask again".
        activity.onRequestPermissionsResult(0, missing, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // The preference records the don't-ask-again choice.
        assertTrue(Utils.getPermissionPref(app));
        // Clears the first start so the checks below see only what the second broadcast does.
        shadowOf(app).clearNextStartedActivities();

        // From now on the action opens nothing and starts nothing.
        app.sendBroadcast(new Intent(QUERY));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once the preference is set, neither an activity nor a service may be started.
        assertNull(shadowOf(app).getNextStartedService());
    }
}

/*
 * Calls the media broadcast receiver directly with new-picture and new-video intents and uses
 * Robolectric's shadows to see which service it starts and which alarm it schedules. The outcome
 * depends on two pieces of app state that change between steps: the granted runtime permissions
 * and the hasBeenSynced flag in sync_preference. With permissions missing, nothing happens. With
 * permissions granted but no sync yet, the sync service starts. Once synced, no service starts and
 * only a delayed clustering alarm is set.
 */
package com.teltario.photoclusteringservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PhotoClusteringBroadcastReceiverTest {

    /** Robolectric's manifest receivers ignore data types, so the typed media intents go to the receiver itself. */
    private static void send(Application app, Intent intent) {
        new PhotoClusteringBroadcastReceiver().onReceive(app, intent);
    }

    /**
     * A new picture intent is built for each send, with a media content URI and an image MIME
     * type.
     */
    private static Intent newPicture() {
        return new Intent("android.hardware.action.NEW_PICTURE")
                .setDataAndType(Uri.parse("content://media/external/images/media/1"), "image/jpeg");
    }

    @Test
    public void newMediaStartsSyncFirstThenSetsOneClusteringAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Nothing runs without the five permissions.
        send(app, newPicture());
        // getNextStartedService removes the oldest recorded start from the queue, so each check
        // sees only the starts made since the previous check.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(PCSPermissionActivity.PCS_PERMISSIONS);
        send(app, newPicture());
        assertEquals(SyncDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // commit writes synchronously, so the next onReceive already reads the flag as true.
        app.getSharedPreferences("sync_preference", Context.MODE_PRIVATE).edit().putBoolean("hasBeenSynced", true).commit();
        send(app, newPicture());
        send(app, new Intent("android.hardware.action.NEW_VIDEO")
                .setDataAndType(Uri.parse("content://media/external/video/media/2"), "video/mp4"));
        assertNull(shadowOf(app).getNextStartedService());
        // A picture and a video broadcast together still leave exactly one scheduled alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must fire more than five seconds from now, so clustering is deferred and not
        // run at once.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 5000);
        assertEquals(ImageClusteringService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}

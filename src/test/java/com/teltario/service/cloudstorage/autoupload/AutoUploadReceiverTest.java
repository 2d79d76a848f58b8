/*
 * Sends SETTING_CHANGED broadcasts and a camera NEW_PICTURE intent to AutoUploadReceiver, then
 * reads from the shadow application which service or activity each one started. Each
 * getNextStarted call removes one queued intent, so the checks must follow the order in which the
 * intents were sent. The HomeCloud outcome depends on the hc_sync_folder_name preference and the
 * picture outcome on the setting_autoupload_aucloud system setting, both set between steps.
 */
package com.teltario.service.cloudstorage.autoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The broadcasts the manifest gives AutoUploadReceiver turn the service on and off and add camera pictures. */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadReceiverTest {

    @Test
    public void settingChangedAndNewPictureReachTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);

        // An aucloud value of 1 starts AutoUploadService with the turn-on command and cloud type
        // aucloud.
        app.sendBroadcast(new Intent("com.teltario.autoupload.SETTING_CHANGED").putExtra("setting_autoupload_aucloud", 1));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent on = shadow.getNextStartedService();
        assertEquals(AutoUploadService.class.getName(), on.getComponent().getClassName());
        assertEquals("command_turn_on", on.getStringExtra("data_key_command"));
        assertEquals("aucloud", on.getStringExtra("cloudtype"));

        // HomeCloud without a sync folder: the folder screen opens first
        app.sendBroadcast(new Intent("com.teltario.autoupload.SETTING_CHANGED").putExtra("setting_autoupload_homebox", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AutoUploadSetSyncFolder.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // This broadcast also started a service; it is removed here so the next read sees only the
        // third broadcast's intent.
        shadow.getNextStartedService();
        // with a sync folder, HomeCloud is turned on by name
        app.getSharedPreferences("AutoUploadPreferences", 0).edit().putString("hc_sync_folder_name", "Photos").commit();
        app.sendBroadcast(new Intent("com.teltario.autoupload.SETTING_CHANGED").putExtra("setting_autoupload_homebox", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("homecloud", shadow.getNextStartedService().getStringExtra("cloudtype"));

        // the camera's broadcast carries a typed data Uri, which Robolectric does not match with the
        // manifest's data types: it is handed to the receiver itself
        Uri photo = Uri.parse("file:///sdcard/DCIM/Camera/p.jpg");
        Intent picture = new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(photo, "image/jpeg");
        new AutoUploadReceiver().onReceive(app, picture);
        assertNull("the setting is off", shadow.getNextStartedService());

        // The receiver reads the setting as the string 1, the value AutoUploadService writes on
        // turn-on.
        Settings.System.putString(app.getContentResolver(), "setting_autoupload_aucloud", "1");
        new AutoUploadReceiver().onReceive(app, picture);
        Intent add = shadow.getNextStartedService();
        assertEquals("command_add_task", add.getStringExtra("data_key_command"));
        assertEquals("aucloud", add.getStringExtra("cloudtype"));
        // The picture's Uri is handed on unchanged as the intent data.
        assertEquals(photo, add.getData());
    }
}

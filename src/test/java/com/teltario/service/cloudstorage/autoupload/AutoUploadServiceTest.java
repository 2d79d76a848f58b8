/*
 * Runs AutoUploadService's turn-on, add-task and turn-off commands for AuCloud against a local
 * AuCloudServer. It checks both the system setting the service writes and the bytes that reach the
 * server. setUp adds an AuCloud account whose token JSON holds the access token the server allows,
 * binds CloudStorageService in process and creates the service. Every command then goes through
 * the same ServiceController. Uploads are checked by polling the server because they finish after
 * startCommand returns, and the Wi-Fi state set by setWifi decides whether a queued picture goes
 * out.
 */
package com.teltario.service.cloudstorage.autoupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.stubs.AuCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** Auto-upload to AuCloud: the service's commands, through CloudStorageService to the photo API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadServiceTest {
    private static final String TOKEN = "au-t0k3n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AuCloudServer server;
    private ServiceController<AutoUploadService> controller;

    @Before
    public void setUp() throws Exception {
        server = new AuCloudServer();
        server.allowToken(TOKEN);
        // Points the AuCloud API host at the local server; tearDown clears it again.
        System.setProperty("host.au-cloud-api.auone.jp", server.base());
        // the account as AucAuthenticatorActivity adds it
        Account account = new Account("au Cloud", "com.teltario.account.aucloud");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAccount(account);
        // Stored as JSON with an access_token field holding the same value passed to allowToken.
        am.setAuthToken(account, "com.teltario.service.authentication.auc", "{\"access_token\":\"" + TOKEN + "\"}");
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(CloudStorageService.PACKAGE_NAME, CloudStorageService.class.getName()), cfs.onBind(new Intent()));
        controller = Robolectric.buildService(AutoUploadService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
        System.clearProperty("host.au-cloud-api.auone.jp");
    }

    /**
     * Package-private so AutoUploadFolderScreensTest can reuse it. It sets one NetworkInfo both as
     * the Wi-Fi entry and as the active network, so either way of asking sees the same state.
     */
    static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /**
     * Every command reuses the one controller, so the service instance and its state carry over
     * between calls; the cloud type is always aucloud.
     */
    private void command(String command, Uri data) {
        Intent intent = new Intent().putExtra("data_key_command", command).putExtra("cloudtype", "aucloud").setData(data);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Polls up to 500 rounds of about 10 ms, roughly five seconds. It returns null if the server
     * never got the file, which is how a held-back upload is checked.
     */
    private byte[] waitForUpload(String name) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] data = server.mediaData(name);
            if (data != null) return data;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void cameraPictureIsUploadedOnWifiOnlyWhenTurnedOn() throws Exception {
        setWifi(true);
        File photo = tmp.newFile("p.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        command("command_turn_on", null);
        // Turn-on writes the string 1 to the system setting that AutoUploadReceiver checks before
        // adding camera pictures.
        assertEquals("1", Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), "setting_autoupload_aucloud"));
        command("command_add_task", Uri.fromFile(photo));
        assertArrayEquals(new byte[] {1, 2, 3}, waitForUpload("p.jpg"));

        // wifi only (the default) and no wifi: the picture waits
        setWifi(false);
        File second = tmp.newFile("q.jpg");
        Files.write(second.toPath(), new byte[] {4});
        command("command_add_task", Uri.fromFile(second));
        // assertNull holds only after the full five-second wait passes without the file arriving.
        assertNull(waitForUpload("q.jpg"));

        command("command_turn_off", null);
        // Turn-off writes 0 rather than removing the setting.
        assertEquals("0", Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), "setting_autoupload_aucloud"));
    }
}

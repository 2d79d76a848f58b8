/*
 * Drives the two HomeCloud folder-picker activities end to end under Robolectric. setUp starts a
 * HomeCloudDeviceServer over a temporary folder and points the device host names at it through
 * system properties. It also registers an account token and binds both CloudStorageService and
 * AutoUploadService in process, so the screens reach real services. Each test waits for the list
 * to load, taps rows and presses apply as a user would. It then checks both the screen's
 * folderNameList and the files under root. The waits share one pattern: idle the main looper,
 * sleep 10 ms and retry, because results are not ready when a call returns.
 */
package com.teltario.service.cloudstorage.autoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.teltario.service.cloudstorage.R;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.stubs.HomeCloudDeviceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The HomeCloud folder screens: devices and folders from the stand-in device through the bound CloudStorageService. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, whose trust store the stand-in device names
public class AutoUploadFolderScreensTest {
    /**
     * Set in setUp as the auth token of the test account; the tests never read it themselves.
     */
    private static final String TOKEN = "https://aae.example@@cus1@@phone01@@devticket@@userticket@@1@@1@@1"
            + "@@sip.example@@stun.example@@turn.example@@secret@@0";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HomeCloudDeviceServer device;
    /**
     * The device's shared folder: folders made here are what the device lists, and created folders
     * and uploads land here, where the tests check them directly.
     */
    private File root;
    private AutoUploadService autoUpload;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("box");
        // nanoTime gives each test a fresh device id, so the per-device properties set below use
        // new keys rather than entries left by an earlier test.
        String deviceId = "box" + System.nanoTime();
        device = new HomeCloudDeviceServer(root, deviceId, "Living room", "code-1");
        // The device host and this device's 443 and 80 entries all point at the one local server
        // port.
        String address = "127.0.0.1:" + device.port();
        System.setProperty("host.device.homecloud.example", address);
        System.setProperty("natapi.device." + deviceId + ".443", address);
        System.setProperty("natapi.device." + deviceId + ".80", address);
        System.setProperty("javax.net.ssl.trustStore", device.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Context app = RuntimeEnvironment.getApplication();
        // Added through the shadow AccountManager, so the code under test finds a signed-in
        // account whose auth token is TOKEN.
        Account account = new Account("jdoe", "com.teltario.account.asusservice");
        AccountManager am = AccountManager.get(app);
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "com.teltario.asusservice.aae", TOKEN);
        // Reports Wi-Fi as connected so uploads are not held back; setWifi is shared with
        // AutoUploadServiceTest.
        AutoUploadServiceTest.setWifi(true);
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        // Any bindService to CloudStorageService's component gets this instance's binder, so the
        // screens and AutoUploadService share one in-process service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(CloudStorageService.PACKAGE_NAME, CloudStorageService.class.getName()), cfs.onBind(new Intent()));
        // Kept in a field so the tests read readSyncFolder and getShareFolder from the same
        // instance the screens bind to.
        autoUpload = Robolectric.buildService(AutoUploadService.class).create().get();
        // the default binding above serves CloudStorageService; the screens bind AutoUploadService by its class name
        ComponentName au = new ComponentName(CloudStorageService.PACKAGE_NAME, AutoUploadService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(au), au, autoUpload.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Only the server is stopped here; the next test sets the host properties again with its
        // own port.
        device.stop();
        System.clearProperty("javax.net.ssl.trustStore");
    }

    /** Idles the main looper until the list shows count rows. */
    private ListView waitForList(Activity activity, int count) throws Exception {
        // The same ListView shows devices and, once a device opens, its folders; the expected
        // count tells which state is being waited for.
        ListView list = activity.findViewById(R.id.device_list);
        // At most 1000 rounds of idling plus about 10 ms each, roughly ten seconds. isShown keeps
        // it from returning while the list is still hidden.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (list.getAdapter() != null && list.getAdapter().getCount() == count && list.isShown()) {
                return list;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("list of " + count + " not shown");
    }

    private static Object getField(Object o, String name) throws Exception {
        // getDeclaredField does not search superclasses, so the named field must be declared on
        // the activity's own class.
        java.lang.reflect.Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    /** Taps the row's folder name (open) or its radio button (select), as the user does. */
    private void tap(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter rather than using the one on screen, so the
        // click reaches whatever listener the adapter attaches when it builds the view.
        list.getAdapter().getView(position, null, list).findViewById(id).performClick();
    }

    /** Presses the apply item of the selection mode that the radio button opened. */
    private void apply(Activity screen) throws Exception {
        // Both fields are private: the mode opened by the radio tap and its callback. Calling
        // onActionItemClicked with the apply item does what tapping that menu item would.
        android.view.ActionMode mode = (android.view.ActionMode) getField(screen, "applyActionMode");
        Object callback = getField(screen, "mSetSyncFolderCallback");
        ((android.view.ActionMode.Callback) callback).onActionItemClicked(mode, mode.getMenu().findItem(R.id.apply_setsyncfolder));
    }

    @Test
    public void syncFolderScreenBrowsesCreatesAndSets() throws Exception {
        // One folder under the device root, so the first folder list has exactly one row.
        new File(root, "Photos").mkdirs();
        AutoUploadSetSyncFolder screen = Robolectric.buildActivity(AutoUploadSetSyncFolder.class).setup().get();
        ListView list = waitForList(screen, 1); // one device: its root opens at once
        assertEquals("Photos", screen.folderNameList.get(0));
        // Opening the empty Photos folder leaves a list of zero rows.
        tap(list, 0, R.id.folder_name);
        waitForList(screen, 0);

        // The dialog's view is the EditText for the name; the positive button creates Uploads
        // inside the folder now open, Photos.
        shadowOf(screen).clickMenuItem(R.id.add_new_folder);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Uploads");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list = waitForList(screen, 1);
        // The folder exists on disk, so it was made on the device and not only added to the list.
        assertTrue(new File(root, "Photos/Uploads").isDirectory());
        assertEquals("Uploads", screen.folderNameList.get(0));

        // Selecting the row with its radio opens the apply mode; applying stores Uploads as the
        // sync folder and finishes the screen.
        tap(list, 0, R.id.select);
        apply(screen);
        assertEquals("Uploads", autoUpload.readSyncFolder().getFolderName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareScreenHandsTheSharedFilesToAutoUploadServiceWhichUploadsThem() throws Exception {
        new File(root, "Photos").mkdirs();
        java.util.ArrayList<String> shared = new java.util.ArrayList<String>();
        File picture = tmp.newFile("s.jpg");
        java.nio.file.Files.write(picture.toPath(), new byte[] {7, 8, 9});
        shared.add(picture.getPath());
        // The screen gets local file paths under share_path_list, the same extra
        // ShareViaReceiveActivity sends it.
        Intent start = new Intent().putStringArrayListExtra("share_path_list", shared);
        AutoUploadSetShareFolder screen = Robolectric.buildActivity(AutoUploadSetShareFolder.class, start).setup().get();
        ListView list = waitForList(screen, 1);
        assertEquals("Photos", screen.folderNameList.get(0));

        tap(list, 0, R.id.select);
        apply(screen);
        assertEquals("Photos", autoUpload.getShareFolder().getFolderName());
        // Each call removes the oldest started-service intent, so the loop below drains them in
        // order.
        Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (task.getStringExtra("data_key_command") == null) { // the account helper's and the binds come first
            task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("command_add_task", task.getStringExtra("data_key_command"));
        assertEquals("share", task.getStringExtra("app_type"));
        // real_path carries the same path list the screen was started with.
        assertEquals(shared, task.getStringArrayListExtra("real_path"));

        // the system hands the task on: AutoUploadService uploads the file to the device's folder and tells the user
        autoUpload.onStartCommand(task, 0, 1);
        // Waits up to about ten seconds for the success toast, idling the main looper so posted
        // callbacks and the toast run.
        String shown = RuntimeEnvironment.getApplication().getString(R.string.share_sucess);
        for (int i = 0; i < 1000 && !shown.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(shown, ShadowToast.getTextOfLatestToast());
        // The file lands in the chosen Photos folder under its own name, with its three bytes
        // unchanged.
        File uploaded = new File(root, "Photos/s.jpg");
        org.junit.Assert.assertArrayEquals(new byte[] {7, 8, 9}, java.nio.file.Files.readAllBytes(uploaded.toPath()));
    }
}

/*
 * Drives the cloud storage service through a Messenger built on its binder, with Dropbox (type 3)
 * served from a temporary folder set as the dropbox.root property. Each request wraps a MsgObj in
 * a Message with the client Messenger as replyTo. A handler on the main looper copies replies into
 * a shared list, and await idles the looper until a reply with the wanted code turns up. The tests
 * cover listing, thumbnails, folder creation, unsupported clouds, uploads and downloads through
 * the transfer manager, download caching, refused transfers and queued-task queries. They also
 * cover what happens when accounts change, and the screens the service and helpers open.
 */
package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the cloud storage service, with Dropbox (type 3) on a local folder, through a client
 * Messenger bound to CloudStorageService.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageServiceTest {
    /**
     * Dropbox credentials in the JSON form the service reads from the storage object.
     */
    private static final String TOKEN = "{\"ASUS_DROPBOX_TOKEN_KEY\":\"key\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"secret\"}";
    private static final String ACCOUNT = "user@example.com";

    /**
     * The folder is new for each test, so the cloud root never carries files over from a previous
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File cloudRoot;
    private Application app;
    private Messenger service;
    /**
     * Shared between the reply handler and await; both run on the main thread, so no locking is
     * needed.
     */
    private final List<Message> replies = new ArrayList<Message>();
    /**
     * The looper recycles a Message after handleMessage returns, so the handler keeps a copy made
     * with Message.obtain.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain(msg);
            replies.add(copy);
        }
    });

    @Before
    public void setUp() throws Exception {
        cloudRoot = tmp.newFolder("dropbox");
        System.setProperty("dropbox.root", cloudRoot.getPath());
        app = RuntimeEnvironment.getApplication();
        // The service looks up this Dropbox account by name and type.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.dropbox.android.account"));
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        service = new Messenger(cfs.onBind(new Intent()));
    }

    /**
     * The MsgObj travels as a parcelable under "bundle_key_msgobj", and replies go to the client
     * Messenger.
     */
    private void send(int what, MsgObj msgObj) throws Exception {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        msg.setData(data);
        msg.replyTo = client;
        service.send(msg);
    }

    /** Runs the main looper while background work goes on, until a reply with this code comes. */
    private MsgObj await(int what) throws Exception {
        // Returns as soon as a matching reply turns up and removes it from the list, so the loop
        // ends before the change could disturb iteration. Gives up after 1000 rounds of 10 ms,
        // about ten seconds, and names the replies that did arrive.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message reply : replies) {
                if (reply.what == what) {
                    replies.remove(reply);
                    Bundle data = reply.getData();
                    // Setting the class loader lets the bundle unparcel MsgObj.
                    data.setClassLoader(MsgObj.class.getClassLoader());
                    return data.getParcelable("bundle_key_msgobj");
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + what + ", got " + replies);
    }

    /**
     * A nanoTime-based message id keeps requests apart; files are set only when some are given.
     */
    private static MsgObj request(int cloudType, MsgObj.FileObj path, MsgObj.FileObj... files) {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(cloudType, ACCOUNT, TOKEN));
        msgObj.setMsgId("msg-" + System.nanoTime());
        msgObj.setAppName("com.example.client");
        msgObj.setFileObjPath(path);
        if (files.length > 0) msgObj.setFileObjFiles(files);
        return msgObj;
    }

    /**
     * Size, time and thumbnail are left empty; only the name, parent and directory flag matter to
     * the requests here.
     */
    private static MsgObj.FileObj file(String parent, String name, boolean dir) {
        return new MsgObj.FileObj(name, parent, dir, 0, 0, null, false);
    }

    @Test
    public void cloudRequestsAreRoutedToTheCloudAndAnswered() throws Exception {
        new File(cloudRoot, "photos").mkdirs();
        Files.write(new File(cloudRoot, "photos/a.txt").toPath(), "hello".getBytes("UTF-8"));

        // Listing "/photos" with request 8 gets reply 104: the one file, named a.txt, with size
        // 5.0, the byte length of "hello".
        send(8, request(3, file("/", "photos", true)));
        MsgObj list = await(104);
        assertEquals(1, list.getResultCode());
        assertEquals(1, list.getFileObjFiles().length);
        assertEquals("a.txt", list.getFileObjFiles()[0].getFileName());
        assertEquals(5.0, list.getFileObjFiles()[0].getFileSize(), 0);

        new File(cloudRoot, "pics").mkdirs();
        java.io.FileOutputStream png = new java.io.FileOutputStream(new File(cloudRoot, "pics/p.png"));
        android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        // A 200 by 100 PNG requested with code 11 comes back in reply 107 with a thumbnail 64
        // pixels wide.
        send(11, request(3, file("/pics", "p.png", false)));
        MsgObj thumb = await(107);
        assertEquals(1, thumb.getResultCode());
        assertEquals(64, ((android.graphics.Bitmap) thumb.getFileObjPath().getThumbnail()).getWidth());

        // Request 16 names the folder to create in its files, leaving the path empty.
        send(16, request(3, null, file("/photos", "new", true)));
        assertEquals(1, await(111).getResultCode());
        assertTrue(new File(cloudRoot, "photos/new").isDirectory());

        // a cloud without a handler in this build answers "unsupported"
        send(8, request(1, file("/", "photos", true)));
        MsgObj unsupported = await(104);
        // Cloud type 1 gets result -1 with error 1, the same reply code as a supported list.
        assertEquals(-1, unsupported.getResultCode());
        assertEquals(1, unsupported.getErrMsg());
        // a request that the cloud does not serve (Yandex's token check) too
        send(32, request(9, null));
        assertEquals(1, await(127).getErrMsg());
    }

    @Test
    public void uploadAndDownloadRunThroughTheTransferManager() throws Exception {
        File local = tmp.newFolder("local");
        byte[] content = "some file content".getBytes("UTF-8");
        Files.write(new File(local, "b.txt").toPath(), content);
        new File(cloudRoot, "up").mkdirs();

        // The upload target is the path, and the local file is the single entry in files.
        send(12, request(3, file("/", "up", true), file(local.getPath(), "b.txt", false)));
        MsgObj uploaded = await(108);
        assertEquals(1, uploaded.getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(cloudRoot, "up/b.txt").toPath()));

        File target = tmp.newFolder("download");
        MsgObj.FileObj remote = new MsgObj.FileObj("b.txt", "/up", false, content.length, 0, null, false);
        // The download target is the folder itself, given as its parent and name.
        send(13, request(3, file(target.getParent(), target.getName(), true), remote));
        MsgObj downloaded = await(109);
        assertEquals(1, downloaded.getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(target, "b.txt").toPath()));

        // same source, same modified time: the second download comes from the cache, once the
        // cache's own worker has stored the first one
        java.lang.reflect.Field worker = com.teltario.service.cloudstorage.dumgr.DownloadAndUploadCache.class
                .getDeclaredField("executorService");
        worker.setAccessible(true);
        ((java.util.concurrent.ExecutorService) worker.get(
                com.teltario.service.cloudstorage.dumgr.DownloadAndUploadCache.getCacheInstance()))
                .submit(() -> { }).get();
        File cloudFile = new File(cloudRoot, "up/b.txt");
        long modified = cloudFile.lastModified();
        // The cloud file's content changes while its modified time is set back, so the source
        // looks unchanged to the cache.
        Files.write(cloudFile.toPath(), "changed on the cloud".getBytes("UTF-8"));
        cloudFile.setLastModified(modified);
        File again = tmp.newFolder("again");
        send(13, request(3, file(again.getParent(), again.getName(), true), remote));
        assertEquals(1, await(109).getResultCode());
        // Getting the original bytes proves that the second download came from the cache, not from
        // the cloud.
        assertArrayEquals(content, Files.readAllBytes(new File(again, "b.txt").toPath()));
    }

    @Test
    public void badTransfersAreRefusedAndUnfinishedTasksAreReported() throws Exception {
        // an upload without files is refused through the add-task error path
        send(12, request(3, file("/", "up", true)));
        MsgObj refused = await(108);
        assertEquals(-1, refused.getResultCode());
        // An upload with no files comes back with result -1 and error 999.
        assertEquals(999, refused.getErrMsg());

        MsgObj query = request(3, null);
        send(CloudStorageService.MSG_REQUEST_QUERY_UNFINISHED_TASK, query);
        // The unfinished-task query is answered with reply 133, carrying the same message id.
        assertEquals(query.getMsgId(), await(133).getMsgId());
    }

    /** The number of transfers still queued for this client, as the service lists them. */
    private int queued() throws Exception {
        // Counts the 132 replies after a single idle, so it relies on the service answering within
        // that idle. The list is cleared, so later awaits start empty.
        send(CloudStorageService.MSG_REQUEST_GET_UNFINISHED_TASK, request(3, null));
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (Message reply : replies) {
            count += reply.what == 132 ? 1 : 0;
        }
        replies.clear();
        return count;
    }

    @Test
    public void accountChangesStartTheServiceAndTheAutoUploadRemoval() throws Exception {
        // two Wi-Fi-only uploads wait (no Wi-Fi here) until the account goes
        File local = tmp.newFolder("local");
        // netType has no setter the test can reach; setting it to 1 marks the uploads as Wi-Fi
        // only, so they stay queued here.
        java.lang.reflect.Field netType = MsgObj.class.getDeclaredField("netType"); // a client's setNetType(1)
        netType.setAccessible(true);
        for (String name : new String[] {"a.txt", "b.txt"}) {
            Files.write(new File(local, name).toPath(), name.getBytes("UTF-8"));
            MsgObj upload = request(3, file("/", "up", true), file(local.getPath(), name, false));
            netType.setInt(upload, 1);
            send(12, upload);
        }
        // Reply 130 comes when the second upload is queued behind the first.
        await(130); // the second is queued behind the first
        assertEquals(2, queued());
        AccountManager.get(app).removeAccountExplicitly(new Account(ACCOUNT, "com.dropbox.android.account"));

        shadowOf(app).clearStartedServices(); // the service's own bind of the token helper
        // The receiver starts the service with the update action, spelled exactly as it stands in
        // the code.
        new AccountsChangedReceiver().onReceive(app, new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        Intent cfs = shadowOf(app).getNextStartedService();
        assertEquals("android.intent.action.UPADTE_ACCOUNTS", cfs.getAction());
        assertEquals(CloudStorageService.class.getName(), cfs.getComponent().getClassName());
        // without HomeCloud and AuCloud accounts, auto-upload is told to drop both (one intent,
        // started once per cloud)
        Intent remove = shadowOf(app).getNextStartedService();
        assertEquals("com.teltario.service.cloudstorage.autoupload.AutoUploadService", remove.getComponent().getClassName());
        assertEquals("command_remove_account", remove.getStringExtra("data_key_command"));
        assertNotNull(shadowOf(app).getNextStartedService());

        // Running the service with the intent from the receiver handles the removed Dropbox
        // account, after which no uploads remain queued.
        Robolectric.buildService(CloudStorageService.class, cfs).create().startCommand(0, 1);
        assertEquals(0, queued());
    }

    @Test
    public void screensOpenAsTheCodeStartsThem() {
        // the service asks for GET_ACCOUNTS when it lacks it
        Intent permission = shadowOf(app).getNextStartedActivity();
        while (permission != null && !CloudStoragePermissionActivity.class.getName().equals(permission.getComponent().getClassName())) {
            permission = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(permission);
        ActivityController<CloudStoragePermissionActivity> asking =
                Robolectric.buildActivity(CloudStoragePermissionActivity.class, permission).setup();
        assertEquals(android.Manifest.permission.GET_ACCOUNTS, shadowOf(asking.get()).getLastRequestedPermission().requestedPermissions[0]);
        // A grant result of 0, PERMISSION_GRANTED, makes the permission screen finish.
        asking.get().onRequestPermissionsResult(0, new String[] {android.Manifest.permission.GET_ACCOUNTS}, new int[] {0});
        assertTrue(asking.get().isFinishing());

        // The dialog shows key_message and finishes when OK is pressed.
        Intent results = new Intent(app, AutoTestResultsDialogActivity.class).putExtra("key_message", "all passed");
        Activity dialog = Robolectric.buildActivity(AutoTestResultsDialogActivity.class, results).setup().get();
        assertEquals("all passed", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(dialog.isFinishing());

        // For storage type 3 the picker asks for a document tree; receiving a tree URI with
        // RESULT_OK makes it finish.
        Intent saf = new Intent(app, SAFActivity.class).putExtra("storagetype", 3);
        SAFActivity picker = Robolectric.buildActivity(SAFActivity.class, saf).setup().get();
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, open.getAction());
        shadowOf(picker).receiveResult(open, Activity.RESULT_OK, new Intent().setData(
                android.net.Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")));
        assertTrue(picker.isFinishing());
    }
}

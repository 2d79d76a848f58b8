/*
 * Tests the HomeCloud jobs (cloud type 6) by sending Messages to the Messenger that
 * CloudStorageService returns from onBind. The far end is a HomeCloudDeviceServer serving a
 * temporary folder on a local port. setUp points every address the device is reached by at that
 * port, makes the JDK trust the server's store, and registers the account before it builds the
 * service. Each test sends its requests through call(), which runs the main looper until the
 * awaited reply comes, and then checks both the reply and the files under root. In the transfer
 * test the device list must run before the upload and download.
 */
package com.teltario.service.cloudstorage.homecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The HomeCloud folder screens' jobs (cloud type 6) against a stand-in device, through CloudStorageService. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, whose trust store the stand-in device names
public class HomeCloudServiceTest {
    /**
     * The token is a single "@@"-separated string that is passed unchanged in every StorageObj.
     * The last test sends "not-a-token" instead to show that the format is checked.
     */
    private static final String TOKEN = "https://aae.example@@cus1@@phone01@@devticket@@userticket@@1@@1@@1"
            + "@@sip.example@@stun.example@@turn.example@@secret@@0";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HomeCloudDeviceServer device;
    private String deviceId;
    private File root;
    private Messenger service;
    /**
     * Replies are filled only by the client handler, and drained only by call(). Both run on the
     * test thread because the handler runs only while call() idles the looper.
     */
    private final List<Message> replies = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The handler keeps a copy made with Message.obtain(msg), because the looper may
            // recycle the delivered message once handleMessage returns.
            replies.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("box");
        // each test its own device: the tunnels of earlier tests stay with the process-wide manager
        deviceId = "box" + System.nanoTime();
        device = new HomeCloudDeviceServer(root, deviceId, "Living room", "code-1");
        // The host entry and the tunnel entries for ports 443 and 80 all resolve to this one local
        // address. The offline test removes the 443 entry to make the device unreachable.
        String address = "127.0.0.1:" + device.port();
        System.setProperty("host.device.homecloud.example", address);
        System.setProperty("natapi.device." + deviceId + ".443", address);
        System.setProperty("natapi.device." + deviceId + ".80", address);
        // These properties are set before the service is built, so its TLS connections to the
        // device server use this PKCS12 store.
        System.setProperty("javax.net.ssl.trustStore", device.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The account is named "jdoe", the same user that storage() puts into every request.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("jdoe", "com.teltario.account.asusservice"));
        // create() runs onCreate, and onBind with an empty Intent gives the binder that the test
        // Messenger wraps.
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        service = new Messenger(cfs.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        device.stop();
        // Only the trust store property is cleared here. The tunnel entries are keyed by this
        // test's unique deviceId, and setUp overwrites the host entry for the next test.
        System.clearProperty("javax.net.ssl.trustStore");
    }

    private MsgObj.StorageObj storage(String token) {
        // Cloud type 6 and the same account name, with the device id set so that each request goes
        // to this test's server.
        MsgObj.StorageObj storage = new MsgObj.StorageObj(6, "jdoe", token);
        storage.setDeviceId(deviceId);
        return storage;
    }

    /**
     * Sends the request with the reply Messenger and then runs up to 1000 rounds of idle plus a 10
     * ms sleep, which is about ten seconds. It returns the first reply whose code is reply and
     * whose result is not 2. Every other reply is taken off the list and dropped, and an
     * AssertionError follows if nothing matches.
     */
    private MsgObj call(int what, MsgObj msgObj, int reply) throws Exception {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        msg.setData(data);
        msg.replyTo = client;
        service.send(msg);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            while (!replies.isEmpty()) {
                Message answer = replies.remove(0);
                Bundle answerData = answer.getData();
                // Without this class loader, unparcelling could not find MsgObj.
                answerData.setClassLoader(MsgObj.class.getClassLoader());
                MsgObj answered = answerData.getParcelable("bundle_key_msgobj");
                if (answer.what == reply && answered.getResultCode() != 2) { // 2: transfer progress
                    return answered;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + reply);
    }

    @Test
    public void deviceListNamesTheUsersDevices() throws Exception {
        MsgObj msgObj = new MsgObj(storage(TOKEN));
        msgObj.setArgument("1");
        // Code 21 is answered on 120, with one StorageObj per device carrying the name given to
        // the server's constructor.
        MsgObj answer = call(21, msgObj, 120);
        assertEquals(1, answer.getResultCode());
        assertEquals(1, answer.getStorageObjs().length);
        assertEquals(deviceId, answer.getStorageObjs()[0].getDeviceId());
        assertEquals("Living room", answer.getStorageObjs()[0].getStorageName());
    }

    @Test
    public void folderListAndCreateFolderThroughTheTunnel() throws Exception {
        // Photos gets a child folder, so the root listing must report hasChild for it.
        new File(root, "Photos/2024").mkdirs();
        MsgObj rootList = call(8, AWSMsgObjHelper.createGetRootFolderMsgObj(storage(TOKEN)), 104);
        assertEquals(1, rootList.getResultCode());
        assertTrue(rootList.getEndPage());
        MsgObj.FileObj photos = rootList.getFileObjFiles()[0];
        assertEquals("Photos", photos.getFileName());
        assertTrue(photos.getHasChild());

        // Creating a folder is code 16, answered on 111. Photos' file id is the parent, and a
        // second create with the same name returns errMsg 105.
        MsgObj created = call(16, AWSMsgObjHelper.createCreateFolderMsgObj(storage(TOKEN), photos.getFileId(), "Uploads"), 111);
        assertEquals(1, created.getResultCode());
        assertTrue(new File(root, "Photos/Uploads").isDirectory());
        assertEquals(105, call(16, AWSMsgObjHelper.createCreateFolderMsgObj(storage(TOKEN), photos.getFileId(), "Uploads"), 111).getErrMsg());

        MsgObj children = call(8, AWSMsgObjHelper.createGetChildFolderMsgObj(storage(TOKEN), photos.getFileId()), 104);
        // Photos now holds 2024 and Uploads, and the test expects the first entry to carry Photos'
        // id as its parent.
        assertEquals(2, children.getFileObjFiles().length);
        assertEquals(photos.getFileId(), children.getFileObjFiles()[0].getParentId());
    }

    /**
     * Each call gets a fresh msgId from nanoTime, so every transfer is a separate job. The path is
     * the cloud folder for an upload and the local target folder for a download.
     */
    private MsgObj transfer(MsgObj.FileObj path, MsgObj.FileObj file) {
        MsgObj msgObj = new MsgObj(storage(TOKEN));
        msgObj.setMsgId("msg-" + System.nanoTime());
        msgObj.setAppName("com.example.client");
        msgObj.setFileObjPath(path);
        msgObj.setFileObjFiles(new MsgObj.FileObj[] {file});
        return msgObj;
    }

    @Test
    public void uploadAndDownloadRunThroughTheHomeCloudManager() throws Exception {
        new File(root, "Photos").mkdirs();
        // The upload and download below rely on this sign-in having run first.
        assertEquals(1, call(21, new MsgObj(storage(TOKEN)), 120).getResultCode()); // signs the user in
        MsgObj.FileObj photos = call(8, AWSMsgObjHelper.createGetRootFolderMsgObj(storage(TOKEN)), 104).getFileObjFiles()[0];

        byte[] content = "picture bytes".getBytes("UTF-8");
        File local = tmp.newFolder("local");
        Files.write(new File(local, "a.jpg").toPath(), content);
        // The local source is described by its name, its parent folder path, not-a-directory and
        // its size in bytes.
        MsgObj.FileObj source = new MsgObj.FileObj("a.jpg", local.getPath(), false, content.length, 0, null, false);
        assertEquals(1, call(CloudStorageService.MSG_REQUEST_UPLOAD, transfer(photos, source), 108).getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(root, "Photos/a.jpg").toPath()));

        // a.jpg is the only child of Photos, so it sits at index 0.
        MsgObj.FileObj remote = call(8, AWSMsgObjHelper.createGetChildFolderMsgObj(storage(TOKEN), photos.getFileId()), 104)
                .getFileObjFiles()[0];
        File target = tmp.newFolder("download");
        // The download target is given as a folder (its name and parent), so the file ends up as
        // target/a.jpg.
        MsgObj.FileObj path = new MsgObj.FileObj(target.getName(), target.getParent(), true, 0, 0, null, false);
        assertEquals(1, call(CloudStorageService.MSG_REQUEST_DOWNLOAD, transfer(path, remote), 109).getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(target, "a.jpg").toPath()));
    }

    @Test
    public void badTokenIsAnAuthErrorAndOfflineDeviceIs6990() throws Exception {
        // A malformed token gives errMsg 2 on the device list.
        assertEquals(2, call(21, new MsgObj(storage("not-a-token")), 120).getErrMsg());
        // With the 443 entry gone, the root listing fails with result -1 and errMsg 6990.
        System.clearProperty("natapi.device." + deviceId + ".443");
        MsgObj offline = call(8, AWSMsgObjHelper.createGetRootFolderMsgObj(storage(TOKEN)), 104);
        assertEquals(-1, offline.getResultCode());
        assertEquals(6990, offline.getErrMsg());
    }
}

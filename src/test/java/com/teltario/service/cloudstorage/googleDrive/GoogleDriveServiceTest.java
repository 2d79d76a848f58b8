package com.teltario.service.cloudstorage.googleDrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.stubs.DriveServer;

import org.junit.After;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Google Drive (cloud type 2) through a client Messenger bound to CloudStorageService, against the
 * stand-in Drive server on a local folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveServiceTest {
    private static final String ACCOUNT = "user@gmail.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File drive;
    private DriveServer server;
    private Messenger service;
    /**
     * Filled by the client handler on the main looper; await removes each match, so two replies
     * with the same code are read by two calls.
     */
    private final List<Message> replies = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied because the looper recycles the delivered Message once handleMessage returns.
            replies.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() throws Exception {
        drive = tmp.newFolder("drive");
        // Set before the service is built later in this method.
        System.setProperty("googledrive.root", drive.getPath());
        server = new DriveServer();
        // The host property carries the server's base, which the source URI check later compares
        // against.
        System.setProperty("host.www.googleapis.com", server.base());
        Application app = RuntimeEnvironment.getApplication();
        // Registered as a com.google account, so requests for this account find it on the device
        // while the other accounts in the sign-in test do not.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // the handler is one per process: drop the one an earlier test's application made
        java.lang.reflect.Field instance = GoogleDriveService.class.getDeclaredField("sGoogleDriveService");
        instance.setAccessible(true);
        instance.set(null, null);
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        service = new Messenger(cfs.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next setUp starts its own.
        server.stop();
    }

    private void send(int what, MsgObj msgObj) throws Exception {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        msg.setData(data);
        msg.replyTo = client;
        service.send(msg);
    }

    /**
     * Up to 1500 rounds of idling the main looper and sleeping 10 ms, about fifteen seconds; the
     * code awaited is the reply code itself, not one derived from the request.
     */
    private MsgObj await(int what) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message reply : replies) {
                if (reply.what == what) {
                    // Removing during the for-each is only harmless because the method returns
                    // right after.
                    replies.remove(reply);
                    Bundle data = reply.getData();
                    data.setClassLoader(MsgObj.class.getClassLoader());
                    return data.getParcelable("bundle_key_msgobj");
                }
            }
            Thread.sleep(10);
        }
        // The failure lists the replies still held, showing which codes did arrive.
        throw new AssertionError("no reply " + what + ", got " + replies);
    }

    /**
     * Every request is cloud type 2 with a null token, a msgId made unique by nanoTime, a fixed
     * app name, the argument and the path FileObj.
     */
    private static MsgObj request(String account, String argument, MsgObj.FileObj path, MsgObj.FileObj... files) {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(2, account, null));
        msgObj.setMsgId("msg-" + System.nanoTime());
        msgObj.setAppName("com.example.client");
        msgObj.setArgument(argument);
        msgObj.setFileObjPath(path);
        // With no files given, setFileObjFiles is not called at all.
        if (files.length > 0) msgObj.setFileObjFiles(files);
        return msgObj;
    }

    /**
     * A directory or file under '/' carrying the given id; a null id is used for the drive root
     * when listing, creating and searching.
     */
    private static MsgObj.FileObj item(String id, String name, boolean dir) {
        MsgObj.FileObj file = new MsgObj.FileObj(name, "/", dir, 0, 0, null, false);
        file.setFileId(id);
        return file;
    }

    /** The folder's entries by name, from a folder-list request. */
    private MsgObj.FileObj[] list(String folderId) throws Exception {
        // Request 8 lists the folder given as path; a null id lists the root.
        send(8, request(ACCOUNT, null, item(folderId, "x", true)));
        MsgObj listed = await(104);
        assertEquals(1, listed.getResultCode());
        // The whole listing must come as one successful page.
        assertTrue(listed.getEndPage());
        return listed.getFileObjFiles();
    }

    @Test
    public void browsingRequestsAnswerFromTheDrive() throws Exception {
        new File(drive, "photos").mkdirs();
        Files.write(new File(drive, "photos/notes.txt").toPath(), "hello".getBytes("UTF-8"));
        FileOutputStream png = new FileOutputStream(new File(drive, "photos/p.png"));
        // A 400 by 200 PNG beside a 5-byte text file, so size, MIME type and a scaled thumbnail
        // can all be checked.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();

        MsgObj.FileObj[] root = list(null);
        assertEquals(1, root.length);
        assertEquals("photos", root[0].getFileName());
        assertTrue(root[0].getIsDirectory());
        MsgObj.FileObj[] photos = list(root[0].getFileId());
        // notes.txt is the first entry and p.png is taken as the second, so the listing comes in
        // name order here.
        assertEquals("notes.txt", photos[0].getFileName());
        assertEquals(5.0, photos[0].getFileSize(), 0);
        MsgObj.FileObj image = photos[1];
        // An unknown folder id is answered on 104 with errMsg 201 instead of a listing.
        send(8, request(ACCOUNT, null, item("nothing", "x", true)));
        assertEquals(201, await(104).getErrMsg());

        // Request 10 looks a file up by id; the placeholder name ? shows that the name in the
        // reply comes from the drive.
        send(10, request(ACCOUNT, null, item(image.getFileId(), "?", false)));
        MsgObj info = await(106);
        assertEquals("p.png", info.getFileObjPath().getFileName());
        assertEquals("image/png", info.getFileObjPath().getMimeType());

        // Argument "100" on request 11 gives back a bitmap 100 wide from the 400-wide PNG.
        send(11, request(ACCOUNT, "100", null, image));
        MsgObj thumb = await(107);
        assertEquals(1, thumb.getResultCode());
        assertEquals(100, ((Bitmap) thumb.getFileObjPath().getThumbnail()).getWidth());

        // Searching for NOTES finds notes.txt, so the match ignores case.
        send(20, request(ACCOUNT, "NOTES", item(null, "", true)));
        MsgObj found = await(115);
        assertEquals(1, found.getFileObjFiles().length);
        assertEquals("notes.txt", found.getFileObjFiles()[0].getFileName());

        // Request 26 with argument 102 returns only the PNG, reporting photos as its parent name.
        send(26, request(ACCOUNT, "102", null));
        MsgObj media = await(119);
        assertEquals(1, media.getFileObjFiles().length);
        assertEquals("photos", media.getFileObjFiles()[0].getParentName());

        // Request 28 on notes.txt returns a source URI on the server's base with an expiry still
        // in the future.
        send(28, request(ACCOUNT, null, null, photos[0]));
        MsgObj uri = await(126);
        assertTrue(uri.getFileObjPath().getSourceUri().startsWith(server.base()));
        assertTrue(uri.getFileObjPath().getUrlExpiresIn() > System.currentTimeMillis());
    }

    @Test
    public void changingRequestsChangeTheDrive() throws Exception {
        new File(drive, "a/inner").mkdirs();
        Files.write(new File(drive, "a/inner/x.txt").toPath(), "x".getBytes("UTF-8"));

        MsgObj.FileObj newFolder = new MsgObj.FileObj("b", "/", true, 0, 0, null, false);
        // Request 16 creates folder b at the root; its new id is read from the reply's files.
        send(16, request(ACCOUNT, null, item(null, "", true), newFolder));
        MsgObj created = await(111);
        assertEquals(1, created.getResultCode());
        assertTrue(new File(drive, "b").isDirectory());
        String b = created.getFileObjFiles()[0].getFileId();
        // A folder with an empty name is refused with errMsg 5.
        send(16, request(ACCOUNT, null, item(null, "", true), new MsgObj.FileObj("", "/", true, 0, 0, null, false)));
        assertEquals(5, await(111).getErrMsg());

        // a is the only root entry and inner the only entry in a.
        MsgObj.FileObj a = list(null)[0];
        MsgObj.FileObj inner = list(a.getFileId())[0];
        // a folder is copied with its contents: an update per file, then the end
        send(14, request(ACCOUNT, "0", item(b, "b", true), inner));
        // Argument 0 copies inner into b; result code 2 marks the update for x.txt and 1 the end,
        // both on reply 110, and the source stays in place.
        MsgObj progress = await(110);
        assertEquals(2, progress.getResultCode());
        assertEquals(1, await(110).getResultCode());
        assertArrayEquals("x".getBytes("UTF-8"), Files.readAllBytes(new File(drive, "b/inner/x.txt").toPath()));
        assertTrue(new File(drive, "a/inner/x.txt").isFile());

        // Argument 1 moves a into b; its one update is read and dropped before the final reply is
        // checked.
        send(14, request(ACCOUNT, "1", item(b, "b", true), a));
        await(110);
        assertEquals(1, await(110).getResultCode());
        assertTrue(new File(drive, "b/a/inner/x.txt").isFile());

        // Request 18 renames a, still known by its id after the move, to c.
        send(18, request(ACCOUNT, null, a, new MsgObj.FileObj("c", "/", true, 0, 0, null, false)));
        assertEquals("c", await(113).getFileObjFiles()[0].getFileName());
        assertTrue(new File(drive, "b/c/inner").isDirectory());

        // Request 17 deletes by id, so the moved and renamed folder vanishes from b/c.
        send(17, request(ACCOUNT, null, null, a));
        assertEquals(1, await(112).getResultCode());
        assertFalse(new File(drive, "b/c").exists());

        // an unknown id: not found
        send(17, request(ACCOUNT, null, null, item("nothing", "n", false)));
        // An unknown id is answered on 112 with errMsg 201.
        assertEquals(201, await(112).getErrMsg());
    }

    @Test
    public void accountRequestsAndTheSignInFlow() throws Exception {
        // A 1000-byte file gives the drive some usage to report.
        Files.write(new File(drive, "f.bin").toPath(), new byte[1000]);
        send(19, request(ACCOUNT, null, null));
        MsgObj usage = await(103);
        assertEquals(1, usage.getResultCode());

        // Request 32 is answered on 127 with success.
        send(32, request(ACCOUNT, null, null));
        assertEquals(1, await(127).getResultCode());

        // an account the device does not hold: the sign-in screen is shown; the user leaves it
        send(19, request("stranger@gmail.com", null, null));
        // The screen the service started is built and destroyed without a result; the waiting
        // request then gets result -1 and errMsg 2.
        Robolectric.buildActivity(GoogleDriveAuthentication.class, awaitSignIn()).setup().destroy();
        MsgObj refused = await(103);
        assertEquals(-1, refused.getResultCode());
        assertEquals(2, refused.getErrMsg());

        // two requests wait; the user adds each account in the chooser: each request runs again and succeeds
        send(19, request("new@gmail.com", null, null));
        // Both are sent before either screen is answered, so both wait on sign-in.
        send(19, request("other@gmail.com", null, null));
        // Once pick adds the first account and returns a result, the first request runs again and
        // replies with its account name.
        ActivityController<GoogleDriveAuthentication> first = pick(awaitSignIn(), "new@gmail.com");
        assertEquals("new@gmail.com", await(103).getStorageObj().getStorageName());
        // the second asks while the first screen is finishing: a screen of its own
        Intent second = awaitSignIn();
        first.destroy();
        pick(second, "other@gmail.com").destroy();
        MsgObj other = await(103);
        assertEquals(1, other.getResultCode());
        assertEquals("other@gmail.com", other.getStorageObj().getStorageName());
    }

    /** The sign-in screen shows the chooser, where the user adds the account. */
    private ActivityController<GoogleDriveAuthentication> pick(Intent signIn, String account) {
        // The sign-in intent carries the chooser intent under auth_intent.
        Intent chooser = signIn.getParcelableExtra("auth_intent");
        // Registering the chooser's component lets the screen's start-for-result resolve under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser.getComponent());
        ActivityController<GoogleDriveAuthentication> screen = Robolectric.buildActivity(GoogleDriveAuthentication.class, signIn).setup();
        // On launch the screen must start the chooser for a result.
        Intent started = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(chooser.getComponent(), started.getComponent());
        // The account is added before the result arrives, so it exists when the waiting request
        // runs again.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(account, "com.google"));
        // authAccount is the key AccountManager uses for an account name in such results.
        shadowOf(screen.get()).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
        // An accepted choice finishes the screen; the controller is returned so the caller decides
        // when to destroy it.
        assertTrue(screen.get().isFinishing());
        return screen;
    }

    /** The sign-in screen the service starts. */
    private Intent awaitSignIn() throws Exception {
        // Up to 500 rounds of idling the main looper and taking the next activity the application
        // started, skipping any that is not GoogleDriveAuthentication.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && GoogleDriveAuthentication.class.getName().equals(started.getComponent().getClassName())) {
                assertNotNull(started.getParcelableExtra("auth_intent"));
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no sign-in screen");
    }

    @Test
    public void uploadAndDownloadRunThroughTheTransferManager() throws Exception {
        new File(drive, "up").mkdirs();
        // up is the only root entry, so the first listed id is its folder.
        String up = list(null)[0].getFileId();
        File local = tmp.newFolder("local");
        // more than one chunk of the resumable upload
        byte[] content = new byte[1500000];
        // A fixed seed keeps the 1,500,000 random bytes the same on every run.
        new Random(1).nextBytes(content);
        Files.write(new File(local, "big.bin").toPath(), content);

        // Request 12 uploads local/big.bin, given by name and parent path, into up; the drive copy
        // must match byte for byte.
        send(12, request(ACCOUNT, null, item(up, "up", true), new MsgObj.FileObj("big.bin", local.getPath(), false, 0, 0, null, false)));
        MsgObj uploaded = await(108);
        assertEquals(1, uploaded.getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(drive, "up/big.bin").toPath()));

        MsgObj.FileObj remote = list(up)[0];
        File target = tmp.newFolder("download");
        // The target folder is given by its name and parent path, and the download lands in it
        // under the drive file's name.
        send(13, request(ACCOUNT, null, new MsgObj.FileObj(target.getName(), target.getParent(), true, 0, 0, null, false), remote));
        assertEquals(1, await(109).getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(target, "big.bin").toPath()));
    }
}

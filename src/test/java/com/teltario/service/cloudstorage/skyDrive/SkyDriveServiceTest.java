/*
 * Tests the SkyDrive jobs (cloud type 4) by sending each request as a Message carrying a MsgObj to
 * CloudStorageService's Messenger. Replies are collected on the main looper. The storage backend
 * works on the folder named by the onedrive.root property and reports the quota from
 * onedrive.quota. Tests lay out files under root, send with send(), and wait with await() or
 * awaitFinal(), picking replies by code. They then compare the answer with what is on disk. item()
 * builds the ids the backend expects: "root", or "folder."/"file." followed by the URL-encoded
 * path.
 */
package com.teltario.service.cloudstorage.skyDrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The SkyDrive (OneDrive, cloud type 4) jobs through a client Messenger bound to
 * CloudStorageService, with the Live SDK stand-in working on a local folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyDriveServiceTest {
    private static final String ACCOUNT = "user@example.com";
    /**
     * Built once when the class loads, with an expiry one hour ahead, so it stays valid for the
     * whole run.
     */
    private static final String TOKEN = token("access");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private Messenger service;
    private final List<Message> replies = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });

    /**
     * Builds the JSON token the service reads: the access token, an absolute expiry in
     * milliseconds (now plus 3600000, one hour), and the fixed refresh token "refresh". Passing ""
     * for the access token gives the invalid-token cases.
     */
    private static String token(String access) {
        return "{\"ASUS_SKYDRIVER_TOKEN\":\"" + access + "\",\"ASUS_SKYDRIVER_EXPIRES_IN\":\""
                + (System.currentTimeMillis() + 3600000L) + "\",\"ASUS_SKYDRIVER_REFRESH_TOKEN\":\"refresh\"}";
    }

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("onedrive");
        // The backend reads these properties, and tearDown clears them so they do not leak into
        // later test classes.
        System.setProperty("onedrive.root", root.getPath());
        System.setProperty("onedrive.quota", "1000000");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, "com.teltario.account.skydriver"));
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        service = new Messenger(cfs.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        System.clearProperty("onedrive.root");
        System.clearProperty("onedrive.quota");
    }

    /**
     * Returns without waiting, so several jobs can be in flight and await() picks their replies
     * apart by code.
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
        // Up to 1500 rounds of idle plus a 10 ms sleep, which is about fifteen seconds. Removing
        // inside the for-each does not throw, because the method returns right after the removal.
        // Replies with other codes stay queued for later awaits, such as a second page or further
        // progress replies.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message reply : replies) {
                if (reply.what == what) {
                    replies.remove(reply);
                    Bundle data = reply.getData();
                    data.setClassLoader(MsgObj.class.getClassLoader());
                    return data.getParcelable("bundle_key_msgobj");
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + what);
    }

    /** The final reply of a job that first sends progress replies (result code 2). */
    private MsgObj awaitFinal(int what) throws Exception {
        MsgObj reply;
        do {
            // Progress replies share the job's reply code, and each await() removes one, so this
            // loop consumes them until the final reply.
            reply = await(what);
        } while (reply.getResultCode() == 2);
        return reply;
    }

    private static MsgObj requestAs(String token, String argument, MsgObj.FileObj path, MsgObj.FileObj... files) {
        // The files array is set only when files are given, so requests without files never call
        // setFileObjFiles.
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(4, ACCOUNT, token));
        msgObj.setMsgId("msg-" + System.nanoTime());
        msgObj.setAppName("com.example.client");
        msgObj.setArgument(argument);
        msgObj.setFileObjPath(path);
        if (files.length > 0) msgObj.setFileObjFiles(files);
        return msgObj;
    }

    private static MsgObj request(String argument, MsgObj.FileObj path, MsgObj.FileObj... files) {
        return requestAs(TOKEN, argument, path, files);
    }

    /** A cloud item by its path under the root ("" is the root, id "root"). */
    private static MsgObj.FileObj item(String path, boolean dir) throws Exception {
        // For "/docs/a.txt", slash is 5, the name is "a.txt" and the parent is "/docs". For
        // "/docs", slash is 0, so the parent is "/". For "", slash is -1, the name is "", the
        // parent is "/" and the id is "root". The id of "/docs" as a folder is "folder.%2Fdocs".
        int slash = path.lastIndexOf('/');
        MsgObj.FileObj f = new MsgObj.FileObj(path.substring(slash + 1), slash <= 0 ? "/" : path.substring(0, slash),
                dir, 0, 0, null, false);
        f.setFileId(path.isEmpty() ? "root" : (dir ? "folder." : "file.") + URLEncoder.encode(path, "UTF-8"));
        return f;
    }

    /**
     * Only the name counts here. It is the new folder's name for create and the new name for
     * rename.
     */
    private static MsgObj.FileObj named(String name) {
        return new MsgObj.FileObj(name, "", true, 0, 0, null, false);
    }

    private File write(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private void png(String path, int w, int h) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        // Writes a real PNG of w by h pixels, so the thumbnail job has an image it can decode.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void folderListAndFileInfoDescribeTheCloudItems() throws Exception {
        write("docs/a.txt", "hello");
        new File(root, "music").mkdirs();

        // Folder list is code 8, answered on 104, sent for the "root" alias.
        send(8, request(null, item("", true)));
        MsgObj list = await(104);
        assertEquals(1, list.getResultCode());
        assertTrue(list.getEndPage());
        MsgObj.FileObj[] files = list.getFileObjFiles();
        // The root holds only docs and music, and the test expects docs first.
        assertEquals(2, files.length);
        assertEquals("docs", files[0].getFileName());
        assertTrue(files[0].getIsDirectory());
        assertEquals(item("/docs", true).getFileId(), files[0].getFileId());
        // the root alias is replaced by the root's real id
        assertEquals(files[0].getParentId(), list.getFileObjPath().getFileId());

        // File info is code 10, answered on 106. "hello" is 5 bytes, and the modified times are
        // compared in whole seconds.
        send(10, request(null, item("/docs/a.txt", false)));
        MsgObj info = await(106);
        assertEquals(1, info.getResultCode());
        assertEquals("a.txt", info.getFileObjPath().getFileName());
        assertEquals(5.0, info.getFileObjPath().getFileSize(), 0);
        assertEquals("docs", info.getFileObjPath().getParentName());
        assertEquals(new File(root, "docs/a.txt").lastModified() / 1000, info.getFileObjPath().getLastModified() / 1000);

        // An item that is not there gives result -1 and errMsg 201.
        send(10, request(null, item("/docs/gone.txt", false)));
        MsgObj missing = await(106);
        assertEquals(-1, missing.getResultCode());
        assertEquals(201, missing.getErrMsg());
    }

    @Test
    public void thumbnailIsTheSizeTheArgumentNames() throws Exception {
        png("pics/p.png", 400, 200);
        // Thumbnail is code 11, answered on 107. The argument names 176x176, and on a 400x200
        // image only the width is checked, which comes out as 176.
        send(11, request("ALBUM_176x176", item("/pics/p.png", false)));
        MsgObj thumb = await(107);
        assertEquals(1, thumb.getResultCode());
        assertEquals(176, ((Bitmap) thumb.getFileObjPath().getThumbnail()).getWidth());
    }

    @Test
    public void copyAndMoveBetweenCloudFolders() throws Exception {
        write("src/sub/a.txt", "aaa");
        write("src/b.txt", "bb");
        new File(root, "dst").mkdirs();

        // copy: folders are made anew, files copied
        send(14, request("0", item("/dst", true), item("/src", true)));
        // Code 14 (argument "0" copies, "1" moves) sends progress replies on 110 before the final
        // one, so awaitFinal is needed. The copied source must still be in place afterwards.
        MsgObj copied = awaitFinal(110);
        assertEquals(1, copied.getResultCode());
        assertEquals("aaa", new String(Files.readAllBytes(new File(root, "dst/src/sub/a.txt").toPath()), "UTF-8"));
        assertTrue(new File(root, "dst/src/b.txt").isFile());
        assertTrue(new File(root, "src/b.txt").isFile());

        // Moving b.txt to the root removes it from src.
        send(14, request("1", item("", true), item("/src/b.txt", false)));
        assertEquals(1, awaitFinal(110).getResultCode());
        assertTrue(new File(root, "b.txt").isFile());
        assertFalse(new File(root, "src/b.txt").exists());

        // a name that is taken fails the move
        send(14, request("1", item("/dst/src", true), item("/b.txt", false)));
        MsgObj taken = awaitFinal(110);
        assertEquals(-1, taken.getResultCode());
        assertEquals(105, taken.getErrMsg());
    }

    @Test
    public void createRenameAndDeleteChangeTheCloudFolder() throws Exception {
        write("docs/a.txt", "hello");

        // Create is code 16, answered on 111, with the folder given as the parent path and the
        // name in files. The new folder reports "root" as its parent id.
        send(16, request(null, item("", true), named("new")));
        MsgObj created = await(111);
        assertEquals(1, created.getResultCode());
        assertEquals("root", created.getFileObjFiles()[0].getParentId());
        assertTrue(new File(root, "new").isDirectory());

        // Rename is code 18, answered on 113, with the item as the path and the new name in files.
        // The item stays in docs.
        send(18, request(null, item("/docs/a.txt", false), named("b.txt")));
        MsgObj renamed = await(113);
        assertEquals(1, renamed.getResultCode());
        assertEquals("b.txt", renamed.getFileObjPath().getFileName());
        assertEquals("docs", renamed.getFileObjPath().getParentName());
        assertTrue(new File(root, "docs/b.txt").isFile());

        // Delete is code 17, answered on 112. It takes several items and no path, and it removes
        // docs even though docs is not empty.
        send(17, request(null, null, item("/docs", true), item("/new", true)));
        assertEquals(1, await(112).getResultCode());
        assertFalse(new File(root, "docs").exists());
        assertFalse(new File(root, "new").exists());
    }

    @Test
    public void quotaAndTokenCheck() throws Exception {
        write("a.txt", "0123456789");
        // Quota is code 19, answered on 103. mQuota comes from onedrive.quota, and mQuotaUsed is
        // 10, the byte count of the one file.
        send(19, request(null, null));
        MsgObj quota = await(103);
        assertEquals(1, quota.getResultCode());
        assertEquals(1000000L, quota.getStorageObj().toJsonObject().getLong("mQuota"));
        assertEquals(10L, quota.getStorageObj().toJsonObject().getLong("mQuotaUsed"));

        // Token check is code 32, answered on 127. The result is 1 whether the token is valid or
        // not, and validity is reported in mIsTokenInvalidate: 0 here, and 1 for an empty access
        // token.
        send(32, request(null, null));
        MsgObj valid = await(127);
        assertEquals(1, valid.getResultCode());
        assertEquals(0, valid.getStorageObj().toJsonObject().getInt("mIsTokenInvalidate"));
        send(32, requestAs(token(""), null, null));
        MsgObj invalid = await(127);
        assertEquals(1, invalid.getResultCode());
        assertEquals(1, invalid.getStorageObj().toJsonObject().getInt("mIsTokenInvalidate"));
    }

    @Test
    public void searchAndAllMediaFindTheFilesByName() throws Exception {
        write("docs/report.txt", "r");
        write("docs/other.txt", "o");
        png("pics/p.png", 40, 20);
        png("p2.jpg", 40, 20);

        // Search is code 20, answered on 115, and matches by the name given in the argument.
        send(20, request("report", null));
        MsgObj found = await(115);
        assertEquals(1, found.getResultCode());
        assertEquals(1, found.getFileObjFiles().length);
        assertEquals("report.txt", found.getFileObjFiles()[0].getFileName());

        // images: one search per extension, the pages without hits are not sent but the last
        send(26, request("102", null));
        List<String> names = new ArrayList<String>();
        MsgObj page;
        do {
            page = await(119);
            assertEquals(1, page.getResultCode());
            for (MsgObj.FileObj f : page.getFileObjFiles() == null ? new MsgObj.FileObj[0] : page.getFileObjFiles()) {
                names.add(f.getFileName() + " in " + f.getParentName());
            }
        } while (!page.getEndPage());
        // Passing names.toString() as the message shows every hit when the check fails. p2.jpg at
        // the root reports "SkyDrive" as its parent name.
        assertEquals(names.toString(), 2, names.size());
        assertTrue(names.toString(), names.contains("p.png in pics"));
        assertTrue(names.toString(), names.contains("p2.jpg in SkyDrive"));
    }

    @Test
    public void fileUriIsTheSourceOfTheFile() throws Exception {
        File f = write("docs/a.txt", "hello");
        // File URI is code 28, answered on 126. sourceUri must be the local file's file: URI, and
        // urlExpiresIn must be a time in the future.
        send(28, request(null, null, item("/docs/a.txt", false)));
        MsgObj uri = await(126);
        assertEquals(1, uri.getResultCode());
        assertEquals(f.toURI().toString(), uri.getFileObjPath().getSourceUri());
        assertTrue(uri.getFileObjPath().getUrlExpiresIn() > System.currentTimeMillis());
    }

    @Test
    public void uploadAndDownloadRunThroughTheSkyDriveManager() throws Exception {
        File local = tmp.newFolder("local");
        byte[] content = "some file content".getBytes("UTF-8");
        Files.write(new File(local, "b.txt").toPath(), content);
        new File(root, "up").mkdirs();

        MsgObj.FileObj source = new MsgObj.FileObj("b.txt", local.getPath(), false, content.length, 0, null, false);
        // Upload is code 12, answered on 108, into /up. The source FileObj names its local folder
        // as the parent.
        send(12, request(null, item("/up", true), source));
        MsgObj uploaded = await(108);
        assertEquals(1, uploaded.getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(root, "up/b.txt").toPath()));

        File target = tmp.newFolder("download");
        MsgObj.FileObj remote = item("/up/b.txt", false);
        // Download is code 13, answered on 109. The target is given as a folder, so the file lands
        // at target/b.txt.
        send(13, request(null, new MsgObj.FileObj(target.getName(), target.getParent(), true, 0, 0, null, false), remote));
        MsgObj downloaded = await(109);
        assertEquals(1, downloaded.getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(target, "b.txt").toPath()));
    }

    @Test
    public void uploadWithoutAccessTokenFailsWithTheAuthError() throws Exception {
        File local = tmp.newFolder("local");
        Files.write(new File(local, "b.txt").toPath(), "x".getBytes("UTF-8"));
        MsgObj.FileObj source = new MsgObj.FileObj("b.txt", local.getPath(), false, 1, 0, null, false);
        // With an empty access token the upload fails with result -1 and errMsg 2.
        send(12, requestAs(token(""), null, item("", true), source));
        MsgObj failed = await(108);
        assertEquals(-1, failed.getResultCode());
        assertEquals(2, failed.getErrMsg());
    }
}

/*
 * Tests the Yandex Disk jobs (cloud type 9) through a Messenger bound to CloudStorageService. The
 * disk is a temporary folder named by the yandexdisk.root property, with the quota taken from
 * yandexdisk.quota. Each test writes files into disk, sends a request with send(), and waits for
 * the reply code with await(), which skips progress replies. It then checks the reply and the
 * resulting files. Folder ids are plain disk paths such as "/up", as the upload and download test
 * shows.
 */
package com.teltario.service.cloudstorage.yandex;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The Yandex Disk jobs (cloud type 9) on a local folder, through a client bound to CloudStorageService. */
@RunWith(RobolectricTestRunner.class)
public class YandexDiskServiceTest {
    /**
     * The account registered in setUp under the ydcloud account type, with the same name that
     * request() uses.
     */
    private static final String ACCOUNT = "user@yandex.example";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File disk;
    private Messenger service;
    private final List<Message> replies = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() throws Exception {
        disk = tmp.newFolder("yandexdisk");
        // The backend reads these before any job runs, so they are set before the service is
        // built.
        System.setProperty("yandexdisk.root", disk.getPath());
        System.setProperty("yandexdisk.quota", "1000000");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, "com.teltario.account.ydcloud"));
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        service = new Messenger(cfs.onBind(new Intent()));
    }

    private void send(int what, MsgObj msgObj) throws Exception {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        msg.setData(data);
        msg.replyTo = client;
        service.send(msg);
    }

    /** Runs the main looper until a reply with this code comes; copy progress replies (result 2) are skipped. */
    private MsgObj await(int what) throws Exception {
        // Unlike the SkyDrive helper, this one drains the whole queue and drops every reply that
        // does not match. A reply for another code that arrives meanwhile is lost, so only one job
        // should be awaited at a time. The wait is 1000 rounds of 10 ms.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            while (!replies.isEmpty()) {
                Message reply = replies.remove(0);
                Bundle data = reply.getData();
                data.setClassLoader(MsgObj.class.getClassLoader());
                MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
                if (reply.what == what && msgObj.getResultCode() != 2) {
                    return msgObj;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + what);
    }

    private static MsgObj request(MsgObj.FileObj path, MsgObj.FileObj... files) {
        // Every request uses the same fixed JSON token and a fresh msgId from nanoTime.
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(9, ACCOUNT, "{\"token\":\"t0k3n\"}"));
        msgObj.setMsgId("msg-" + System.nanoTime());
        msgObj.setAppName("com.example.client");
        msgObj.setFileObjPath(path);
        if (files.length > 0) msgObj.setFileObjFiles(files);
        return msgObj;
    }

    private static MsgObj.FileObj file(String parent, String name, boolean dir) {
        // The helper takes the parent first, the reverse of the FileObj constructor's order.
        return new MsgObj.FileObj(name, parent, dir, 0, 0, null, false);
    }

    private File write(String path, String text) throws Exception {
        File f = new File(disk, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void folderListComesInPagesOf200() throws Exception {
        // Writes f000 to f200, which is 201 files. Pages hold 200 entries, so page 1 has 200 with
        // endPage false and page 2 has only f200.txt with endPage true.
        for (int i = 0; i < 201; i++) {
            write(String.format("many/f%03d.txt", i), "x");
        }
        send(8, request(file("/", "many", true)));
        MsgObj first = await(104);
        assertEquals(1, first.getResultCode());
        assertEquals(1, first.getPageNum());
        assertFalse(first.getEndPage());
        assertEquals(200, first.getFileObjFiles().length);
        // The second page is a separate 104 reply, and this await takes it. Its entry reports the
        // parent path with a trailing slash.
        MsgObj second = await(104);
        assertEquals(2, second.getPageNum());
        assertTrue(second.getEndPage());
        assertEquals("f200.txt", second.getFileObjFiles()[0].getFileName());
        assertEquals("/many/", second.getFileObjFiles()[0].getFileParentPath());
    }

    @Test
    public void fileInfoAndThumbnail() throws Exception {
        write("docs/a.txt", "hello");
        send(10, request(file("/docs", "a.txt", false)));
        MsgObj info = await(106);
        assertEquals(1, info.getResultCode());
        assertEquals(5.0, info.getFileObjPath().getFileSize(), 0);

        FileOutputStream png = new FileOutputStream(new File(disk, "docs/p.png"));
        // A 200x100 PNG with the argument "50x50" must yield a thumbnail 50 pixels wide.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        MsgObj thumbRequest = request(file("/docs", "p.png", false));
        thumbRequest.setArgument("50x50");
        send(11, thumbRequest);
        MsgObj thumb = await(107);
        assertEquals(1, thumb.getResultCode());
        assertEquals(50, ((Bitmap) thumb.getFileObjPath().getThumbnail()).getWidth());

        // a path that is not on the disk answers "not found"
        send(10, request(file("/docs", "gone.txt", false)));
        MsgObj missing = await(106);
        assertEquals(-1, missing.getResultCode());
        assertEquals(201, missing.getErrMsg());
    }

    @Test
    public void foldersAndFilesAreCreatedCopiedMovedRenamedAndDeleted() throws Exception {
        write("a.txt", "hello");
        // The new folder goes in files with a null path. Creating the same name again gives errMsg
        // 105.
        send(16, request(null, file("/", "dst", true)));
        assertEquals(1, await(111).getResultCode());
        assertTrue(new File(disk, "dst").isDirectory());
        send(16, request(null, file("/", "dst", true)));
        assertEquals(105, await(111).getErrMsg());

        // Argument "0" copies a.txt into dst and leaves the source in place. Argument "1" then
        // moves dst/a.txt into old.
        MsgObj copy = request(file("/", "dst", true), file("/", "a.txt", false));
        copy.setArgument("0");
        send(14, copy);
        assertEquals(1, await(110).getResultCode());
        assertTrue(new File(disk, "a.txt").isFile());
        new File(disk, "old").mkdirs();
        MsgObj move = request(file("/", "old", true), file("/dst", "a.txt", false));
        move.setArgument("1");
        send(14, move);
        assertEquals(1, await(110).getResultCode());
        assertFalse(new File(disk, "dst/a.txt").exists());

        // Rename takes the existing file as the path and the new name in files. Here both give
        // "/old/" with a trailing slash as the parent.
        send(18, request(file("/old/", "a.txt", false), file("/old/", "c.txt", false)));
        assertEquals(1, await(113).getResultCode());
        assertEquals("hello", new String(Files.readAllBytes(new File(disk, "old/c.txt").toPath()), "UTF-8"));

        // Deleting dst removes it even though it is not empty, since it still exists only if the
        // move had failed.
        send(17, request(null, file("/", "dst", true)));
        assertEquals(1, await(112).getResultCode());
        assertFalse(new File(disk, "dst").exists());
    }

    @Test
    public void quotaIsAnsweredAndSearchMediaAndUriAreUnsupported() throws Exception {
        write("q.bin", "0123456789");
        send(19, request(null));
        MsgObj quota = await(103);
        assertEquals(1, quota.getResultCode());
        // mQuota comes from yandexdisk.quota, and mQuotaUsed is 10, the size of q.bin.
        assertEquals(1000000, quota.getStorageObj().toJsonObject().getLong("mQuota"));
        assertEquals(10, quota.getStorageObj().toJsonObject().getLong("mQuotaUsed"));

        // Pairs of request code and reply code for search, all-media and file URI. Each must
        // answer result -1 with errMsg 1.
        int[][] unsupported = {{20, 115}, {26, 119}, {28, 126}};
        for (int[] codes : unsupported) {
            send(codes[0], request(null, file("/", "q.bin", false)));
            MsgObj answer = await(codes[1]);
            assertEquals(-1, answer.getResultCode());
            assertEquals(1, answer.getErrMsg());
        }
    }

    @Test
    public void uploadAndDownloadRunThroughTheYandexManager() throws Exception {
        File local = tmp.newFolder("local");
        byte[] content = "some file content".getBytes("UTF-8");
        Files.write(new File(local, "b.txt").toPath(), content);
        new File(disk, "up").mkdirs();
        MsgObj.FileObj up = file("/", "up", true);
        up.setFileId("/up"); // the id a folder listing gives
        send(CloudStorageService.MSG_REQUEST_UPLOAD, request(up, file(local.getPath(), "b.txt", false)));
        assertEquals(1, await(108).getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(disk, "up/b.txt").toPath()));

        File target = tmp.newFolder("download");
        // A cloud file's id is its path on the disk.
        MsgObj.FileObj remote = new MsgObj.FileObj("b.txt", "/up", false, content.length, 0, null, false);
        remote.setFileId("/up/b.txt");
        send(CloudStorageService.MSG_REQUEST_DOWNLOAD, request(file(target.getParent(), target.getName(), true), remote));
        assertEquals(1, await(109).getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(target, "b.txt").toPath()));

        // a cloud folder is expanded through its listing and comes down whole
        File folderTarget = tmp.newFolder("folder");
        MsgObj.FileObj folder = file("/", "up", true);
        folder.setFileId("/up");
        send(CloudStorageService.MSG_REQUEST_DOWNLOAD, request(file(folderTarget.getParent(), folderTarget.getName(), true), folder));
        assertEquals(1, await(109).getResultCode());
        // The folder comes down under its own name, as folder/up/b.txt.
        assertArrayEquals(content, Files.readAllBytes(new File(folderTarget, "up/b.txt").toPath()));
    }
}

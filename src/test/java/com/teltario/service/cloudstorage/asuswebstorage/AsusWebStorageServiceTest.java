/*
 * Drives the cloud-type-5 jobs of CloudStorageService end to end against a WebStorageServer that
 * serves a temporary folder. Each test writes files under root, sends a Message carrying a MsgObj
 * to the Messenger wrapping the service's binder, and then pumps the main looper until the reply
 * with the expected code arrives. setUp must run before anything else, so that the server, the
 * registered account and the bound service all exist. send and await are used in pairs, and they
 * share the replies list, which the client handler fills and await drains front first. Request
 * helpers attach TOKEN, whose hosts match the ones the server is given. Entry helpers attach the
 * server's ids so that the service can address existing files.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.ContentUri;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.stubs.WebStorageServer;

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
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The web-storage jobs (cloud type 5) against the stand-in server, through a client bound to CloudStorageService. */
@RunWith(RobolectricTestRunner.class)
public class AsusWebStorageServiceTest {
    /**
     * Every StorageObj built by tokenRequest names this account, and it is the same account that
     * setUp registers with the AccountManager.
     */
    private static final String ACCOUNT = "user@webstorage.example";
    /**
     * The token value and the four hosts must agree with the WebStorageServer constructor and the
     * pointAt call in setUp. quotaSearchMediaAndTokenCheck swaps the token value to get one the
     * server refuses.
     */
    private static final String TOKEN = "{\"token\":\"t0k3n\",\"webRelay\":\"web.storage.test\",\"infoRelay\":\"info.storage.test\","
            + "\"serviceGateway\":\"gate.storage.test\",\"awssearchserver\":\"search.storage.test\"}";

    /**
     * Each test gets a fresh folder, so files written by one test never show up in another test's
     * listings or searches.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WebStorageServer server;
    private File root;
    private Messenger service;
    /**
     * The client handler appends replies here on the main looper, and await removes them front
     * first, so they are read in arrival order.
     */
    private final List<Message> replies = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The reply is copied because the looper recycles the delivered Message once
            // handleMessage returns.
            replies.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("webstorage");
        // The server serves the contents of root and accepts "t0k3n", the token value inside
        // TOKEN.
        server = new WebStorageServer(root, "t0k3n");
        // These are the same four hosts that TOKEN lists as webRelay, infoRelay, serviceGateway
        // and awssearchserver.
        server.pointAt("web.storage.test", "info.storage.test", "gate.storage.test", "search.storage.test");
        // This registers ACCOUNT under the account type, so the account named in every request
        // exists on the device.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, "com.teltario.account.asusservice"));
        // The service is only created, not started. Its onBind binder is wrapped in a Messenger so
        // that send reaches the service directly.
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        service = new Messenger(cfs.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Because this runs in @After, the server is stopped after every test, including one that
        // fails.
        server.stop();
    }

    /**
     * The MsgObj is put under "bundle_key_msgobj", the same key that await reads back. replyTo is
     * set to client so that every answer lands in replies.
     */
    private void send(int what, MsgObj msgObj) throws Exception {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        msg.setData(data);
        msg.replyTo = client;
        service.send(msg);
    }

    /** Runs the main looper until a reply with this code comes; progress replies (result 2) are skipped. */
    private MsgObj await(int what) throws Exception {
        // With a 10 ms sleep per round, this waits roughly 30 seconds plus idle time before the
        // AssertionError.
        for (int i = 0; i < 3000; i++) {
            // Idling the main looper is the only way queued replies reach the client handler, so
            // nothing arrives in replies until this runs.
            shadowOf(Looper.getMainLooper()).idle();
            while (!replies.isEmpty()) {
                Message reply = replies.remove(0);
                Bundle data = reply.getData();
                // The class loader has to be set before getParcelable, or the Bundle cannot
                // rebuild the MsgObj it carries.
                data.setClassLoader(MsgObj.class.getClassLoader());
                MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
                // A reply with another code is removed and dropped rather than kept. Tests must
                // therefore await codes in the order the service sends them, as the two-page
                // listing does.
                if (reply.what == what && msgObj.getResultCode() != 2) {
                    return msgObj;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + what);
    }

    /**
     * This builds a cloud-type-5 request for ACCOUNT with the given token. The nanoTime suffix
     * gives each request its own msgId, and files is set only when at least one is passed.
     */
    private static MsgObj tokenRequest(String token, MsgObj.FileObj path, MsgObj.FileObj... files) {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(5, ACCOUNT, token));
        msgObj.setMsgId("msg-" + System.nanoTime());
        msgObj.setAppName("com.example.client");
        msgObj.setFileObjPath(path);
        if (files.length > 0) msgObj.setFileObjFiles(files);
        return msgObj;
    }

    private static MsgObj request(MsgObj.FileObj path, MsgObj.FileObj... files) {
        return tokenRequest(TOKEN, path, files);
    }

    /** A cloud entry as a listing gives it: name, parent path, the server's id and its parent's. */
    private MsgObj.FileObj entry(String path, boolean dir) {
        File f = new File(root, path);
        // The parent path is derived from the relative path: "docs/a.txt" gives "/docs", "a.txt"
        // gives "/", and the top folder "" has no slash and also gives "/".
        String parent = path.contains("/") ? "/" + path.substring(0, path.lastIndexOf('/')) : "/";
        MsgObj.FileObj fileObj = new MsgObj.FileObj(f.getName(), parent, dir, 0, 0, null, false);
        // The id is taken from the server for the file as it stands now, so an entry must be built
        // before its file is deleted.
        fileObj.setFileId(String.valueOf(server.id(f)));
        // The top folder, path "", is the only entry left without a parent id.
        if (!path.isEmpty()) fileObj.setParentId(String.valueOf(server.id(f.getParentFile())));
        return fileObj;
    }

    private File write(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private File png(String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        // The picture is 200 by 100, wider than tall, which is why the "50x50" thumbnail request
        // comes back 50 wide.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    @Test
    public void folderListStartsAtTheSyncFolderAndComesInPagesOf200() throws Exception {
        // Files f000 to f200 make 201 entries, one more than a page of 200, so the second page
        // holds only f200.txt.
        for (int i = 0; i < 201; i++) {
            write(String.format("many/f%03d.txt", i), "x");
        }
        // Listing the empty top entry yields the sync folder's children, and here "many" is the
        // only one.
        send(8, request(new MsgObj.FileObj("", "/", true, 0, 0, null, false)));
        MsgObj top = await(104);
        assertEquals(1, top.getResultCode());
        assertEquals("many", top.getFileObjFiles()[0].getFileName());
        assertTrue(top.getFileObjFiles()[0].getIsDirectory());

        // Listing "many" produces two 104 replies, and they are awaited in order: 200 entries,
        // then the last page.
        send(8, request(top.getFileObjFiles()[0]));
        MsgObj first = await(104);
        assertEquals(200, first.getFileObjFiles().length);
        assertFalse(first.getEndPage());
        MsgObj second = await(104);
        assertTrue(second.getEndPage());
        assertEquals("f200.txt", second.getFileObjFiles()[0].getFileName());
        // The size of 1 is the single byte of "x".
        assertEquals(1.0, second.getFileObjFiles()[0].getFileSize(), 0);
    }

    @Test
    public void fileInfoThumbnailAndUri() throws Exception {
        write("docs/a.txt", "hello");
        send(10, request(entry("docs/a.txt", false)));
        MsgObj info = await(106);
        assertEquals(1, info.getResultCode());
        // The size of 5 is the byte length of "hello".
        assertEquals(5.0, info.getFileObjPath().getFileSize(), 0);

        png("docs/p.png");
        MsgObj thumbRequest = request(entry("docs/p.png", false));
        thumbRequest.setArgument("50x50");
        send(11, thumbRequest);
        MsgObj thumb = await(107);
        assertEquals(1, thumb.getResultCode());
        assertEquals(50, ((Bitmap) thumb.getFileObjPath().getThumbnail()).getWidth());

        // The path is null and the file goes in the files array. The returned source URI is opened
        // directly and must serve the stored bytes.
        send(28, request(null, entry("docs/a.txt", false)));
        MsgObj uri = await(126);
        assertEquals(1, uri.getResultCode());
        InputStream in = new URL(uri.getFileObjPath().getSourceUri()).openStream();
        assertEquals("hello", new String(readAll(in), "UTF-8"));

        // an entry that is gone answers "not found"
        MsgObj.FileObj gone = entry("docs/a.txt", false);
        // gone was built before this delete, so it still carries the server's id for a file that
        // no longer exists.
        new File(root, "docs/a.txt").delete();
        send(10, request(gone));
        MsgObj missing = await(106);
        assertEquals(-1, missing.getResultCode());
        assertEquals(104, missing.getErrMsg());
    }

    @Test
    public void foldersAndFilesAreCreatedCopiedMovedRenamedAndDeleted() throws Exception {
        write("a.txt", "hello");
        new File(root, "old").mkdirs();
        // The root entry is the parent for creating "dst". Sending the same create a second time
        // answers with errMsg 105.
        MsgObj.FileObj top = entry("", true);
        send(16, request(top, new MsgObj.FileObj("dst", "/", true, 0, 0, null, false)));
        assertEquals(1, await(111).getResultCode());
        assertTrue(new File(root, "dst").isDirectory());
        send(16, request(top, new MsgObj.FileObj("dst", "/", true, 0, 0, null, false)));
        assertEquals(105, await(111).getErrMsg());

        MsgObj copy = request(entry("dst", true), entry("a.txt", false));
        // With argument "0" the source survives, as the next asserts check. The move below uses
        // "1", and there the source disappears.
        copy.setArgument("0");
        send(14, copy);
        assertEquals(1, await(110).getResultCode());
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "dst/a.txt").toPath()), "UTF-8"));
        assertTrue(new File(root, "a.txt").isFile());
        // a folder is copied with what it holds: its folders are made anew, its files copied
        write("old/sub/s.txt", "inner");
        // This copies the folder "old", whose sub/s.txt was just written, into dst, so the file
        // must appear at dst/old/sub/s.txt.
        MsgObj folderCopy = request(entry("dst", true), entry("old", true));
        folderCopy.setArgument("0");
        send(14, folderCopy);
        assertEquals(1, await(110).getResultCode());
        assertEquals("inner", new String(Files.readAllBytes(new File(root, "dst/old/sub/s.txt").toPath()), "UTF-8"));

        // The target is "old" and the file is dst/a.txt, so after the move the file exists only as
        // old/a.txt.
        MsgObj move = request(entry("old", true), entry("dst/a.txt", false));
        move.setArgument("1");
        send(14, move);
        assertEquals(1, await(110).getResultCode());
        assertFalse(new File(root, "dst/a.txt").exists());
        assertTrue(new File(root, "old/a.txt").isFile());

        MsgObj.FileObj renamed = entry("old/a.txt", false);
        // The second FileObj carries the new name, c.txt, under the same /old parent.
        send(18, request(renamed, new MsgObj.FileObj("c.txt", "/old", false, 0, 0, null, false)));
        assertEquals(1, await(113).getResultCode());
        assertTrue(new File(root, "old/c.txt").isFile());

        // The delete passes a null path with the folder in files, and the whole dst tree must be
        // gone afterwards.
        send(17, request(null, entry("dst", true)));
        assertEquals(1, await(112).getResultCode());
        assertFalse(new File(root, "dst").exists());
    }

    @Test
    public void quotaSearchMediaAndTokenCheck() throws Exception {
        // 100 MB is reported back in bytes: 100 × 1024 × 1024 = 104857600 for mQuota.
        server.quotaMb = 100;
        write("music/song.mp3", "la");
        png("pics/p.png");
        send(19, request((MsgObj.FileObj) null));
        MsgObj quota = await(103);
        assertEquals(1, quota.getResultCode());
        assertEquals(100L * 1024 * 1024, quota.getStorageObj().toJsonObject().getLong("mQuota"));

        MsgObj search = request(entry("", true));
        // The search starts from the root entry with keyword "song". It finds only music/song.mp3,
        // and the parent is reported by name as "music".
        search.setArgument("{\"keyword\":\"song\",\"kind\":2}");
        send(20, search);
        MsgObj found = await(115);
        assertEquals(1, found.getResultCode());
        assertEquals(1, found.getFileObjFiles().length);
        assertEquals("song.mp3", found.getFileObjFiles()[0].getFileName());
        assertEquals("music", found.getFileObjFiles()[0].getParentName());

        MsgObj media = request((MsgObj.FileObj) null);
        // The empty keyword combined with the extension list matches pics/p.png through "png", and
        // each hit carries a thumbnail URI.
        media.setArgument("{\"keyword\":\"\",\"kind\":2,\"ext\":\"jpg gif png jpeg bmp\"}");
        send(26, media);
        MsgObj images = await(119);
        assertEquals(1, images.getResultCode());
        assertEquals("p.png", images.getFileObjFiles()[0].getFileName());
        assertNotNull(images.getFileObjFiles()[0].getThumbnailUri());
        // the data provider mirrors them (its search asks for any name, "%")
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Clearing the provider first means any row in the cursor can only come from the 10001
        // request that follows.
        DataProviderHelper.clearAllData(cr);
        send(10001, request((MsgObj.FileObj) null));
        assertEquals(1, await(20001).getResultCode());
        Cursor mirrored = cr.query(ContentUri.FILES_IMAGE, null, null, null, null);
        assertTrue(mirrored.moveToNext());
        assertEquals("p.png", mirrored.getString(mirrored.getColumnIndexOrThrow("name")));

        send(32, request((MsgObj.FileObj) null));
        assertEquals(1, await(127).getResultCode());
        // Replacing "t0k3n" inside TOKEN gives a token the server does not accept, and the check
        // answers with errMsg 2.
        send(32, tokenRequest(TOKEN.replace("t0k3n", "stale"), null));
        MsgObj invalid = await(127);
        assertEquals(2, invalid.getErrMsg());
    }

    @Test
    public void uploadAndDownloadRunThroughTheWebStorageManager() throws Exception {
        File local = tmp.newFolder("local");
        byte[] content = "some file content".getBytes("UTF-8");
        Files.write(new File(local, "b.txt").toPath(), content);
        new File(root, "up").mkdirs();
        // The local FileObj names the local folder as its parent path and the byte count of
        // content as its size.
        send(CloudStorageService.MSG_REQUEST_UPLOAD, request(entry("up", true),
                new MsgObj.FileObj("b.txt", local.getPath(), false, content.length, 0, null, false)));
        assertEquals(1, await(108).getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(root, "up/b.txt").toPath()));

        // a name in use: the upload goes in under the name with the time appended, the first stays
        Files.write(new File(local, "b.txt").toPath(), "second".getBytes("UTF-8"));
        // The size of 6 is the byte length of "second".
        send(CloudStorageService.MSG_REQUEST_UPLOAD, request(entry("up", true),
                new MsgObj.FileObj("b.txt", local.getPath(), false, 6, 0, null, false)));
        assertEquals(1, await(108).getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(root, "up/b.txt").toPath()));
        // The folder holds two names: the untouched b.txt and the renamed second upload.
        assertEquals(2, new File(root, "up").list().length);

        File target = tmp.newFolder("download");
        MsgObj.FileObj remote = entry("up/b.txt", false);
        // The path FileObj names the target folder by name and parent, and remote is the file. The
        // file lands as target/b.txt with the first upload's bytes.
        send(CloudStorageService.MSG_REQUEST_DOWNLOAD, request(
                new MsgObj.FileObj(target.getName(), target.getParent(), true, 0, 0, null, false), remote));
        assertEquals(1, await(109).getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(target, "b.txt").toPath()));
    }

    /**
     * This copies until read yields no bytes and then closes in, so callers do not close the
     * stream themselves.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}

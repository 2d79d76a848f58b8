/*
 * Sends request Messages to CloudStorageService's binder for Baidu PCS and collects the answers on
 * a client Messenger that runs on the main looper. setUp points baidupcs.root at a temporary
 * folder and the PCS host names at a BaiduPcsServer. Files the tests write under apps/asus are
 * therefore what the service lists, and every change the service makes shows up there. Each test
 * builds a MsgObj with request or requestAs and sends it with a request code. It then awaits the
 * matching reply code and checks the result code, errMsg or files on disk.
 */
package com.teltario.service.cloudstorage.baiduPcs;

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
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.stubs.BaiduPcsServer;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Baidu PCS jobs (cloud type 7) on a local folder, through a client bound to CloudStorageService. */
@RunWith(RobolectricTestRunner.class)
public class BaiduPcsServiceTest {
    private static final String ACCOUNT = "user@baidu.example";
    /**
     * JSON read from the storage object; requestAs passes other JSON to test a missing or expired
     * token.
     */
    private static final String TOKEN = "{\"ASUS_BAIDUPCS_TOKEN\":\"t0k3n\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File pcs;
    private File app;
    private BaiduPcsServer server;
    private Messenger service;
    /**
     * Filled by the handler while await idles the main looper and drained by await on the same
     * thread, so no locking is needed.
     */
    private final List<Message> replies = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) copies the reply, because the looper recycles the original after
            // handleMessage returns.
            replies.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() throws Exception {
        pcs = tmp.newFolder("baidupcs");
        // apps/asus is the folder the requests see as root: a request for /docs reads app/docs.
        app = new File(pcs, "apps/asus");
        app.mkdirs();
        System.setProperty("baidupcs.root", pcs.getPath());
        // The total quota the service reports, checked as 1000000 in quotaAndAMissingToken.
        System.setProperty("baidupcs.quota", "1000000");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, "com.teltario.account.baidupcs"));
        server = new BaiduPcsServer();
        System.setProperty("host.pcs.baidu.com", server.base());
        System.setProperty("host.d.pcs.baidu.com", server.base());
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        // The Messenger wraps the binder directly without bindService, so messages go straight to
        // this service instance.
        service = new Messenger(cfs.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The MsgObj travels as a Parcelable under bundle_key_msgobj, and replyTo tells the service
     * where to answer.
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
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            while (!replies.isEmpty()) {
                Message reply = replies.remove(0);
                Bundle data = reply.getData();
                // The class loader must be set before getParcelable, or the Bundle cannot rebuild
                // a MsgObj.
                data.setClassLoader(MsgObj.class.getClassLoader());
                MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
                // Replies with other codes are dropped rather than kept, so awaiting one code
                // discards any unmatched reply before it.
                if (reply.what == what && msgObj.getResultCode() != 2) {
                    return msgObj;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + what);
    }

    /**
     * The storage object pairs ACCOUNT with the given token string; the nanoTime message id keeps
     * each request distinct.
     */
    private static MsgObj requestAs(String account, MsgObj.FileObj path, MsgObj.FileObj... files) {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(7, ACCOUNT, account));
        msgObj.setMsgId("msg-" + System.nanoTime());
        msgObj.setAppName("com.example.client");
        msgObj.setFileObjPath(path);
        // With no files, the files array is left unset rather than set to an empty array.
        if (files.length > 0) msgObj.setFileObjFiles(files);
        return msgObj;
    }

    private static MsgObj request(MsgObj.FileObj path, MsgObj.FileObj... files) {
        return requestAs(TOKEN, path, files);
    }

    private static MsgObj.FileObj file(String parent, String name, boolean dir) {
        // Only name, parent path and directory flag are set; size and times are 0, the thumbnail
        // null and the last flag false.
        return new MsgObj.FileObj(name, parent, dir, 0, 0, null, false);
    }

    private File write(String path, String text) throws Exception {
        File f = new File(app, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private void png(String path, int w, int h) throws Exception {
        File f = new File(app, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static List<String> names(MsgObj msgObj) {
        List<String> names = new ArrayList<String>();
        for (MsgObj.FileObj f : msgObj.getFileObjFiles()) {
            // Joins parent and name with nothing between, so the expected /docs/a.txt shows the
            // reply's parent path ends in a slash.
            names.add(f.getFileParentPath() + f.getFileName());
        }
        return names;
    }

    @Test
    public void folderListAndFileInfo() throws Exception {
        // b.txt is written before a.txt, so the expected order a.txt, b.txt, sub is not just
        // creation order.
        write("docs/b.txt", "hello");
        write("docs/a.txt", "hi");
        new File(app, "docs/sub").mkdirs();
        // Request code 8 for the docs folder is answered with reply code 104 and the whole listing
        // in one page.
        send(8, request(file("/", "docs", true)));
        MsgObj list = await(104);
        assertEquals(1, list.getResultCode());
        assertTrue(list.getEndPage());
        assertEquals(Arrays.asList("/docs/a.txt", "/docs/b.txt", "/docs/sub"), names(list));
        assertTrue(list.getFileObjFiles()[2].getIsDirectory());

        send(10, request(file("/docs", "b.txt", false)));
        MsgObj info = await(106);
        assertEquals(1, info.getResultCode());
        // b.txt holds hello, five bytes, so the reported size is 5.
        assertEquals(5.0, info.getFileObjPath().getFileSize(), 0);

        send(10, request(file("/docs", "gone.txt", false)));
        MsgObj missing = await(106);
        // A missing file gives result -1 with errMsg 104.
        assertEquals(-1, missing.getResultCode());
        assertEquals(104, missing.getErrMsg());
    }

    @Test
    public void foldersAndFilesAreCreatedCopiedMovedRenamedAndDeleted() throws Exception {
        write("a.txt", "hello");
        // The folder to create goes in the files array with a null path; the identical second
        // request fails with errMsg 105 because dst already exists.
        send(16, request(null, file("/", "dst", true)));
        assertEquals(1, await(111).getResultCode());
        assertTrue(new File(app, "dst").isDirectory());
        send(16, request(null, file("/", "dst", true)));
        assertEquals(105, await(111).getErrMsg());

        MsgObj copy = request(file("/", "dst", true), file("/", "a.txt", false));
        // Argument 0 copies and leaves the source in place; argument 1 below moves and removes it.
        copy.setArgument("0");
        send(14, copy);
        assertEquals(1, await(110).getResultCode());
        assertTrue(new File(app, "a.txt").isFile());
        assertTrue(new File(app, "dst/a.txt").isFile());
        new File(app, "old").mkdirs();
        // The path is the destination folder and the files array holds the items to move; here the
        // parent /dst/ ends in a slash.
        MsgObj move = request(file("/", "old", true), file("/dst/", "a.txt", false));
        move.setArgument("1");
        send(14, move);
        assertEquals(1, await(110).getResultCode());
        assertFalse(new File(app, "dst/a.txt").exists());

        // The path is the existing file and the files array holds its new name in the same folder;
        // the content must survive the rename.
        send(18, request(file("/old/", "a.txt", false), file("/old/", "c.txt", false)));
        assertEquals(1, await(113).getResultCode());
        assertEquals("hello", new String(Files.readAllBytes(new File(app, "old/c.txt").toPath()), "UTF-8"));

        // dst still exists here but is empty, since its a.txt was moved out.
        send(17, request(null, file("/", "dst", true)));
        assertEquals(1, await(112).getResultCode());
        assertFalse(new File(app, "dst").exists());
    }

    @Test
    public void quotaAndAMissingToken() throws Exception {
        // Ten bytes and the only file under the root, so the used quota comes back as 10.
        write("q.bin", "0123456789");
        send(19, request(null));
        MsgObj quota = await(103);
        assertEquals(1, quota.getResultCode());
        // The quota values are read from the storage object's JSON form under mQuota and
        // mQuotaUsed.
        assertEquals(1000000, quota.getStorageObj().toJsonObject().getLong("mQuota"));
        assertEquals(10, quota.getStorageObj().toJsonObject().getLong("mQuotaUsed"));

        // Token JSON without the token key gives result -1 and errMsg 4.
        send(8, requestAs("{}", file("/", "docs", true)));
        MsgObj noToken = await(104);
        assertEquals(-1, noToken.getResultCode());
        assertEquals(4, noToken.getErrMsg());
    }

    @Test
    public void thumbnailAndSearchGoThroughTheRestServer() throws Exception {
        // A 200 by 100 image asked for at 50x50 comes back 50 pixels wide; only the width is
        // checked.
        png("pics/p.png", 200, 100);
        write("pics/notes.txt", "x");
        write("deep/er/photo-notes.txt", "y");
        MsgObj thumbRequest = request(file("/pics", "p.png", false));
        thumbRequest.setArgument("50x50");
        send(11, thumbRequest);
        MsgObj thumb = await(107);
        assertEquals(1, thumb.getResultCode());
        assertEquals(50, ((Bitmap) thumb.getFileObjPath().getThumbnail()).getWidth());

        send(11, request(file("/pics", "gone.png", false)));
        assertEquals(104, await(107).getErrMsg());

        // The search starts at the root with an empty name, and the argument is the text to find.
        // Both notes.txt and photo-notes.txt match at different depths and come back in path
        // order.
        MsgObj search = request(file("/", "", true));
        search.setArgument("notes");
        send(20, search);
        MsgObj found = await(115);
        assertEquals(1, found.getResultCode());
        assertEquals(Arrays.asList("/deep/er/photo-notes.txt", "/pics/notes.txt"), names(found));
        // photo-notes.txt holds y, so its size is 1.
        assertEquals(1.0, found.getFileObjFiles()[0].getFileSize(), 0);
    }

    @Test
    public void allMediaAndFileUriGiveLinksThatDownload() throws Exception {
        png("pics/p.png", 20, 10);
        write("music/s.mp3", "not really music");
        MsgObj media = request(null);
        // With argument 102 only the PNG comes back, not the mp3, and in a single page.
        media.setArgument("102");
        send(26, media);
        MsgObj images = await(119);
        assertEquals(1, images.getResultCode());
        assertTrue(images.getEndPage());
        assertEquals(Arrays.asList("/pics/p.png"), names(images));
        // The parent name is the bare folder name, pics, without slashes.
        assertEquals("pics", images.getFileObjFiles()[0].getParentName());
        // The source Uri must download exactly the file's bytes from the server.
        assertArrayEquals(Files.readAllBytes(new File(app, "pics/p.png").toPath()),
                fetch(images.getFileObjFiles()[0].getSourceUri()));

        send(28, request(null, file("/music", "s.mp3", false)));
        MsgObj uri = await(126);
        assertEquals(1, uri.getResultCode());
        assertEquals("not really music", new String(fetch(uri.getFileObjPath().getSourceUri()), "UTF-8"));

        // a token whose expiry (fourth part, seconds) is long past gets one reply: errMsg 2
        send(28, requestAs("{\"ASUS_BAIDUPCS_TOKEN\":\"a.b.c.1000000000.e\"}", null, file("/music", "s.mp3", false)));
        assertEquals(2, await(126).getErrMsg());
        // A later request with the normal token still succeeds and names p.png.
        send(28, request(null, file("/pics", "p.png", false)));
        assertEquals("p.png", await(126).getFileObjPath().getFileName());
    }

    /**
     * Checks status 200 before reading, reads the body one byte at a time to the end, then shuts
     * the HttpOperation down.
     */
    private static byte[] fetch(String url) throws Exception {
        HttpOperation http = new HttpOperation();
        HttpResponse response = http.doGet(url);
        assertEquals(200, response.getStatusLine().getStatusCode());
        InputStream in = response.getEntity().getContent();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n; (n = in.read()) >= 0;) {
            out.write(n);
        }
        http.shutDown();
        return out.toByteArray();
    }

    @Test
    public void uploadAndDownloadRunThroughTheBaiduManager() throws Exception {
        File local = tmp.newFolder("local");
        byte[] content = "some file content".getBytes("UTF-8");
        Files.write(new File(local, "b.txt").toPath(), content);
        new File(app, "up").mkdirs();
        // The path is the remote folder up, made beforehand; the files entry names the local file
        // by its local folder and name.
        send(CloudStorageService.MSG_REQUEST_UPLOAD, request(file("/", "up", true), file(local.getPath(), "b.txt", false)));
        assertEquals(1, await(108).getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(app, "up/b.txt").toPath()));

        File target = tmp.newFolder("download");
        // The download needs the file id, here the full remote path. The request path names the
        // local target folder as parent plus name.
        MsgObj.FileObj remote = new MsgObj.FileObj("b.txt", "/up", false, content.length, 0, null, false);
        remote.setFileId("/up/b.txt");
        send(CloudStorageService.MSG_REQUEST_DOWNLOAD, request(file(target.getParent(), target.getName(), true), remote));
        assertEquals(1, await(109).getResultCode());
        // The file lands in the target folder under its remote name, with its content unchanged.
        assertArrayEquals(content, Files.readAllBytes(new File(target, "b.txt").toPath()));
    }
}

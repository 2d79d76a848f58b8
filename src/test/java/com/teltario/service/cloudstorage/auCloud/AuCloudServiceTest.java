/*
 * Drives the cloud-type-8 jobs of CloudStorageService against an AuCloudServer that holds media
 * and albums in memory, through a Messenger bound to the service. setUp starts the server, allows
 * TOKEN, publishes the server's base address through a system property and registers the account,
 * and tearDown undoes the property. Each test seeds media or albums on the server, sends a request
 * with send, and pumps the main looper in await until the reply with the expected code arrives.
 * Items are addressed only by the server's ids, never by path.
 */
package com.teltario.service.cloudstorage.auCloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The AuCloud jobs (cloud type 8) against the photo API stand-in, through a client bound to CloudStorageService. */
@RunWith(RobolectricTestRunner.class)
public class AuCloudServiceTest {
    private static final String ACCOUNT = "user@au.example";
    /**
     * This must equal the token passed to allowToken in setUp. Any other value, such as "stale",
     * is refused with errMsg 2.
     */
    private static final String TOKEN = "au-t0k3n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AuCloudServer server;
    private Messenger service;
    private final List<Message> replies = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The reply is copied because the looper recycles the original Message after dispatch.
            replies.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() throws Exception {
        server = new AuCloudServer();
        server.allowToken(TOKEN);
        // The property, keyed by the API host name, carries the server's base. tearDown clears it
        // so that later tests in the same JVM do not see it.
        System.setProperty("host.au-cloud-api.auone.jp", server.base());
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, "com.teltario.account.aucloud"));
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        service = new Messenger(cfs.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("host.au-cloud-api.auone.jp");
    }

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
        // With a 10 ms sleep per round, this gives up after about 10 seconds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            while (!replies.isEmpty()) {
                Message reply = replies.remove(0);
                Bundle data = reply.getData();
                data.setClassLoader(MsgObj.class.getClassLoader());
                MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
                // A non-matching reply is dropped, not kept, so two replies with the same code
                // must be awaited in the order they are sent.
                if (reply.what == what && msgObj.getResultCode() != 2) {
                    return msgObj;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + what);
    }

    private static MsgObj request(String token, MsgObj.FileObj path, MsgObj.FileObj... files) {
        // The token is wrapped as {"access_token": token} inside a cloud-type-8 StorageObj for
        // ACCOUNT.
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(8, ACCOUNT, "{\"access_token\":\"" + token + "\"}"));
        msgObj.setMsgId("msg-" + System.nanoTime());
        msgObj.setAppName("com.example.client");
        msgObj.setFileObjPath(path);
        if (files.length > 0) msgObj.setFileObjFiles(files);
        return msgObj;
    }

    private static MsgObj.FileObj item(String id, String name, boolean dir) {
        // The parent path is empty because these jobs locate items by id alone. A null id marks
        // something the server has yet to create.
        MsgObj.FileObj f = new MsgObj.FileObj(name, "", dir, 0, 0, null, false);
        f.setFileId(id);
        return f;
    }

    private static byte[] jpeg(int width, int height, String orientation) throws Exception {
        // The picture goes through a temporary file because ExifInterface edits attributes in a
        // file by path, and saveAttributes rewrites that file with the new orientation tag.
        File f = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void albumsAndTheMediaOfAnAlbumComeInPages() throws Exception {
        String photo = server.addMedia("p.jpg", new byte[] {1});
        // The 100 filler albums plus "trip" make 101, so the first page holds 100 and the second
        // page, numbered 2, holds only trip.
        for (int i = 0; i < 100; i++) {
            server.addAlbum(String.format("album%03d", i));
        }
        String last = server.addAlbum("trip", photo);
        send(33, request(TOKEN, null));
        MsgObj first = await(129);
        assertEquals(1, first.getResultCode());
        assertEquals(100, first.getFileObjFiles().length);
        assertFalse(first.getEndPage());
        MsgObj second = await(129);
        assertEquals(2, second.getPageNum());
        assertTrue(second.getEndPage());
        MsgObj.FileObj trip = second.getFileObjFiles()[0];
        assertEquals("trip", trip.getFileName());
        assertEquals(last, trip.getFileId());
        assertTrue(trip.getIsDirectory());

        // Listing the album with code 8 returns its media, each carrying the album's id as parent
        // id.
        send(8, request(TOKEN, trip));
        MsgObj media = await(104);
        assertEquals(1, media.getResultCode());
        assertTrue(media.getEndPage());
        assertEquals(photo, media.getFileObjFiles()[0].getFileId());
        assertEquals(last, media.getFileObjFiles()[0].getParentId());

        // a token the server does not know answers the auth error
        send(33, request("stale", null));
        MsgObj refused = await(129);
        assertEquals(-1, refused.getResultCode());
        // The refusal comes as result -1 with errMsg 2 on the same 129 code as a normal album
        // page.
        assertEquals(2, refused.getErrMsg());
    }

    @Test
    public void fileInfoAndThumbnailTurnedByExif() throws Exception {
        // The picture is 200 wide and 100 tall, with EXIF orientation 6, a quarter turn under the
        // EXIF standard.
        byte[] data = jpeg(200, 100, "6");
        String id = server.addMedia("p.jpg", data);
        send(10, request(TOKEN, item(id, "p.jpg", false)));
        MsgObj info = await(106);
        assertEquals(1, info.getResultCode());
        // The reported size equals the length of the JPEG bytes the server holds.
        assertEquals(data.length, info.getFileObjPath().getFileSize(), 0);

        send(11, request(TOKEN, item(id, "p.jpg", false)));
        MsgObj thumb = await(107);
        assertEquals(1, thumb.getResultCode());
        Bitmap bitmap = (Bitmap) thumb.getFileObjPath().getThumbnail();
        // Because of the quarter turn, the thumbnail comes out taller than wide, at 64 by 128.
        // getImage still reports the stored width of 200.
        assertEquals(64, bitmap.getWidth());
        assertEquals(128, bitmap.getHeight());
        assertEquals(200, thumb.getFileObjPath().getImage().getWidth());
    }

    @Test
    public void albumIsCreatedAndMediaAddedToIt() throws Exception {
        String photo = server.addMedia("p.jpg", new byte[] {1});
        // The new album is passed with a null id, and the id the server assigns comes back in the
        // reply's files.
        send(16, request(TOKEN, null, item(null, "holiday", true)));
        MsgObj created = await(111);
        assertEquals(1, created.getResultCode());
        String album = created.getFileObjFiles()[0].getFileId();
        assertEquals(album, server.albumId("holiday"));

        // Adding two items yields two 110 replies in order: success for the known photo, then
        // errMsg 5 for "m404", which the server never stored.
        MsgObj add = request(TOKEN, item(album, "holiday", true), item(photo, "p.jpg", false), item("m404", "gone.jpg", false));
        send(14, add);
        assertEquals(1, await(110).getResultCode());
        MsgObj unknown = await(110);
        assertEquals(-1, unknown.getResultCode());
        assertEquals(5, unknown.getErrMsg());
        // Only the known photo ends up in the album. The failed item adds nothing.
        assertEquals(Arrays.asList(photo), server.albumMedia(album));
    }

    @Test
    public void quotaAndPhotoAndVideoLists() throws Exception {
        server.setQuota(1000);
        String photo = server.addMedia("p.jpg", new byte[10]);
        String video = server.addMedia("v.mp4", new byte[20]);
        send(19, request(TOKEN, null));
        MsgObj quota = await(103);
        assertEquals(1, quota.getResultCode());
        assertEquals(1000, quota.getStorageObj().toJsonObject().getLong("mQuota"));
        // The used value of 30 is the sum of the two media sizes, 10 + 20 bytes.
        assertEquals(30, quota.getStorageObj().toJsonObject().getLong("mQuotaUsed"));

        MsgObj both = request(TOKEN, null);
        // With argument "104", two 119 replies arrive: photos as page 1, not final, then videos as
        // page 2, final.
        both.setArgument("104");
        send(26, both);
        MsgObj photos = await(119);
        assertEquals(1, photos.getPageNum());
        assertFalse(photos.getEndPage());
        assertEquals(photo, photos.getFileObjFiles()[0].getFileId());
        MsgObj videos = await(119);
        assertEquals(2, videos.getPageNum());
        assertTrue(videos.getEndPage());
        assertEquals(video, videos.getFileObjFiles()[0].getFileId());
        assertEquals("video/mp4", videos.getFileObjFiles()[0].getMimeType());
    }

    @Test
    public void uploadAndDownloadRunThroughTheAuCloudManager() throws Exception {
        File local = tmp.newFolder("local");
        // EXIF orientation "1" leaves the picture unturned, and the server must store the upload's
        // bytes exactly.
        byte[] content = jpeg(40, 30, "1");
        Files.write(new File(local, "b.jpg").toPath(), content);
        // The upload target is an album created on the server, addressed by its id.
        MsgObj.FileObj album = item(server.addAlbum("up"), "up", true);
        send(CloudStorageService.MSG_REQUEST_UPLOAD,
                request(TOKEN, album, new MsgObj.FileObj("b.jpg", local.getPath(), false, 0, 0, null, false)));
        assertEquals(1, await(108).getResultCode());
        assertArrayEquals(content, server.mediaData("b.jpg"));

        File target = tmp.newFolder("download");
        String id = server.addMedia("c.jpg", content);
        // The download needs only the server id and the name, because the parent path is empty.
        // The file lands as target/c.jpg.
        MsgObj.FileObj remote = new MsgObj.FileObj("c.jpg", "", false, content.length, 0, null, false);
        remote.setFileId(id);
        send(CloudStorageService.MSG_REQUEST_DOWNLOAD,
                request(TOKEN, new MsgObj.FileObj(target.getName(), target.getParent(), true, 0, 0, null, false), remote));
        assertEquals(1, await(109).getResultCode());
        assertArrayEquals(content, Files.readAllBytes(new File(target, "c.jpg").toPath()));
    }
}

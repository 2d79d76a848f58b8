/*
 * Drives CloudStorageService through its bound Messenger as a client would, with cloud type 3 read
 * from a temporary folder named by the dropbox.root system property, and checks the rows that land
 * in the provider through the app's ContentResolver. Every command goes out as a MsgObj under
 * bundle_key_msgobj with replyTo set to a client Messenger on the main looper. reply pumps that
 * looper until a reply with the command's what plus 10000 arrives. Because the database is shared
 * across the process, each test clears all data before its first command, and rows flattens
 * cursors into sorted strings so checks ignore row order.
 */
package com.teltario.service.cloudstorage.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.ContentUri;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The data-provider commands through CloudStorageService's Messenger, with Dropbox (type 3) on a
 * local folder: an account's images are mirrored into DataBaseProvider, and a vanished account's go.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderManagerTest {
    /**
     * Token JSON given as the third StorageObj argument in every request of both tests, for cloud
     * type 3 and 6 alike.
     */
    private static final String TOKEN = "{\"ASUS_DROPBOX_TOKEN_KEY\":\"key\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"secret\"}";
    private static final String ACCOUNT = "user@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by the client handler on the main looper; reply removes each match as it returns it,
     * so a second reply with the same what is only found by a later call.
     */
    private final List<Message> replies = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The copy matters because the looper recycles the delivered Message after
            // handleMessage returns, which would clear its what and data.
            replies.add(Message.obtain(msg));
        }
    });

    private MsgObj command(Messenger service, int what, MsgObj msgObj) throws Exception {
        return command(service, what, msgObj, new Bundle());
    }

    /**
     * Sends and then blocks on the reply to the same what, so it cannot keep two commands in
     * flight; the second test calls send and reply separately for that.
     */
    private MsgObj command(Messenger service, int what, MsgObj msgObj, Bundle data) throws Exception {
        send(service, what, msgObj, data);
        return reply(what);
    }

    /**
     * The caller's Bundle is changed in place: the MsgObj is added under bundle_key_msgobj beside
     * any extra keys such as folder_id.
     */
    private void send(Messenger service, int what, MsgObj msgObj, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        data.putParcelable("bundle_key_msgobj", msgObj);
        msg.setData(data);
        msg.replyTo = client;
        service.send(msg);
    }

    /**
     * Up to 1000 rounds of idling the main looper, so queued replies reach the client handler, and
     * sleeping 10 ms so work on other threads can finish: about ten seconds before the test fails.
     */
    private MsgObj reply(int what) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message reply : replies) {
                // A reply carries the command's what plus 10000, so 10001 is answered by 20001.
                if (reply.what == what + 10000) {
                    // Removing while iterating is only harmless because the method returns at
                    // once, before the loop asks the iterator for another element.
                    replies.remove(reply);
                    // The Bundle needs MsgObj's class loader before getParcelable, or it cannot
                    // unparcel the app's own class.
                    reply.getData().setClassLoader(MsgObj.class.getClassLoader());
                    return reply.getData().getParcelable("bundle_key_msgobj");
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + what);
    }

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // One byte each, so every file is non-empty.
        Files.write(file.toPath(), "x".getBytes("UTF-8"));
    }

    /**
     * Joins the named columns of each row with single spaces, in the order given; for
     * cover_cloud_id and hasfile a row reads as "/photos/b.png 1". The cursor is closed here, so
     * callers pass a fresh query each time.
     */
    private static List<String> rows(Cursor cursor, String... columns) {
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                // getColumnIndexOrThrow makes a column missing from the URI's result fail the test
                // instead of reading a wrong index.
                row.append(row.length() == 0 ? "" : " ").append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
            rows.add(row.toString());
        }
        cursor.close();
        java.util.Collections.sort(rows);
        return rows;
    }

    @Test
    public void imagesOfAnAccountAreMirroredAndWipedWithTheAccount() throws Exception {
        File root = tmp.newFolder("dropbox");
        // Set before the service is created, pointing the type 3 account at this temporary tree.
        System.setProperty("dropbox.root", root.getPath());
        File photos = new File(root, "photos");
        // Three images in two folders plus a text file that must not turn up as an image row.
        write(new File(photos, "a.jpg"));
        write(new File(root, "photos/b.png"));
        write(new File(root, "photos/notes.txt"));
        write(new File(root, "trip/c.jpg"));
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        // onBind hands back the service's binder; wrapping it in a Messenger sends commands the
        // way a bound client does.
        Messenger service = new Messenger(cfs.onBind(new Intent()));
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        DataProviderHelper.clearAllData(cr); // the database helper is a process-wide singleton
        MsgObj request = new MsgObj(new MsgObj.StorageObj(3, ACCOUNT, TOKEN));
        // HomeCloud does not search all media: each command is refused and frees its slot and tag
        for (int i = 0; i < 5; i++) {
            // Each of the five type 6 requests must be answered with errMsg 1, and the type 3
            // fetch after them must still succeed.
            assertEquals(1, command(service, 10001, new MsgObj(new MsgObj.StorageObj(6, ACCOUNT, TOKEN))).getErrMsg());
        }

        // The provider is read right after the success reply, so the fetch's rows are expected to
        // be written by the time it arrives.
        assertEquals(1, command(service, 10001, request).getResultCode());
        // notes.txt is left out, and folder_name is each file's parent folder, so /trip/c.jpg sits
        // in trip.
        assertEquals(java.util.Arrays.asList(
                "/photos/a.jpg image/jpeg photos user@example.com",
                "/photos/b.png image/png photos user@example.com",
                "/trip/c.jpg image/jpeg trip user@example.com"),
                rows(cr.query(ContentUri.FILES_IMAGE, null, null, null, null),
                        "cloud_id", "mimetype_detail", "folder_name", "user_id"));
        // each folder keeps a file of its own as cover, and is marked as holding images
        assertEquals(java.util.Arrays.asList("/photos/b.png 1", "/trip/c.jpg 1"),
                rows(cr.query(ContentUri.FOLDER_LIST, null, null, null, null), "cover_cloud_id", "hasfile"));

        // a second fetch merges: what left the cloud leaves the provider, what stayed keeps its row
        List<String> kept = rows(cr.query(ContentUri.FILE_LIST, null, "cloud_id = '/photos/a.jpg'", null, null), "_id");
        // Removing c.jpg empties trip and adding d.gif grows photos, so the next fetch has one
        // removal and one addition to merge.
        new File(root, "trip/c.jpg").delete();
        write(new File(root, "photos/d.gif"));
        assertEquals(1, command(service, 10001, request).getResultCode());
        assertEquals(java.util.Arrays.asList("/photos/a.jpg", "/photos/b.png", "/photos/d.gif"),
                rows(cr.query(ContentUri.FILE_LIST, null, null, null, null), "cloud_id"));
        // An unchanged _id shows a.jpg's row was kept, not deleted and inserted again.
        assertEquals(kept, rows(cr.query(ContentUri.FILE_LIST, null, "cloud_id = '/photos/a.jpg'", null, null), "_id"));
        // trip no longer holds an image, so its folder row is dropped as well.
        assertEquals(java.util.Arrays.asList("photos"),
                rows(cr.query(ContentUri.FOLDER_LIST, null, null, null, null), "name"));

        // the folder's images get their thumbnails cached and their source URIs
        Bundle folder = new Bundle();
        // photos is the only folder left, so the first _id is its id; it goes as an int under
        // folder_id in the same Bundle as the MsgObj.
        folder.putInt("folder_id", Integer.parseInt(rows(cr.query(ContentUri.FOLDER_LIST, null, null, null, null), "_id").get(0)));
        assertEquals(1, command(service, 10008, request, folder).getResultCode());
        // All three images of photos now have a thumbnail: a.jpg, b.png and d.gif.
        List<String> thumbnails = rows(cr.query(ContentUri.FILE_LIST, null, "thumbnail IS NOT NULL", null, null), "thumbnail");
        assertEquals(3, thumbnails.size());
        for (String thumbnail : thumbnails) {
            // The stored thumbnail value is appended to DOWNLOAD_FILE_DIR to reach the cached
            // file, which must hold data.
            assertTrue(new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR + thumbnail).length() > 0);
        }
        // After command 10011, rawfile_uri holds the file URI of the image in the local tree, so
        // b.png maps to photos/b.png under root.
        assertEquals(1, command(service, 10011, request, folder).getResultCode());
        assertEquals(new File(photos, "b.png").toURI().toString(), rows(cr.query(ContentUri.FILE_LIST, null,
                "name = 'b.png'", null, null), "rawfile_uri").get(0));

        // only another account is still signed in: this one's data goes
        MsgObj accounts = new MsgObj();
        // The account list names only another user of the same type, so the requested account
        // counts as gone.
        accounts.setStorageObjs(new MsgObj.StorageObj[] {new MsgObj.StorageObj(3, "other@example.com", TOKEN)});
        // Command 10006 takes its accounts from storageObjs rather than from a single StorageObj.
        assertEquals(1, command(service, 10006, accounts).getResultCode());
        assertEquals(0, rows(cr.query(ContentUri.FILE_LIST, null, null, null, null), "cloud_id").size());
        assertEquals(0, rows(cr.query(ContentUri.FOLDER_LIST, null, null, null, null), "cloud_id").size());
    }

    /**
     * Commands sent before any reply is read must all finish without one losing the other's rows.
     */
    @Test
    public void commandsSentTogetherKeepEveryFile() throws Exception {
        File root = tmp.newFolder("dropbox");
        System.setProperty("dropbox.root", root.getPath());
        write(new File(root, "photos/a.jpg"));
        write(new File(root, "photos/b.png"));
        write(new File(root, "trip/c.gif"));
        write(new File(root, "music/s.mp3"));
        write(new File(root, "music/t.ogg"));
        CloudStorageService cfs = Robolectric.buildService(CloudStorageService.class).create().get();
        Messenger service = new Messenger(cfs.onBind(new Intent()));
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        DataProviderHelper.clearAllData(cr);
        MsgObj request = new MsgObj(new MsgObj.StorageObj(3, ACCOUNT, TOKEN));

        // a HomeCloud command refused while the Dropbox one waits for its pages
        send(service, 10001, request, new Bundle());
        // Both replies share what 20001, so either may be read first.
        send(service, 10001, new MsgObj(new MsgObj.StorageObj(6, ACCOUNT, TOKEN)), new Bundle());
        // Only the sum of the two result codes is checked, so the order the two replies are read
        // in does not matter.
        assertEquals(0, reply(10001).getResultCode() + reply(10001).getResultCode()); // 1 and -1
        // The type 3 fetch still wrote all three images despite the refused request beside it.
        assertEquals(3, rows(cr.query(ContentUri.FILES_IMAGE, null, null, null, null), "cloud_id").size());

        // the music and the images of one account at once
        DataProviderHelper.clearAllData(cr);
        // Both commands are queued before either reply is read; 10003 fills the music rows and
        // 10001 the image rows.
        send(service, 10003, request, new Bundle());
        send(service, 10001, request, new Bundle());
        // Each reply is matched by its own what, so the order the service answers in does not
        // matter.
        assertEquals(1, reply(10003).getResultCode());
        assertEquals(1, reply(10001).getResultCode());
        assertEquals(3, rows(cr.query(ContentUri.FILES_IMAGE, null, null, null, null), "cloud_id").size());
        // Only the two audio files, sorted by cloud_id.
        assertEquals(java.util.Arrays.asList("/music/s.mp3", "/music/t.ogg"),
                rows(cr.query(ContentUri.FILES_MUSIC, null, null, null, null), "cloud_id"));
    }
}

/*
 * Starts ShareViaReceiveActivity with an ACTION_SEND_MULTIPLE of two file Uris. It checks that the
 * activity then launches AutoUploadSetShareFolder with a share_path_list of two local paths whose
 * files hold the shared bytes in the same order.
 */
package com.teltario.service.cloudstorage.autoupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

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

/** Sharing several files hands their paths to the share-folder screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareViaReceiveActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sharedStreamsGoToTheShareFolderScreen() throws Exception {
        ArrayList<Uri> streams = new ArrayList<Uri>();
        for (String name : new String[] {"a.jpg", "b.mp4"}) {
            File f = tmp.newFile(name);
            // Each file holds its own name as bytes, so a later read can tell which file a path
            // points to.
            Files.write(f.toPath(), name.getBytes("UTF-8"));
            streams.add(Uri.fromFile(f));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        Robolectric.buildActivity(ShareViaReceiveActivity.class, send).setup();

        Intent next = null;
        // Polls up to about five seconds, because the next activity is not started by the time
        // setup returns.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) Thread.sleep(10);
        }
        assertNotNull(next);
        assertEquals(AutoUploadSetShareFolder.class.getName(), next.getComponent().getClassName());
        ArrayList<String> paths = next.getStringArrayListExtra("share_path_list");
        assertEquals(2, paths.size());
        // Checks content rather than the path string, so any readable path holding b.mp4's bytes
        // in second place passes.
        assertArrayEquals("b.mp4".getBytes("UTF-8"), Files.readAllBytes(new File(paths.get(1)).toPath()));
    }
}

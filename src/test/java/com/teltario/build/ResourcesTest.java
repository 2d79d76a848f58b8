/*
 * Runs under Robolectric to check that ids in the hand-written R classes of several packages
 * resolve to the expected resources. Two are checked by entry name and one by inflating a layout,
 * and two packages must share the same auth_webview id.
 */
package com.teltario.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hand-written R classes keep their numeric ids: each must reach its resource in the apk. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void handWrittenIdsReachTheirResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("action_done", app.getResources().getResourceEntryName(com.teltario.socialnetwork.R.string.action_done));
        assertEquals("ic_launcher", app.getResources().getResourceEntryName(com.teltario.socialnetwork.linkedin.R.drawable.ic_launcher));
        assertNotNull(LayoutInflater.from(app).inflate(com.teltario.photoclusteringservice.R.layout.permission_dialog_activity, null));
        // Equal ids mean both R classes name one layout, so changing either one alone breaks the
        // other.
        assertEquals(com.teltario.socialnetwork.R.layout.auth_webview,
                com.teltario.service.cloudstorage.R.layout.auth_webview);
    }
}

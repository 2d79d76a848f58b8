/*
 * Checks that pressing the positive button of the dialog shown by DialogActivity finishes the
 * activity and starts an activity for the Plurk app's store page. Nothing is installed in this
 * test, so the dialog is shown on setup.
 */
package com.teltario.socialnetwork.plurk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Without the official app and a Google account, the dialog leads to the app's store page. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void okOpensTheStorePageAndEndsTheScreen() {
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class).setup().get();
        // The dialog is taken from Robolectric's record of the last shown dialog, not from the
        // activity.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work posted by the click before the activity state and the started intent are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals("market://details?id=com.plurk.android",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
    }
}

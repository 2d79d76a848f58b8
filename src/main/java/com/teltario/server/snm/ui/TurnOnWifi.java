/*
 * Shows a no-network dialog with one button that opens the system Wi-Fi settings and one that
 * cancels. The activity has no layout of its own. Its dialog's dismiss listener is the only place
 * it finishes, so any way the dialog goes away, whether a button, back or touching outside, ends
 * the activity too.
 */
package com.teltario.server.snm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.teltario.server.snm.R;

/**
 * Shown instead of a network's login screen when adding an account without a connection: tells
 * that there is no network and offers the Wi-Fi settings. Either answer closes it.
 */
public class TurnOnWifi extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.snm_no_network)
                .setPositiveButton(R.string.snm_wifi_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the settings on top; the click also dismisses the dialog, whose
                        // listener then finishes this activity, so returning from settings does
                        // not show it again.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}

/*
 * Gives every subclass's action bar the sync colour in onCreate, so subclasses must call
 * super.onCreate before they use the bar.
 */
package com.teltario.socialnetwork.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.teltario.socialnetwork.R;

/**
 * Base of the settings screens: an action bar in the sync colour over the screen's content.
 */
public abstract class AsusColorfulActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no action bar when the theme has none, and the colour is then skipped.
        if (getActionBar() != null) {
            getActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.sync_actionbar_color)));
        }
    }
}

// Stand-in for com.android.setupwizardlib.view.NavigationBar (AOSP setup-wizard library, not on
// Maven Central): a bar with a back and a next button.
package com.android.setupwizardlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

public class NavigationBar extends LinearLayout {
    private final Button mBackButton;
    private final Button mNextButton;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mBackButton = new Button(context);
        // Plain buttons with fixed English labels, whereas the library inflates a themed bar with
        // translated strings.
        mBackButton.setText("Back");
        mNextButton = new Button(context);
        mNextButton.setText("Next");
        addView(mBackButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mNextButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public Button getBackButton() {
        return mBackButton;
    }

    public Button getNextButton() {
        return mNextButton;
    }
}

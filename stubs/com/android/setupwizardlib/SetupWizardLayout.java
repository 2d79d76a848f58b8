// Stand-in for com.android.setupwizardlib.SetupWizardLayout (AOSP setup-wizard library, not on
// Maven Central): a vertical layout that hands out the NavigationBar it holds.
package com.android.setupwizardlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.android.setupwizardlib.view.NavigationBar;

public class SetupWizardLayout extends LinearLayout {
    public SetupWizardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** The first NavigationBar child, or null. */
    public NavigationBar getNavigationBar() {
        // Searches only added children and gives null when there is none; the library's layout
        // inflates its own bar.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof NavigationBar)
                return (NavigationBar) child;
        }
        return null;
    }
}

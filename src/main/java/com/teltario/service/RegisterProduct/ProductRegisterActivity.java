/*
 * Runs a two-page product registration flow, with a startup page at index 0 and a register page at
 * index 1. A TabHost tracks which page is selected, while each page's content is a fragment
 * swapped into the tab content area. onCreate reads the STATE and ROTATABLE extras and any saved
 * tab, then initView builds the TabsAdapter. onResume calls turnToPage, which sets the action bar
 * and selects the tab; that fires onTabChanged, which attaches or creates the matching fragment.
 * Back and Up presses go to whichever page fragment is visible. The activity and the adapter share
 * mSelectedTab, and updateColorfulTextView sizes a colored strip to the status bar and action bar
 * heights.
 */
package com.teltario.service.RegisterProduct;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;

import java.util.ArrayList;

public class ProductRegisterActivity extends Activity implements AsusRegisterProxy{

    private final String TAG = "ProductRegisterActivity";
    /**
     * Page ids for turnToPage: ID_STARTUP and ID_REGISTER equal the tab indexes 0 and 1 that
     * TabsAdapter builds.
     */
    public final int ID_NOACTION = -1;
    public final int ID_STARTUP = 0;
    public final int ID_REGISTER = 1;
    
    /**
     * Replaced in onCreate; a value of 3 or more on Android M and later selects the alternative
     * styling, with no theme override, a zero-height strip on page 0 and a different strip color.
     */
    private int mSetupwizardVersion = 2;
    /**
     * -1 means no page chosen yet; initView turns it into 0, turnToPage overwrites it, and
     * onCreate restores it from "selected_tab".
     */
    private int mSelectedTab = -1;
    private int mLastState = 0;
    private boolean mRotatable = false;
    private boolean mFromOnCreate = false;
    private Context mContext;
    private TabsAdapter mTabAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSetupwizardVersion =  TokenUtils.getSetupwizardVersion(ProductRegisterActivity.this);
        // The theme must be set before setContentView in initView; otherwise the manifest theme
        // stays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mSetupwizardVersion < 3) {
            setTheme(R.style.AsusAccountTheme);
        }
        Intent intent = getIntent();
        Bundle options = intent.getExtras();
        if (null != options) {
            // Defaults to 11, the same value used when there are no extras at all.
            mLastState = options.getInt("STATE", 11);
            // The containsKey check matters because getBoolean on a missing key returns false,
            // which would override the resource default.
            if (options.containsKey("ROTATABLE")) {
                mRotatable = options.getBoolean("ROTATABLE");
                Log.d("blenda", "options is not nulll get ROTATABLE extra: " + mRotatable);
            } else {
                mRotatable = getResources().getBoolean(R.bool.ratatable);
            }
            
            Log.d("blenda", "options is not nulll, state: " + mLastState + ", rotatable: " + mRotatable);
        } else {
            mLastState = 11;
            mRotatable = getResources().getBoolean(R.bool.ratatable);
            Log.d("blenda", "options is nulll, state: " + mLastState + ", rotatable: " + mRotatable);
        }

        mFromOnCreate = true;
        // Restores the tab saved by onSaveInstanceState; on a first launch it stays -1.
        if (savedInstanceState != null) {
            mSelectedTab = savedInstanceState.getInt("selected_tab", -1);
        }
        TokenUtils.setRotatable(ProductRegisterActivity.this,
                mRotatable);
        initView();

    }
    
    public int getLastState(){
       return mLastState;
    }
    
    public void setLastState(int last_State){
        this.mLastState = last_State;
    }
    
    public boolean getRotatable(){
        return this.mRotatable;
    }
    
    /**
     * setContentView must run before TabsAdapter is built, because its constructor looks up
     * android.R.id.tabhost in this layout. Each call replaces the whole view hierarchy and
     * adapter. setup always selects tab 0 first; the remembered page is applied later by
     * turnToPage.
     */
    private void initView(){
        setContentView(R.layout.register_product_activity);
        if (mSelectedTab == -1) {
            mSelectedTab = 0;
        }
        mContext = this;
        mTabAdapter= new TabsAdapter(this);
        mTabAdapter.setup(mSelectedTab);
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG, "onOptionsItemSelected");
                // The Up arrow is handled the same way as Back: the visible page fragment decides
                // what happens.
                mTabAdapter.onHomeAsUp();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt only on the startup page. Because setup selects tab 0, rebuilding
        // while page 1 is shown would jump back to the startup page.
        if ( mSelectedTab == 0 ) {
            mFromOnCreate = false;
            initView();
        }
        // Status and action bar heights can change with the configuration, so the strip is
        // resized.
        updateColorfulTextView();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            super.onSaveInstanceState(outState);
           // Saves the TabHost's current index rather than mSelectedTab.
           outState.putInt("selected_tab",mTabAdapter.getCurrentTab());
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Reapplies the remembered page on every resume, setting the title, the Up arrow and the
        // tab; for example, a restored 1 shows the register page.
        turnToPage(mSelectedTab);
        updateColorfulTextView();
    }
    
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onbackpressed");
        // Back does not finish the activity here; the visible fragment's onHomeAsUp decides.
        mTabAdapter.onHomeAsUp();
    }
    
    @SuppressLint("ResourceAsColor")
    private void updateColorfulTextView() {
        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        // The strip view may be absent from the layout, so the method does nothing in that case.
        if (textViewColorful != null) {
            int intSdkVersion = Build.VERSION.SDK_INT;
            if (intSdkVersion < 18) {
                textViewColorful.setVisibility(View.GONE);
            } else {
                int statusH = getStatusBarHeight();
                int actionbarH = getActionBarHeight();
                Log.d(TAG, "updateColorfulTextView, statusH: " + statusH + ", actionbarH: " + actionbarH);
                // In the alternative styling the strip collapses on the startup page. Otherwise
                // its height is the sum of both bars, for example 24 + 56 = 80 px.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mSetupwizardVersion >= 3) {
                    int i = mTabAdapter.getCurrentTab();
                    if (i == 0) {
                        statusH = 0;
                        actionbarH = 0;
                    }
                }
                Log.d(TAG, "updateColorfulTextView2, statusH: " + statusH + ", actionbarH: " + actionbarH);
                textViewColorful.setHeight(statusH + actionbarH);

                    // The color choice follows the same version test used for the theme in
                    // onCreate.
                    if (intSdkVersion >= Build.VERSION_CODES.M && mSetupwizardVersion >= 3){
                        textViewColorful.setBackgroundColor(mContext.getResources().getColor(R.color.asus_btn_color));
                    } else {
                        textViewColorful.setBackgroundColor(mContext.getResources().getColor(R.color.theme_color));
                    }
            }
        }
    }

    private int getStatusBarHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        int statusBarHeight = 0;
        // Only the default display, or a null display, reads the platform "status_bar_height"
        // dimen; otherwise, or if that resource is not found, the result is 0.
        if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }
    
    private int getActionBarHeight(){
        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize attribute to a dimension resource, then converts it
        // to pixels.
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        
                return getResources().getDimensionPixelSize(tv.resourceId);
    }
    
     @Override
     public void turnToPage(int pageId){
         mTabAdapter.turnToPage(pageId);
     }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }
    
    /**
     * mTabs, mFragmentTags and mClss are parallel: index i in each refers to the same page. Each
     * tag serves both as the TabHost tab id and as the fragment tag.
     */
    private class TabsAdapter implements TabHost.OnTabChangeListener {
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        /**
         * The order must match mClss, since addTab and onTabChanged pair them by index.
         */
        private String mFragmentTags[] = {"AsusRegisterProductMainFragment",
                "RegisterProductFragment"};
        
        Class<?> mClss[] = {
                RegisterProductStartupFragment.class, RegisterProductFragment.class
        };
        
        private Context mContext;
        private TabHost mTabHost;

        public TabsAdapter(Activity activity) {
            mContext = activity;
            mTabHost = (TabHost)activity.findViewById(android.R.id.tabhost);
        }

        /**
         * Builds a new instance of the page's fragment class with its args bundle, which holds
         * "tab_position".
         */
        public Fragment getItem(int position) {
            TabInfo info= mTabs.get(position);
            Fragment f = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            return f;
        }
        
        /**
         * The indicator is a blank View and the content is tabFactory's empty view, so the TabHost
         * only tracks selection; the visible page is the fragment.
         */
        public void addTab(int position) {
            TabHost.TabSpec tab = mTabHost.newTabSpec(mFragmentTags[position]);
            Class<?> clss = mClss[position];
            tab.setIndicator(new View(mContext));
            tab.setContent(new tabFactory(mContext));
            TabInfo info = new TabInfo(clss, position);
            mTabs.add(info);
            mTabHost.addTab(tab);
         }
        
        public void setup(int selectedTab){
            // TabHost.setup must run before tabs are added to a TabHost found by id.
            mTabHost.setup();
            mTabHost.setOnTabChangedListener(this);
            for (int i = 0; i < mFragmentTags.length; i++) {
                addTab(i);
            }
            mTabHost.setCurrentTab(0);
        }
        
        @Override
         public void onTabChanged(String tabId) {
             onPageSelected();
        
             Activity hostActivity = (Activity)mContext;
             FragmentManager fm = hostActivity.getFragmentManager();
             FragmentTransaction ft = fm.beginTransaction();
             for (int i = 0; i < mTabs.size(); i++) {
                 String tag = mFragmentTags[i];
                 Fragment f = fm.findFragmentByTag(tag);
                 if (f != null) {
                     ft.detach(f);
                 }
                 if (tabId.equals(tag)) {
                     if (f == null) {
                         f = getItem(i);
                         ft.replace(android.R.id.tabcontent, f, tag);
                     } else {
                         ft.attach(f);
                     }
                 }
             }
             ft.commitAllowingStateLoss();
             // The strip height depends on the current tab in this styling, so it is recomputed on
             // each switch.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mSetupwizardVersion >= 3) {
                 // do the better view style
                 updateColorfulTextView();
             }
        }
        
        public void onPageSelected() {
            // Keeps focus out of the blank tab indicator views.
            mTabHost.getTabWidget().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        
         /**
          * Records the page, then sets the title: the main title for 0 and the sub title for
          * anything else. The Up arrow is cleared and re-enabled only for pages other than 0, and
          * the home icon is hidden. setCurrentTab then triggers onTabChanged when the page differs
          * from the current tab.
          */
         public void turnToPage(int pageId) {
             ActionBar actionBar = getActionBar();
             Boolean bShowHomeAsUp = false;
             Log.d("blenda", "in turn to page: " + pageId);
             mSelectedTab = pageId;
             if (actionBar != null) {
                 Log.d("blenda", "actionBar!=null ");
                 if (mSelectedTab == 0) {
                     actionBar.setTitle(mContext.getResources().getString(R.string.register_product_main_title));
                 } else {
                     actionBar.setTitle(mContext.getResources().getString(R.string.register_product_sub_title));
                 }
        
                 actionBar.setDisplayHomeAsUpEnabled(bShowHomeAsUp);
                 if (mSelectedTab != 0) {
                     actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                             ActionBar.DISPLAY_HOME_AS_UP);
                 }
                 actionBar.setDisplayShowHomeEnabled(false);
             }
             mTabHost.setCurrentTab(pageId);
         }
        
        /**
         * Finds the visible page fragment, forwards the Up or Back press to it, then hides the
         * soft keyboard using that fragment's window token.
         */
        public void onHomeAsUp() {
            Log.d(TAG, "onHOmeAsuUP");
            Activity hostActivity = (Activity)mContext;
            FragmentManager fm = hostActivity.getFragmentManager();
            for (int i = 0; i < mTabs.size(); i++) {
                String tag = mFragmentTags[i];
                Fragment f = fm.findFragmentByTag(tag);

                // Only the shown page reacts. Any fragment that is not RegisterProductFragment is
                // treated as the startup fragment, since mClss holds just these two classes.
                if (f != null && f.isVisible()) {
                    if (f instanceof RegisterProductFragment) {
                        Log.d(TAG, "RegisterProductFragment onHOmeAsuUP");
                        ((RegisterProductFragment)f).onHomeAsUp();
                    } else {
                        Log.d(TAG, "RegisterProductStartupFragment onHOmeAsuUP");
                        ((RegisterProductStartupFragment)f).onHomeAsUp();
                    }

                    // Failures, such as a fragment whose getView returns null, are logged instead
                    // of propagating.
                    try {
                        InputMethodManager mInputMethodManager = (InputMethodManager)mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (null != mInputMethodManager) {
                            mInputMethodManager.hideSoftInputFromWindow(f.getView()
                                    .getWindowToken(), 0);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onHomeAsUp Exception:" + e.toString());
                    }
                }
            }
        }
        
        /**
         * Read when saving state and when sizing the strip.
         */
        public int getCurrentTab() {
            return mTabHost.getCurrentTab();
        }
        
        /**
         * Pairs a page's fragment class with the arguments passed to Fragment.instantiate.
         */
        final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, int position) {
                this.clss = _class;
                this.args = new Bundle();
                this.args.putInt("tab_position", position);
            }
            
        }
        
        /**
         * Returns a new zero-size empty view for every tag, as a placeholder behind the fragment.
         */
        class tabFactory implements TabHost.TabContentFactory {

            private final Context mContext;

            public tabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }

        }
    }
}

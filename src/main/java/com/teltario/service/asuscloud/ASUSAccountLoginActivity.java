/*
 * Runs the account sign-in screen as an account-authenticator activity with three pages: startup,
 * register and sign in. The pages live in a TabHost whose tabs hold only empty placeholder views,
 * and TabsAdapter swaps the matching Fragment into the tab content area on each tab change.
 * onCreate reads the intent extras and may finish early through isRelogin when a usable account
 * already exists; initView then builds the layout and picks the first page. onResume turns to the
 * selected page, resizes the colored header strips and checks connectivity. Hosted fragments reach
 * the activity through AsusLoginProxy to store and read the entered user name and password.
 */
package com.teltario.service.asuscloud;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.client.AccountFragment;
import com.teltario.service.asuscloud.client.AsusLoginFragment;
import com.teltario.service.asuscloud.client.AsusLoginProxy;
import com.teltario.service.asuscloud.client.AsusRegisterFragment;
import com.teltario.service.asuscloud.client.AsusStartupFragment;

import java.util.ArrayList;

public class ASUSAccountLoginActivity extends AccountAuthenticatorActivity implements AsusLoginProxy {
	private static final String TAG = ASUSAccountLoginActivity.class.getSimpleName();
	private Context mContext;
	private TabsAdapter mTabAdapter;
	/**
	 * Filled from the package's own versionName in onCreate and shared statically; it stays null
	 * if the lookup fails.
	 */
	public static String mVersionName;

	private String mAuthTokenLable;

	public String getmAuthTokenLable() {
		return mAuthTokenLable;
	}

	/**
	 * Page ids double as tab indices: each matches the position of its tag and class in
	 * TabsAdapter's arrays, and ID_NOACTION marks that no page has been chosen yet.
	 */
	public final int ID_NOACTION = -1;
	public final int ID_STARTUP = 0;
	public final int ID_REGISTER = 1;
	public final int ID_SIGNIN = 2;

	/**
	 * Current page id; restored from saved state, defaulted to ID_STARTUP in initView and updated
	 * by TabsAdapter.turnToPage.
	 */
	private int mSelectedTab = -1;

	private String mUserName = null;
	private String mPassword = null;
	private String mChoosedGoogleId;
	/**
	 * True only for the initView call made from onCreate, so the intent's KEY_EVENT chooses the
	 * page on first creation but not when a configuration change rebuilds the view.
	 */
	private boolean mFromOnCreate = false;
	private String mInvoker;

	/**
	 * Together with SDK 23 or later, a value of 3 or more selects the layout with two separate
	 * header strips and skips the custom theme.
	 */
	private int mSetupwizardVersion = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSetupwizardVersion = TokenUtils.getSetupwizardVersion(this);
		// setTheme has to run before any content view is set, which initView does later in this
		// method.
		if (Build.VERSION.SDK_INT < 23 || mSetupwizardVersion < 3) {
			setTheme(R.style.AsusAccountTheme);
		}		
		mFromOnCreate = true;

		if (savedInstanceState != null) {
			// Page saved by onSaveInstanceState; it replaces the default but can still be
			// overridden by KEY_EVENT in initView.
			mSelectedTab = savedInstanceState.getInt("selected_tab", ID_NOACTION);
		}

		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			mVersionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Intent tempIntent = getIntent();
		Bundle options = tempIntent.getExtras();
		if (options != null) {
			mInvoker = options.getString("INVOKER", null);
			// With extras the rotation flag comes from ROTATABLE, which yields false when absent;
			// without extras it comes from a boolean resource.
			mRotatable = options.getBoolean("ROTATABLE");
			Log.d("morgan", "option is not null, mInvoker: " + mInvoker + ", mRotatable: " + mRotatable);
		} else {
			mRotatable = getResources().getBoolean(R.bool.ratatable);
			Log.d("morgan", "option is null, mRotatable: " + mRotatable);
		}
		TokenUtils.setRotatable(this, mRotatable);

		// An already usable account ends the activity; when the invoker string is
		// product_register_skip, result code 18 is also returned with the add-account intent.
		if (isRelogin()) {
			Intent intent1 = new Intent("com.teltario.accounts.addasus");
			String invoker = getInvoker();
			if (invoker != null && invoker.length() > 0 && invoker.equals("product_register_skip")) {
				Log.d(TAG, "send ASUS_ACCOUnt_LOGIN_SUCCESS_FROM_LOGIN in onAcitivity result");
				setResult(18, intent1);
			}
			finish();
			Toast.makeText(ASUSAccountLoginActivity.this, getResources().getString(R.string.asus_account_only_one_alert), Toast.LENGTH_LONG).show();
		}
		initView();
	}
	
	private boolean mRotatable = false;
	/**
	 * Returns true after showing the no-network dialog when there is no active network that is
	 * connected or connecting; any network type counts, not only Wi-Fi.
	 */
	private boolean checkWiFiNetwork() {
		boolean isError = true;
		ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = CM.getActiveNetworkInfo();
		if (info == null || !info.isConnectedOrConnecting()) {	    	
			TokenUtils.alertWiFiDialog(this, this.getString(R.string.no_network));
			isError = true;
		} else {
			isError = false;
		}
		return isError;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Saves the tab host's index, which equals the page id, for onCreate to restore.
			outState.putInt("selected_tab", mTabAdapter.getCurrentTab());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only the startup page re-inflates its layout on a configuration change; other pages keep
		// their views and just get the header strips resized.
		if (mSelectedTab == ID_STARTUP) {
			mFromOnCreate = false;
			initView();
		}
		updateColorfulTextView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The action-bar up button is routed to whichever page fragment is visible, the same
			// as the back key.
			case android.R.id.home:
				mTabAdapter.onHomeAsUp();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void turnToPage(int page) {
		try {
			// Exceptions are logged and swallowed, so a failed switch leaves the current page
			// shown.
			mTabAdapter.turnToPage(page);
		} catch (Exception e) {
			Log.e(TAG, "turnToPage Exception:" + e.toString());
		}
	}

	@SuppressLint("ResourceAsColor")
	private void updateColorfulTextView() {					
		TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
		if (textViewColorful != null) {
			TextView textViewColorful2 = null;
	    	if (Build.VERSION.SDK_INT >= 23 && mSetupwizardVersion >= 3) {
	    		textViewColorful2 = (TextView) findViewById(R.id.textViewColorful2);
	    		if (textViewColorful2 == null) {
	    			return;
	    		}
	    	}
	        int statusH = getStatusBarHeight();
	        int actionbarH = getActionBarHeight();
			Log.d(TAG, "updateColorfulTextView, statusH: " + statusH + ", actionbarH: " + actionbarH);
			int iTab = mTabAdapter.getCurrentTab();
	    	if (Build.VERSION.SDK_INT >= 23 && mSetupwizardVersion >= 3 && iTab == ID_STARTUP) {
	    		statusH = 0;
	    		actionbarH = 0;
	    	}
			Log.d(TAG, "updateColorfulTextView2, statusH: " + statusH + ", actionbarH: " + actionbarH);
	    	if (Build.VERSION.SDK_INT >= 23 && mSetupwizardVersion >= 3) {
	    		textViewColorful.setHeight(statusH);
	    		textViewColorful2.setHeight(actionbarH);
	    	} else {
	    		textViewColorful.setHeight(statusH + actionbarH);
	    	}
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			
			// The background color is only applied on API 18 and later.
			if (sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
		    	if (Build.VERSION.SDK_INT >= 23 && mSetupwizardVersion >= 3) {
		    		textViewColorful.setBackgroundColor(mContext.getResources().getColor(R.color.asus_btn_color));
		    		if (ASUSAccountLoginActivity.this.ID_REGISTER == iTab) {
			    		textViewColorful2.setText(R.string.asusaccount_app_name);
			    	} else if (ASUSAccountLoginActivity.this.ID_SIGNIN == iTab) {
			    		textViewColorful2.setText(R.string.asusaccount_app_name);
			    	} else {
			    		textViewColorful2.setText("");
			    	}
		    	} else {
		    		textViewColorful.setBackgroundColor(mContext.getResources().getColor(R.color.theme_color));
		    	}		    	
			}
		}
	}

	/**
	 * Inflates the layout for the setup wizard mode, then builds a new TabsAdapter because the tab
	 * host is looked up in the freshly set content view. The page is the saved or current one,
	 * else startup; on first creation a KEY_EVENT of register or sign_in overrides it.
	 */
	private void initView() {
    	if (Build.VERSION.SDK_INT >= 23 && mSetupwizardVersion >= 3) {
    		setContentView(R.layout.asus_account_activity_m);
    	} else {
    		setContentView(R.layout.asus_account_activity);
    	}
		if (mSelectedTab == ID_NOACTION) {
			mSelectedTab = ID_STARTUP;
		}

		Intent intent1 = getIntent();
		Bundle options = intent1.getExtras();
		mContext = this;
		mTabAdapter = new TabsAdapter( this);
		
		if(mFromOnCreate && options != null){
			String event = options.getString("KEY_EVENT", null);
			if (event != null && event.length() > 0) {
				if (event.equals("register")) {
					mSelectedTab = ID_REGISTER;	
				}
				if (event.equals("sign_in")) {
					mSelectedTab = ID_SIGNIN;
				}
			}
		}
		// This must follow setContentView because the adapter's constructor finds the tab host in
		// the current layout.
		mTabAdapter.setup(mSelectedTab);
	}

	public String getChoosedGoogleId() {
		return mChoosedGoogleId;
	}

	public void setChoosedGoogleId(String googleId) {
		mChoosedGoogleId = googleId;
	}

	public String getInvoker() {
		return mInvoker;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume so the action bar title and up button match the page; the strips are
		// resized afterwards because they read the current tab.
		turnToPage(mSelectedTab);
		updateColorfulTextView();
		checkWiFiNetwork();
	}

	private int getStatusBarHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		int statusBarHeight = 0;
		// The status bar height is only counted on the default display and is read from the
		// platform dimension resource; it is 0 when that resource is missing.
		if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return statusBarHeight;
	}

	private int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		// Resolves the theme's action bar size attribute to its resource id and converts that
		// dimension to pixels.
		getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
		return actionBarHeight;
	}

	/**
	 * Bridges the TabHost and the fragment manager; the tabs carry no content of their own, and
	 * the fragment manager holds the real pages under the tag strings.
	 */
	private class TabsAdapter implements TabHost.OnTabChangeListener {
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		/**
		 * Both arrays are indexed by page id and must keep the order ID_STARTUP, ID_REGISTER,
		 * ID_SIGNIN.
		 */
		private String[] mFragmentTags = new String[] { AsusStartupFragment.TAG, AsusRegisterFragment.TAG, AsusLoginFragment.TAG };
		Class<?>[] mClss = new Class[] { AsusStartupFragment.class, AsusRegisterFragment.class, AsusLoginFragment.class };
		private Context mContext;
		private TabHost mTabHost;

		/**
		 * Hands the page index to the fragment through the tab_position argument.
		 */
		final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo( Class<?> _class, int position) {
				clss = _class;
				args = new Bundle();
				args.putInt("tab_position", position);
			}
		}

		/**
		 * Supplies an empty zero-size view for each tab, since the visible page is the fragment
		 * placed in the tab content area.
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

		public TabsAdapter(Activity activity) {
			mContext = activity;
			mTabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		}

		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Creates a fresh fragment by class name on each call; onTabChanged only calls it when
			// no fragment with that tag exists yet.
			Fragment f = Fragment.instantiate(mContext, info.clss.getName(), info.args);
			return f;
		}

		public void addTab(int position) {
			TabHost.TabSpec tab = mTabHost.newTabSpec(mFragmentTags[position]);
			Class<?> clss = mClss[position];
			tab.setIndicator(new View(mContext));
			tab.setContent(new tabFactory(mContext));

			TabInfo info = new TabInfo(clss, position);
			mTabs.add(info);
			mTabHost.addTab(tab);
		}

		/**
		 * TabHost.setup must run before tabs are added, and tabs are added in array order so that
		 * the tab index equals the page id. ID_NOACTION or any other value leaves the host's
		 * default tab.
		 */
		public void setup(int index) {
			mTabHost.setup();
			mTabHost.setOnTabChangedListener(this);
			for (int i = 0; i < mFragmentTags.length; i++) {
				addTab(i);
			}
			switch (index) {
				case ID_STARTUP:
					mTabHost.setCurrentTab(ID_STARTUP);
					break;
				case ID_REGISTER:
					mTabHost.setCurrentTab(ID_REGISTER);
					break;
				case ID_SIGNIN:
					mTabHost.setCurrentTab(ID_SIGNIN);
					break;
				default:
					break;
			}
		}

		@Override
		public void onTabChanged(String tabId) {
			onPageSelected();
			Activity hostActivity = (Activity) mContext;
			FragmentManager fm = hostActivity.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Every page fragment found is detached first, then the selected one is reattached, or
			// is created and placed in the tab content area if it was never added, so at most one
			// page stays attached.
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
			ft.commit();
			// In the newer layout the strip text and heights depend on the page, so they are
			// refreshed after each switch.
			if (Build.VERSION.SDK_INT >= 23 && mSetupwizardVersion >= 3) {
				updateColorfulTextView();
			}
		}

		public void onPageSelected() {
			// Keeps focus from entering the invisible tab indicators.
			mTabHost.getTabWidget().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
		
		/**
		 * Records the page, sets the action bar title and the up button (hidden only on startup),
		 * then selects the tab, which runs onTabChanged when the tab differs. An unknown page
		 * leaves mSelectedTab unchanged and sets a null title.
		 */
		public void turnToPage(int page) {
			ActionBar actionBar = getActionBar();
			Boolean showHomeAsUp = true;
			String title = null;
			switch (page) {
				case ID_STARTUP:
					mSelectedTab = ID_STARTUP;
					showHomeAsUp = false;
					title = mContext.getResources().getString(R.string.asusaccount_app_name);
					break;
				case ID_REGISTER:
					mSelectedTab = ID_REGISTER;
					showHomeAsUp = true;
					title = "ASUS ZenUI Services";
					break;
				case ID_SIGNIN:
					mSelectedTab = ID_SIGNIN;
					showHomeAsUp = true;
					title = "ASUS ZenUI Services";
					break;
				default:
					break;
			}
			if(actionBar != null){
				actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
				actionBar.setTitle(title);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.show();
			}
			mTabHost.setCurrentTab(page);
		}

		public void onHomeAsUp() {
			Activity hostActivity = (Activity) mContext;
			FragmentManager fm = hostActivity.getFragmentManager();
			for (int i = 0; i < mTabs.size(); i++) {
				String tag = mFragmentTags[i];
				// Every page fragment is cast to AccountFragment, so each page class must extend
				// it.
				AccountFragment f = (AccountFragment) fm.findFragmentByTag(tag);
				if (f != null && f.isVisible()) {
					f.onHomeAsUp();
					// The soft keyboard is hidden after the visible page handles the up
					// navigation.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(f.getView().getWindowToken(), 0);
				}
			}
		}

		public int getCurrentTab() {
			return mTabHost.getCurrentTab();
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to the visible page instead of closing the activity directly.
		mTabAdapter.onHomeAsUp();
	}

	// Removes accounts lacking tokens; true when a valid account already exists and no refresh was requested.
	public boolean isRelogin() {		
		Intent intent = getIntent();
		AccountManager mAccountManager = AccountManager.get(this);
		// Stores the requested token label as a side effect, which getmAuthTokenLable later
		// returns.
		mAuthTokenLable = intent.getStringExtra(AccountManager.KEY_AUTH_TOKEN_LABEL);
		Account[] accounts = mAccountManager.getAccountsByType("com.teltario.account.asusservice");
		boolean refresh = intent.getBooleanExtra("REFRESH", false);

		boolean constraint = false;
		String token;
		boolean noToken = false;
		for(Account account: accounts){
			// An account counts as usable only when both token types are cached. The second token
			// is checked only when the first is present, and an empty result from the last check
			// removes the account. Example: first token present, second missing, so the account is
			// removed and the method returns false.
			token = mAccountManager.peekAuthToken(account, "com.teltario.asusservice.aws");
			if(!TextUtils.isEmpty(token)){
				token = mAccountManager.peekAuthToken(account, "com.teltario.asusservice.aae");
			}
			if(TextUtils.isEmpty(token)){
				mAccountManager.removeAccount(account, null, null);
				noToken = true;
			}
		}

		// Any removal forces false so the user signs in again, and REFRESH forces false even when
		// a usable account exists.
		if(!noToken && accounts != null && accounts.length > 0 && !refresh){
			constraint = true;
		}
		return constraint;
	}

	@Override
	public void setUserInfo(String userName, String password) {
		mUserName = userName;
		mPassword = password;
	}

	@Override
	public String getUserName() {
		return mUserName;
	}

	@Override
	public String getPassword() {
		return mPassword;
	}
}

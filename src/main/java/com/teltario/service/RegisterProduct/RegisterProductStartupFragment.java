/*
 * Entry page of the product registration flow, offering create account, use existing account, skip
 * and back. With API 23 or higher and setup wizard version 3 or higher it inflates the setup
 * wizard layout and takes skip and back from its navigation bar; otherwise it uses a plain layout
 * with image buttons. Account screens are opened with the "com.teltario.accounts.addasus" action,
 * and their result codes come back to onActivityResult, which moves to page 1 or finishes. The
 * activity's last state, 14 or 15, changes what skip and back return.
 */
package com.teltario.service.RegisterProduct;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.view.NavigationBar;
import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;

public class RegisterProductStartupFragment extends Fragment{
	
	Button bt_createAccount;
	ImageButton bt_back;
	Button mBtBack;
	ImageButton bt_skip;
	Button mBtSkip;
	Button bt_useExistAccount;
	Context mContext;
	private final String TAG = "RegisterProductStartupFragment";
	/**
	 * onActivityResult does not check which request code came back; it branches only on the result
	 * code.
	 */
	private final int REQUEST_SIGHIN = 1;
	private final int REQUEST_REGISTER = 2;
	/**
	 * Replaced in onCreateView by the version TokenUtils reports.
	 */
	private int mSetupwizardVersion = 2;
	ScrollView sv_info;
	TextView tvttt;
	SetupWizardLayout mSetupWizardLayout;
	NavigationBar mNvBar;
	
	@Override
    public void onCreate ( Bundle savedInstanceState){
		super.onCreate( savedInstanceState);
		mContext = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSetupwizardVersion = TokenUtils.getSetupwizardVersion(getActivity());
		View rootView;
		// Both conditions are needed; API 23 with version 2 still gets the plain layout. This test
		// must match the one below so the casts fit the inflated layout.
		if (Build.VERSION.SDK_INT >= 23 && mSetupwizardVersion >= 3) {
			rootView = inflater.inflate(R.layout.register_product_startup_fragment_m, container, false);
		} else {
			rootView = inflater.inflate(R.layout.register_product_startup_fragment, container, false);
		}

		bt_createAccount= (Button)rootView.findViewById(R.id.create_button);
		bt_useExistAccount = (Button)rootView.findViewById(R.id.use_exist_button);

		if (Build.VERSION.SDK_INT >= 23 && mSetupwizardVersion >= 3) {
			// The root of the wizard layout must be a SetupWizardLayout, or this cast throws.
			mSetupWizardLayout = (SetupWizardLayout)rootView;
			mNvBar = (NavigationBar)mSetupWizardLayout.getNavigationBar();

			// In the wizard layout the navigation bar's next button serves as skip.
			mBtSkip = mNvBar.getNextButton();
			mBtBack = mNvBar.getBackButton();
		} else {
			bt_skip= (ImageButton)rootView.findViewById(R.id.skip);
			bt_back= (ImageButton)rootView.findViewById(R.id.back);
		}
		sv_info = (ScrollView) rootView.findViewById(R.id.info_content);
		tvttt= (TextView) rootView.findViewById(R.id.info);
		// Lets the info text scroll by itself.
		tvttt.setMovementMethod(new ScrollingMovementMethod());

		bt_createAccount.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Opens the sign-up flow; its result is handled in onActivityResult.
				Intent intentSignup = new Intent("com.teltario.accounts.addasus");
				intentSignup.putExtra("KEY_EVENT", "register");
				intentSignup.putExtra("INVOKER", "product_register");
		        intentSignup.putExtra("ROTATABLE", ((ProductRegisterActivity) getActivity()).getRotatable());
				startActivityForResult(intentSignup, REQUEST_REGISTER);
			}
			
		});
		
		bt_useExistAccount.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				
				// With an existing account, goes straight to page 1 (serial entry); otherwise
				// opens sign-in first.
				if(hasAsusAccount()){
					AsusRegisterProxy proxy = (AsusRegisterProxy)getActivity();
					proxy.turnToPage(1);
				}
				else{
					Intent intentSignin = new Intent("com.teltario.accounts.addasus");
					intentSignin.putExtra("KEY_EVENT", "sign_in");
					intentSignin.putExtra("INVOKER", "product_register");
					intentSignin.putExtra("ROTATABLE", ((ProductRegisterActivity) getActivity()).getRotatable());
					startActivityForResult(intentSignin, REQUEST_SIGHIN);
				}
			}
			
		});

		// Only one skip and one back button exist for a given layout, so the null checks pick
		// which ones get listeners.
		if (bt_skip != null) {
			bt_skip.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					btSkipOnClick(view);
				}				
			});
		}
		if(mBtSkip != null) {
			mBtSkip.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					btSkipOnClick(view);
				}
			});
		}
		if (bt_back != null) {
			bt_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					btBackOnClick(view);
				}
			});
		}
		if(mBtBack != null) {
			mBtBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					btBackOnClick(view);
				}
			});
		}
        return rootView;
    }

	/**
	 * After lastState 14 or 15, skip finishes with 14 right away. Otherwise it opens the account
	 * screen with the skip event, and that result is handled like sign-in.
	 */
	private void btSkipOnClick(View view) {
		int lastState = ((ProductRegisterActivity)getActivity()).getLastState();
		if(lastState == 14 || lastState == 15) {
			Intent intent = new Intent("com.teltario.accounts.productregister");
			((ProductRegisterActivity) getActivity()).setResult(14, intent);
			getActivity().finish();
		} else {
			Intent intentSignin = new Intent("com.teltario.accounts.addasus");
			intentSignin.putExtra("KEY_EVENT", "skip");
			intentSignin.putExtra("INVOKER", "product_register_skip");
			intentSignin.putExtra("ROTATABLE", ((ProductRegisterActivity) getActivity()).getRotatable());
			startActivityForResult(intentSignin, REQUEST_SIGHIN);
		}
	}

	/**
	 * Finishes with 15 when lastState is 14 or 15, else with 12.
	 */
	private void btBackOnClick(View view) {
		int lastState = ((ProductRegisterActivity)getActivity()).getLastState();
		if(lastState == 14 || lastState == 15) {
			Intent intent = new Intent("com.teltario.accounts.productregister");
			((ProductRegisterActivity)getActivity()).setResult(15, intent);
			getActivity().finish();
		} else {
			Intent intent = new Intent("com.teltario.accounts.productregister");
			((ProductRegisterActivity) getActivity()).setResult(12, intent);
			getActivity().finish();

		}
	}

	/**
	 * True when at least one account of the type exists.
	 */
	private boolean hasAsusAccount() {
		AccountManager accountManager=AccountManager.get(mContext);
		Account [] accounts = accountManager.getAccountsByType("com.teltario.account.asusservice");
		
		if(accounts != null && accounts.length > 0){
			return true;
		}
		return false;
	}
	
	@Override 
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		Log.d("debuglog","requestCode: "+requestCode +"; resultCode: "+resultCode);
		getActivity();
		if(resultCode == Activity.RESULT_OK){
			((AsusRegisterProxy)getActivity()).turnToPage(1);
			((ProductRegisterActivity)getActivity()).setLastState(14);
		}else if(resultCode == 11){
			Intent resultIntent = new Intent("com.teltario.accounts.productregister");
			((ProductRegisterActivity)getActivity()).setResult(11, resultIntent);
			getActivity().finish();
		}
		else if(resultCode == 18){
			Log.d(TAG, "get ASUS_ACCOUNT_LOGIN_SUCCESS_FROM_LOGIN in onAcitivity result");
			Intent resultIntent = new Intent("com.teltario.accounts.productregister");
			((ProductRegisterActivity)getActivity()).setResult(14, resultIntent);
			getActivity().finish();

		}
	}
	
	/**
	 * Same mapping as btBackOnClick: 15 after lastState 14 or 15, otherwise 12.
	 */
	private void setResult(){
		int lastState = ((ProductRegisterActivity)getActivity()).getLastState();
		if(lastState == 14 || lastState == 15) {
			Intent intent = new Intent("com.teltario.accounts.productregister");
			((ProductRegisterActivity)getActivity()).setResult(15, intent);
			getActivity().finish();
		} else {
			Intent intent = new Intent("com.teltario.accounts.productregister");
			((ProductRegisterActivity)getActivity()).setResult(12, intent);
			getActivity().finish();
		}
	}
	
	public void onHomeAsUp(){
		setResult();
	}
	@Override 
	public void onDestroy (){
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override 
	public void onResume (){
		super.onResume();
		Log.d(TAG, "isvisible: "+isVisible());
		Log.d(TAG, "onResume");
	}
	
}

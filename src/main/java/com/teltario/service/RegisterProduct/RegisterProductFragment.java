/*
 * Collects a serial number and files a product registration for the first account of the service
 * type, using tokens already cached in AccountManager. Tapping done starts the registration task
 * at once when the cached app token holds a user ticket. Otherwise it runs ASUSLoginTask to get a
 * fresh token and then calls register. Either way the form stays hidden behind a loading panel
 * until onRegisterCallBack gets the outcome on the InnerCNN bus, then finishes the activity or
 * restores the form with an error. The fragment is on that bus only between onCreate and
 * onDestroy.
 */
package com.teltario.service.RegisterProduct;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.asuscloud.client.AWSJsonToken;
import com.teltario.service.asuscloud.registerhelper.ASUSRegisterTask;
import com.teltario.service.cloudstorage.homecloud.AppToken;
import com.teltario.service.asuscloud.registerhelper.InnerCNN;
import com.teltario.service.asuscloud.registerhelper.RegisterCallBack;
import com.teltario.service.asuscloud.registerhelper.RegisterRequestInfo;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

/**
 * Screen where the user enters a product serial number and registers it for the first account of
 * type "com.teltario.account.asusservice". The outcome arrives on the InnerCNN bus and ends the
 * activity with result 13 (registered) or 14 (not registered).
 */
public class RegisterProductFragment extends Fragment{
	
	/**
	 * Cached across view recreations: onCreateView inflates and wires it only once, and
	 * onDestroyView detaches it so the same instance can be returned again.
	 */
	private View rootView;
	private Context mContext;
	private EditText et_sn;
	private TextView tv_errMsg;
	private Button bt_skip;
	private Button bt_done;
	private LinearLayout ll_register_ui;
	private LinearLayout ll_loading;
	private LinearLayout ll_sn;
    /**
     * Serial captured at the last done tap; register reads it after the login task finishes, so it
     * must be set before that task starts.
     */
    private String registerSN;
    /**
     * Device serial captured by resetView; onHomeAsUp uses it to refill the field and to decide
     * whether skip is shown.
     */
    private String mSerialNumber=null;
	private static final String TAG_DATE_PICKER = "DatePickerDialog";
	private final String TAG = "RegisterProductFragment";
	
	@Override
    public void onCreate ( Bundle savedInstanceState){
		super.onCreate( savedInstanceState);
		Log.d(TAG, "onCreate");
		mContext = getActivity();
	    // Lets onRegisterCallBack receive RegisterCallBack events; onDestroy unregisters, so no
	    // events reach this instance after that.
	    InnerCNN.getInnerBus().register(this);
	}
	
	@Override 
	public void onDestroyView() {
		// The cached rootView must be removed from its old parent here, because a view can have
		// only one parent and onCreateView will return it again.
		Log.d(TAG, "onDestroyView");
		super.onDestroyView();
		((ViewGroup) rootView.getParent()).removeView(rootView);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Inflation and listener wiring happen only on the first call; later calls reuse the same
        // widgets.
        if (rootView == null) {
             rootView = inflater.inflate(R.layout.register_product_fragment, container, false);
			 initView();
        }
        
        // Runs on every call, so the serial field is refilled each time the view is shown.
        resetView();
        return rootView;
    }
	
	/**
	 * Binds every widget field; resetView and both listeners dereference them, so this must run
	 * first.
	 */
	private void initView(){
		ll_sn = (LinearLayout) rootView.findViewById(R.id.product_sn_linearlayout);
		ll_loading = (LinearLayout) rootView.findViewById(R.id.loading);
		ll_register_ui = (LinearLayout) rootView.findViewById(R.id.register_ui);
		tv_errMsg = (TextView) rootView.findViewById(R.id.register_error_message_text);
		bt_skip = (Button)rootView.findViewById(R.id.skip_register);
		bt_done = (Button)rootView.findViewById(R.id.done);
		et_sn= (EditText) rootView.findViewById(R.id.product_sn_edit);


		Log.d("RegisterProductFragment", "initView");
		bt_skip.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					// A keyboard-hiding failure is only logged, so skip still finishes the
					// activity.
					InputMethodManager mInputMethodManager = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(mInputMethodManager!=null)
	 					mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}catch(Exception e){
					Log.e(TAG,"on skip Exception:"+e.toString());
				}
		    	// Finishes the activity with result 14.
		    	setResult(false);
		    }
		});  
		bt_done.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					InputMethodManager mInputMethodManager = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(mInputMethodManager!=null)
	 					mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}catch(Exception e){
					Log.e(TAG,"on skip Exception:"+e.toString());
				}
				// No trimming is done, so a field of spaces counts as input; only a truly empty
				// field shows error message 0.
				String inputSN=et_sn.getText().toString();
				registerSN=inputSN;
				if(registerSN!=null&&registerSN.length()!=0){
					AccountManager mAccountManager=AccountManager.get(mContext);
					// Only the first account of the type is used; with none, the user is sent back
					// to page 0.
					Account [] accounts = mAccountManager.getAccountsByType("com.teltario.account.asusservice");
		        	if(accounts!=null&&accounts.length>0){
		        		Account account = accounts[0];
						// peekAuthToken reads only cached tokens, without prompting or network
						// access; either result may be null.
						String jasonToken_aws = mAccountManager.peekAuthToken(account,"com.teltario.asusservice.aws");
						String jasonToken_aae = mAccountManager.peekAuthToken(account,"com.teltario.asusservice.aae");
						AESEncryptor encryptor = new AESEncryptor(mContext);
		            	HashMap<String, String> tokens = AWSJsonToken.getToken(jasonToken_aws);  
		                String userName = account.name;  
		                String password = encryptor.decryption(tokens.get(AWSJsonToken.PASSWORD).toString());  


			        	AppToken appToken = AppToken.parse(jasonToken_aae);
			        	// A ticket in the cached app token lets registration start now; without
			        	// one, the login task fetches a new token and register continues the flow.
			        	if(null!=appToken.getUserTicket()){
			        		RegisterRequestInfo registerRequestInfo = new RegisterRequestInfo();
			        		registerRequestInfo.setCallerID("CALLER_ID_PLACEHOLDER");
			        		registerRequestInfo.setCallerPW("CALLER_PW_PLACEHOLDER");
			        		registerRequestInfo.setTicket(appToken.getUserTicket());
			        		registerRequestInfo.setCUSID(appToken.getCusId());
			        		registerRequestInfo.setSN(inputSN);
				        	Log.d(TAG, "cusid: "+appToken.getCusId()+"; sn: "+inputSN);
			        		ASUSRegisterTask registerHelper = new ASUSRegisterTask(registerRequestInfo);
			        		registerHelper.execute();

							// Hides the form and shows loading until onRegisterCallBack or
							// onHomeAsUp brings it back.
							ll_register_ui.setVisibility(View.INVISIBLE);
				    		bt_skip.setVisibility(View.INVISIBLE);
				    		bt_done.setVisibility(View.INVISIBLE);
							ll_loading.setVisibility(View.VISIBLE);	   
				    	}else{
				    		Log.d(TAG, "ticket is null");
				    		ASUSLoginTask task = new ASUSLoginTask();
				    		
							task.execute(account);
				    		ll_register_ui.setVisibility(View.INVISIBLE);
				    		bt_skip.setVisibility(View.INVISIBLE);
				    		bt_done.setVisibility(View.INVISIBLE);
				    		ll_loading.setVisibility(View.VISIBLE);	
				    	}
		        	}
		        	else {
		        		// Requires the host activity to implement AsusRegisterProxy, or this cast
		        		// throws ClassCastException.
		        		AsusRegisterProxy proxy = (AsusRegisterProxy)getActivity();
		        		proxy.turnToPage(0);
		        	}
				}else{
	        		tv_errMsg.setText(mContext.getResources().getString(R.string.register_product_err_msg_0));
	        		tv_errMsg.setVisibility(View.VISIBLE);
				}
			}
			
		});

		

	}
	
	 /**
	  * Runs authentication off the UI thread: decrypts the stored password from the cached token
	  * and signs in again for a new app token, returning it or null. onPostExecute runs on the UI
	  * thread and hands the result to register.
	  */
	 public class ASUSLoginTask extends AsyncTask<Object, Void, String> {
	        @Override
	        protected String doInBackground(Object... args) {
	        	Account acc = (Account) args[0];
	        	String jasonToken_aws = AccountManager.get(mContext).peekAuthToken(acc,"com.teltario.asusservice.aws");
	        	AESEncryptor encryptor = new AESEncryptor(mContext);
            	HashMap<String, String> tokens = AWSJsonToken.getToken(jasonToken_aws);  
                String userName = acc.name;  
                String password = encryptor.decryption(tokens.get(AWSJsonToken.PASSWORD).toString());  
	        	AAEAuthenticator authenticatorAAE = new AAEAuthenticator(mContext);
				Bundle dataAAE = authenticatorAAE.AAEAuthentication(userName, password,1);
				// Null when the returned bundle lacks this key; register treats null as failure
				// and shows error message 9.
				String aaeToken_g = dataAAE.getString("com.teltario.asusservice.aae", null);
	        	Log.d(TAG, "get aaeToken: "+(aaeToken_g!=null));
				return aaeToken_g;
	        }
	        @Override
	        protected void onPostExecute(String result) {
	        	
	        	register(result);
	        	
	        }
	    }
	 /**
	  * A null token restores the form with error message 9. Otherwise the ticket and customer id
	  * are parsed out and the registration task is started. A null ticket is only logged and the
	  * request is still sent.
	  */
	 private void register(String token){
     	Log.d(TAG, "token present: "+(token!=null));
     	if(token==null){
     		Log.d(TAG, "register token is null");
     		String errMsg = mContext.getResources().getString(R.string.register_product_err_msg_9);
			tv_errMsg.setText(errMsg);
			tv_errMsg.setVisibility(View.VISIBLE);
			ll_register_ui.setVisibility(View.VISIBLE);
			bt_done.setVisibility(View.VISIBLE);
			ll_loading.setVisibility(View.GONE);
			ll_sn.setVisibility(View.VISIBLE);
			bt_skip.setVisibility(View.VISIBLE);
     	}else{
     		// need get ticket and cusID
     		
     		AppToken appToken = AppToken.parse(token);
     		//start register sn
     		RegisterRequestInfo registerRequestInfo = new RegisterRequestInfo();
     		registerRequestInfo.setCallerID("CALLER_ID_PLACEHOLDER");
     		registerRequestInfo.setCallerPW("CALLER_PW_PLACEHOLDER");
     		if(appToken.getUserTicket()==null){
     			Log.d(TAG, "appToken.getUserTicket()==null");
     		}
     		registerRequestInfo.setTicket(appToken.getUserTicket());
     		registerRequestInfo.setCUSID(appToken.getCusId());
     		// Uses the serial saved when done was tapped rather than rereading the field.
     		registerRequestInfo.setSN(registerSN);

         	Log.d(TAG, "cusid: "+appToken.getCusId()+"; sn: "+registerSN);
     		ASUSRegisterTask registerHelper = new ASUSRegisterTask(registerRequestInfo);
     		registerHelper.execute();

     		ll_register_ui.setVisibility(View.INVISIBLE);
    		bt_skip.setVisibility(View.INVISIBLE);
    		bt_done.setVisibility(View.INVISIBLE);
    		ll_loading.setVisibility(View.VISIBLE);	
     		
     	}
	 }

	 /**
	  * A non-empty Build.SERIAL prefills the field and hides skip. A null or empty one clears the
	  * field and shows skip so the user can leave without a serial.
	  */
	 private void resetView(){
		mSerialNumber = Build.SERIAL;
		if (mSerialNumber!=null&&mSerialNumber.length()>0){
			Log.d(TAG, "SerialNumber is :" + mSerialNumber);
	        Log.d(TAG, "et_sn hashcode: " + et_sn.hashCode());
	        Log.d(TAG, "et_sn text: " + et_sn.getText().toString());
			et_sn.setText(mSerialNumber);
	        Log.d(TAG, "et_sn text after reset: " + et_sn.getText().toString());
			ll_sn.setVisibility(View.VISIBLE);
			bt_skip.setVisibility(View.INVISIBLE);
		}
		else{
			Log.d(TAG, "SerialNumber is null");
			et_sn.setText(null);
			ll_sn.setVisibility(View.VISIBLE);
			bt_skip.setVisibility(View.VISIBLE);
		}
	 }
	 @Override 
	 public void onDestroy (){
		 super.onDestroy();
		 Log.d(TAG, "onDestroy");
		 InnerCNN.getInnerBus().unregister(this);
	 }   
	 
	 @Subscribe
	 public void onRegisterCallBack(RegisterCallBack callBack){
		 Log.d(TAG, "status code = "+callBack.getStatusCode()+", message = "+callBack.getMessage());
		 // The status code arrives as a string; a non-numeric value makes Integer.valueOf throw
		 // NumberFormatException here.
		 int statusCode = Integer.valueOf(callBack.getStatusCode());
		 String errMsg;
		// Codes 1, 10 and 12 count as success. Codes 0, 3, 6, 9 and 21 each get their own message,
		// and any other code falls back to message 9. For example, code 10 finishes with result
		// 13, while code 5 shows message 9 and restores the form.
		if(statusCode ==1||statusCode==10||statusCode==12){
			Log.d(TAG, "Register product success");
 			tv_errMsg.setVisibility(View.INVISIBLE);
			setResult(true);
		}else{
			if(statusCode==0){
				errMsg = mContext.getResources().getString(R.string.register_product_err_msg_0);
			}else if(statusCode==3){
				errMsg = mContext.getResources().getString(R.string.register_product_err_msg_3);
			}else if(statusCode==6){
				errMsg = mContext.getResources().getString(R.string.register_product_err_msg_6);
			}else if(statusCode==9){
				errMsg = mContext.getResources().getString(R.string.register_product_err_msg_9);
			}
			else if(statusCode==21){
				errMsg = mContext.getResources().getString(R.string.register_product_err_msg_21);
			}
			else{
				errMsg = mContext.getResources().getString(R.string.register_product_err_msg_9);
			}
			tv_errMsg.setText(errMsg);
			tv_errMsg.setVisibility(View.VISIBLE);
			// Brings the form back so the user can correct the serial and tap done again.
			ll_register_ui.setVisibility(View.VISIBLE);
			bt_done.setVisibility(View.VISIBLE);
			ll_loading.setVisibility(View.GONE);
			ll_sn.setVisibility(View.VISIBLE);
			bt_skip.setVisibility(View.VISIBLE);
		}
	 }
	
	/**
	 * While loading, only brings the form back, with skip hidden when a device serial was read.
	 * Otherwise it restores the field to the device serial, clears the error and returns to page
	 * 0.
	 */
	public void onHomeAsUp(){
		Log.d(TAG, "onHomeAsUp");
    	if(ll_loading.getVisibility() == View.VISIBLE){
			ll_register_ui.setVisibility(View.VISIBLE);
			bt_done.setVisibility(View.VISIBLE);
			ll_loading.setVisibility(View.GONE);
			if(mSerialNumber!=null)
				bt_skip.setVisibility(View.INVISIBLE);
			else
				bt_skip.setVisibility(View.VISIBLE);
        }
    	else{
	    	et_sn.setText(mSerialNumber);
	    	tv_errMsg.setText(null);
	    	tv_errMsg.setVisibility(View.INVISIBLE);
	    	AsusRegisterProxy proxy = (AsusRegisterProxy)getActivity();
			proxy.turnToPage(0);
    	}
	}

	/**
	 * Requires the host to be ProductRegisterActivity; finishing right after setting the code
	 * hands it to whatever started that activity.
	 */
	private void setResult(boolean isOk){
		Intent resultIntent = new Intent("com.teltario.accounts.productregister");
		if(isOk){
			((ProductRegisterActivity)getActivity()).setResult(13, resultIntent);
		}else{
	    	 ((ProductRegisterActivity)getActivity()).setResult(14, resultIntent);
		}
    	getActivity().finish();
	}

	@Override 
	public void onResume (){
		super.onResume();
		Log.d(TAG, "isvisible: "+isVisible());
		Log.d(TAG, "onResume");
	}
	
}

/*
 * Runs a sign-in screen inside the login activity. The user's name and password are checked by a
 * background task against two authentication services. On success the account is written into the
 * system AccountManager, and the activity finishes with a result bundle. Control runs from the
 * sign-in button, or from credentials handed over in onResume, through signinAccount into the
 * login task. The task's bundle comes back to onAuthenticationResult, which leads either to
 * onAuthenticationFailed or to addAccount and setResult. mUsername and mPassword are shared fields
 * that the task reads on its worker thread, so they must be set before the task starts, and
 * checkRelogin runs before every attempt and may finish the activity.
 */
package com.teltario.service.asuscloud.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;
import com.teltario.service.asuscloud.ConstantValue;

public class AsusLoginFragment extends AccountFragment implements
        View.OnClickListener, View.OnFocusChangeListener {

    public static String TAG = AsusLoginFragment.class.getSimpleName();

    private Context mContext;
    private AutoCompleteTextView loginIdEdit;
    private EditText pw;
    private TextView errorMessage;
    private TextView forgetPassword;
    private CheckBox cb_showPasswd;
    private Button signinBtn;
    private LinearLayout loadingView;
    private ScrollView uiView;
    private AccountManager mAccountManager;
    private AESEncryptor mEncryptor;
    private AlertDialog mAlertAbout;
    /**
     * Null until filled from the intent extra, the sign-in button or credentials handed over in
     * onResume; the login task reads it off the UI thread.
     */
    public String mUsername = null;
    /**
     * Held in plain form until addAccount encrypts it for storage and setResult hashes it for the
     * caller.
     */
    private String mPassword = null;
    /**
     * Set only by autoLogin and cleared in setResult, where it decides whether the success toast
     * is shown.
     */
    private boolean isAutoLogin = false;
    private boolean isRemoveAccount = false;
    /**
     * Kept so onHomeAsUp can cancel an attempt in flight; null when no attempt is running or after
     * a cancel.
     */
    private ASUSLoginTask mASUSLoginTask = null;
    /**
     * Success bundle saved by onAuthenticationResult; setResult reads it, so setResult must only
     * be reached after this is assigned.
     */
    private Bundle mResult = null;
    /**
     * Token label requested by the activity; setResult uses it to pick which of the two tokens
     * goes back as the auth token.
     */
    private String mAuthTokenLable = null;

    public AsusLoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first and uses getActivity directly, so it works before mContext is set; if it
        // finishes the activity, the rest of onCreate still runs.
        checkRelogin();
        mContext = getActivity();
        mEncryptor = new AESEncryptor(mContext);
        mAccountManager = AccountManager.get(getActivity()
                .getApplicationContext());
        // The hosting activity must be an ASUSAccountLoginActivity, or this cast throws
        // ClassCastException.
        mAuthTokenLable = ((ASUSAccountLoginActivity) getActivity())
                .getmAuthTokenLable();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.asus_login_fragment,
                container, false);
        initView(rootView);
        // Starts with the form shown and the loading panel hidden, the same state that onHomeAsUp
        // and onAuthenticationFailed restore.
        loadingView.setVisibility(View.INVISIBLE);
        uiView.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loginIdEdit != null) {
            loginIdEdit.setOnFocusChangeListener(null);
        }

        if (pw != null) {
            pw.setOnFocusChangeListener(null);
        }

        mAccountManager = null;
        mEncryptor = null;

        // Dismissing the dialog here keeps it from outliving the fragment.
        if (mAlertAbout != null) {
            mAlertAbout.dismiss();
            mAlertAbout = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than 100000 finishes the hosting activity; only that exact code
        // keeps the login screen open.
        if (resultCode != 100000)
            ((ASUSAccountLoginActivity) getActivity()).finish();

    }

    private void initView(View rootView) {
        loginIdEdit = (AutoCompleteTextView) rootView
                .findViewById(R.id.login_id_edit);
        loginIdEdit.setOnClickListener(this);
        pw = (EditText) rootView.findViewById(R.id.login_password_edit);
        errorMessage = (TextView) rootView.findViewById(R.id.error_message);
        forgetPassword = (TextView) rootView.findViewById(R.id.forget_password);
        forgetPassword.setOnClickListener(this);
        cb_showPasswd = (CheckBox) rootView.findViewById(R.id.login_show_passwd);
        // Switches the password between plain and masked display, then setCursor puts the caret
        // back at the end of the text.
        cb_showPasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cb_showPasswd.isChecked()) {
                    pw.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    pw.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
                setCursor();
            }
        });

        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        uiView = (ScrollView) rootView.findViewById(R.id.login_ui);
        signinBtn = (Button) rootView.findViewById(R.id.sign_in);
        signinBtn.setOnClickListener(this);

        // When the caller names an account, the field is prefilled and made non-focusable, so that
        // name cannot be edited before sign-in.
        mUsername = getActivity().getIntent().getStringExtra("authAccount");

        if (mUsername != null) {
            loginIdEdit.setText(mUsername);
            loginIdEdit.setFocusable(false);
        }
    }

    // Automatically login and add asus account to system account.
    private void autoLogin() {
        // Repeats the relogin check for handed-over credentials and sets the flag that makes
        // setResult show the success toast.
        checkRelogin();
        isAutoLogin = true;
        signinAccount();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int resId = v.getId();
        if (resId == R.id.login_id_edit) {
            if (hasFocus)
                loginIdEdit.showDropDown();
        }
    }

    @Override
    public void onHomeAsUp() {
        Log.d(TAG, "onHomeAsUP");
        // Back while loading cancels the attempt; a cancelled AsyncTask does not run
        // onPostExecute, so its result never reaches onAuthenticationResult. Otherwise a
        // product_register caller gets a plain finish instead of the base behaviour.
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            uiView.setVisibility(View.VISIBLE);
            signinBtn.setVisibility(View.VISIBLE);
            if (mASUSLoginTask != null){
            	mASUSLoginTask.cancel(true);
            	mASUSLoginTask = null;
            }            	
        } else {
            String invoker = ((ASUSAccountLoginActivity) getActivity())
                    .getInvoker();
            if (invoker != null && invoker.length() > 0
                    && invoker.equals("product_register")) {
                getActivity().finish();
            } else {
                super.onHomeAsUp();
            }
        }

    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (R.id.login_id_edit == resId) {
            loginIdEdit.showDropDown();
        } else if (R.id.forget_password == resId) {
            // The forgotten-password page opens in whatever app handles ACTION_VIEW for the link.
            Intent intentForget = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://account.teltario.com/forgot.aspx"));
            startActivity(intentForget);
        } else if (R.id.sign_in == resId) {
            // Hides the keyboard before the loading panel covers the form.
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(loginIdEdit.getWindowToken(), 0);

            // The fields are copied into shared state here because doInBackground reads mUsername
            // and mPassword rather than the views.
            mUsername = loginIdEdit.getText().toString();
            mPassword = pw.getText().toString();

            checkRelogin();
            signinAccount();
        }

    }

    private void signinAccount() {
        // Clears the last error before the new attempt. The loading panel is shown right after
        // execute, and onPostExecute runs on this same UI thread, so the result cannot arrive
        // before the panel appears.
        errorMessage.setText("");
        mASUSLoginTask = new ASUSLoginTask();
        mASUSLoginTask.execute();
        loadingView.setVisibility(View.VISIBLE);
        uiView.setVisibility(View.INVISIBLE);
    }

    public void onAuthenticationResult(Bundle result) {
        // Results are dropped when the fragment is detached or the activity is finishing.
        if ((getActivity() != null)
                && (getActivity() == null || !getActivity().isFinishing())) {
            String accountType = result.getString("accountType");
            String accountName = result.getString("authAccount");
            // A missing code defaults to 5, which onAuthenticationFailed turns into the no-user
            // message.
            int errorCode = result.getInt("errorCode", 5);

            // No account name means the task never took its success branch. For example, an empty
            // username gives errorCode 11 and the no_username text. A bundle with no code here
            // reads as 0 and falls to the default sign-in failed text.
            if (accountName == null || accountName == ""
                    || accountName.length() == 0)
                onAuthenticationFailed(result
                        .getInt("errorCode"));
            else {
                // A name with a nonzero code still counts as failure; the task itself always
                // writes 0 on success.
                if (errorCode != 0)
                    onAuthenticationFailed(errorCode);
                else {
                    mResult = result;
                    final Account account = new Account(accountName,
                            accountType);
                    addAccount(account, result);
                }
            }

        }

    }

    /**
     * Creates or updates the system account, stores the encrypted password, both tokens and flags,
     * then hands off to setResult, which finishes the activity.
     */
    public void addAccount(Account account, Bundle result) {
        String encrypted = mEncryptor.encryption(mPassword);
        String aaeToken = result.getString("com.teltario.asusservice.aae", null);
        String awsToken = result.getString("com.teltario.asusservice.aws", null);
        String ssoflag = result.getString("ssoflag", null);
        // addAccountExplicitly returns false when the account cannot be added, for example when it
        // already exists; in that case only the stored password is refreshed.
        if (!mAccountManager.addAccountExplicitly(account, encrypted, null))
            mAccountManager.setPassword(account, encrypted);
        if (isRemoveAccount)
            mAccountManager.setUserData(account,
                    "com.teltario.account.rememberaccount", "remove account");
        else
            mAccountManager.setUserData(account,
                    "com.teltario.account.rememberaccount",
                    ConstantValue.REMEMBER_ACCOUNT);
        // Each token is cached under its own label; a token missing from the result is stored as
        // null.
        mAccountManager.setAuthToken(account, "com.teltario.asusservice.aae",
                aaeToken);
        mAccountManager.setAuthToken(account, "com.teltario.asusservice.aws",
                awsToken);
        // The flag is written only when present, so an earlier stored value is otherwise left as
        // it was.
        if (ssoflag != null)
            mAccountManager.setUserData(account, "ssoflag",
                    ssoflag);
        setResult();
    }

    private void onAuthenticationFailed(int errCode) {
        // Brings the form back so the user can retry.
        loadingView.setVisibility(View.GONE);
        uiView.setVisibility(View.VISIBLE);

        String error = null;
        // Maps task and server codes to messages. 1, 2 and unknown codes all read as sign-in
        // failed. 100 and 101 append the code so the two stay distinguishable, e.g. 101 shows the
        // failed text followed by "  101".
        switch (errCode) {
        case 1:
            error = getResources().getString(R.string.signin_failed);
            break;
        case 2:
            error = getResources().getString(R.string.signin_failed);
            break;
        case 3:
            error = getResources().getString(R.string.no_device);
            break;
        case 4:
            error = getResources().getString(R.string.no_right);
            break;
        case 5:
            error = getResources().getString(R.string.no_user_exist);
            break;
        case 6:
            error = getResources().getString(R.string.server_error);
            break;
        case 7:
            error = getResources().getString(R.string.invalid_xml);
            break;
        case 10:
            error = getResources().getString(R.string.unsupported_area);
            break;
        case 11:
            error = getResources().getString(R.string.no_username);
            break;
        case 12:
            error = getResources().getString(R.string.no_password);
            break;
        case 100:
            error = getResources().getString(R.string.signin_failed) + "  100";
            break;
        case 101:
            error = getResources().getString(R.string.signin_failed) + "  101";
            break;
        default:
            error = getResources().getString(R.string.signin_failed);
            break;
        }
        errorMessage.setText(error);
        Log.d(TAG, "AAE error:" + String.valueOf(errCode));

    }

    private void setResult() {
        // The intent carries the same bundle that is also given to the authenticator result.
        Intent intent = new Intent("com.teltario.accounts.addasus");
        Bundle bundle = new Bundle();
        // If the label matches neither token name, the bundle has no authtoken entry at all.
        if("com.teltario.asusservice.aae".equals(mAuthTokenLable))
            bundle.putString("authtoken", mResult.getString("com.teltario.asusservice.aae"));
        else if("com.teltario.asusservice.aws".equals(mAuthTokenLable))
            bundle.putString("authtoken", mResult.getString("com.teltario.asusservice.aws"));
        bundle.putString("authAccount",
                mResult.getString("authAccount"));
        bundle.putString("accountType",
                mResult.getString("accountType"));
        bundle.putString("authTokenLabelKey", mAuthTokenLable);
        // The caller receives an MD5 of the trimmed, lower-cased password, so " Secret " and
        // "secret" hash alike; the plain password is not put in the bundle.
        bundle.putString("password", AESEncryptor
                .convertToMD5(mPassword.trim().toLowerCase()));
        intent.putExtras(bundle);
        String invoker = ((ASUSAccountLoginActivity) getActivity())
                .getInvoker();
        // A product_register_skip caller gets result code 18; every other caller gets RESULT_OK.
        if (invoker != null && invoker.length() > 0
                && invoker.equals("product_register_skip")) {
            ((ASUSAccountLoginActivity) getActivity())
                    .setResult(
                            18,
                            intent);
        } else {
            ((ASUSAccountLoginActivity) getActivity())
                    .setResult(getActivity().RESULT_OK, intent);
        }
        ((ASUSAccountLoginActivity) getActivity())
                .setAccountAuthenticatorResult(bundle);

        // The toast appears only for handed-over credentials; the flag is reset so a later manual
        // sign-in shows none.
        if (isAutoLogin) {
            isAutoLogin = false;
            Toast.makeText(
                    getActivity(),
                    getActivity().getResources().getString(
                            R.string.asus_registe_success_title),
                    Toast.LENGTH_LONG).show();
        }
        loadingView.setVisibility(View.GONE);
        getActivity().finish();
    }

    private void setCursor() {
        CharSequence text = pw.getText();
        // Moves the caret to the end only when the text is Spannable, which an EditText's text
        // normally is.
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    @Override
    public void onResume() {
        // The hosting activity must also implement AsusLoginProxy. The credentials are cleared
        // before autoLogin so that resuming again does not sign in a second time.
        if (((AsusLoginProxy) getActivity()).getUserName() != null) {
            mUsername = ((AsusLoginProxy) getActivity()).getUserName();
            mPassword = ((AsusLoginProxy) getActivity()).getPassword();
            ((AsusLoginProxy) getActivity()).setUserInfo(null, null);
            autoLogin();
        }
        super.onResume();
    }

    /**
     * Ends the login flow when the activity reports a relogin, with a toast alert. Result code 18
     * is set only for a product_register_skip caller; otherwise whatever result the activity
     * already had stands.
     */
    private void checkRelogin() {
        ASUSAccountLoginActivity accountActivity = (ASUSAccountLoginActivity) getActivity();
        if (accountActivity.isRelogin()) {
            Intent intent = new Intent("com.teltario.accounts.addasus");
            String invoker = ((ASUSAccountLoginActivity) getActivity())
                    .getInvoker();
            if (invoker != null && invoker.length() > 0
                    && invoker.equals("product_register_skip")) {
                Log.d(TAG, "send ASUS_ACCOUnt_LOGIN_SUCCESS_FROM_LOGIN in onAcitivity result");
                ((ASUSAccountLoginActivity) getActivity())
                        .setResult(
                                18,
                                intent);
            }
            accountActivity.finish();
            Toast.makeText(
                    (ASUSAccountLoginActivity) accountActivity,
                    accountActivity.getResources().getString(
                            R.string.asus_account_only_one_alert),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the shared credential fields on a worker thread and returns one bundle that
     * onAuthenticationResult interprets.
     */
    public class ASUSLoginTask extends AsyncTask<Void, Void, Bundle> {

        @Override
        protected Bundle doInBackground(Void... params) {
            Bundle ret = new Bundle();
            // Empty input is rejected without any network call: no username gives code 11, no
            // password gives code 12.
            if (mUsername == null || mUsername.length() == 0)
                ret.putInt("errorCode",
                        11);
            else {
                if (mPassword == null || mPassword.length() == 0)
                    ret.putInt("errorCode",
                            12);
                else {
                    // Three calls run in sequence on the worker thread; the result of
                    // ASUSAccountLogin is not used.
                    AAEAuthenticator authentcatorAAE = new AAEAuthenticator(
                            mContext);
                    Bundle AAEResult = authentcatorAAE.AAEAuthentication(
                            mUsername, mPassword, 0);
                    AWSLogin awsLogin = new AWSLogin(
                            mContext);
                    Bundle AWSResult = awsLogin.authenticate(mUsername, mPassword);
                    authentcatorAAE.ASUSAccountLogin(mUsername, mPassword);
                    String aae_ssoflag = AAEResult.getString(
                            "ssoflag", null);
                    String aws_ssoflag = AWSResult.getString(
                            "ssoflag", null);
                    Log.d(TAG, "ASUSLoginTask aws_ssoflag:" + aws_ssoflag + ", aae_ssoflag:" + aae_ssoflag);
                    // A service bundle without a code counts as success (0).
                    int aae_errorCode = AAEResult.getInt("errorCode", 0);
                    int aws_errorCode = AWSResult.getInt("errorCode", 0);
                    Log.d(TAG, "ASUSLoginTask aae_errorCode:" + aae_errorCode + ", aws_errorCode:" + aws_errorCode);
                    // Only the AWS code decides the outcome. For example, an AAE code of 6 with an
                    // AWS code of 0 still succeeds. AWSResult is merged last, so it wins on shared
                    // keys such as ssoflag.
                    if(aws_errorCode == 0) {
                        ret.putString("authAccount", mUsername);
                        ret.putString("accountType",
                                "com.teltario.account.asusservice");
                        ret.putAll(AAEResult);
                        ret.putAll(AWSResult);                        
                    }
                    // Written after the merge, so it replaces any errorCode copied in from either
                    // service bundle.
                    ret.putInt("errorCode", aws_errorCode);                   
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // Runs on the UI thread, so it can safely touch views and the AccountManager.
            onAuthenticationResult(result);
        }

    }
}

/*
 * Collects an email-style id, a password typed twice, a country code and an agreement checkbox
 * state, checks them locally, then runs a background registration through AAEAuthenticator.
 * initView wires every listener; the sign-up listener checks id, password, region and agreement in
 * that order and only then starts AAERegistTask, hiding the form behind the loading view. The
 * task's result comes back on the UI thread to onRegistResult, which either passes the credentials
 * to the hosting AsusLoginProxy and moves to page 2, or restores the form with an error. Several
 * paths cast getActivity() to ASUSAccountLoginActivity and AsusLoginProxy, and the invoker value
 * "product_register" makes cancel and up navigation finish the activity instead of changing page.
 */
package com.teltario.service.asuscloud.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsusRegisterFragment extends AccountFragment {

    public static final String TAG = AsusRegisterFragment.class.getSimpleName();
    /**
     * Agreement flag read by the sign-up check; it starts true and only the checkbox listener
     * changes it, so sign-up is allowed until an unchecked change is seen.
     */
    private boolean bl_articleAws = true;
    private Context mContext;
    private TextView tv_errorMessage;
    private LinearLayout loadingView;
    private CheckBox cb_showPasswd, cb_articleAws;
    private AutoCompleteTextView aet_registId;
    private EditText  et_passwd, et_confirmPasswd;
    private Spinner spin_countries;
    private Button bt_cancle, bt_signUp, bt_addGoogleAccount;
    /**
     * These three values are captured by the sign-up click and read later by AAERegistTask on its
     * worker thread and by onRegistResult; selectedRegion also starts as the locale's three-letter
     * country code.
     */
    private String registId = null;
    private String registPw = null;
    private String selectedRegion = null;
    /**
     * Kept so onHomeAsUp can cancel a registration that is still running.
     */
    private AAERegistTask mAAERegistTask = null;
    private ScrollView uiView;


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.asus_register_fragment, container, false);

        initView(rootView);
        return rootView;
    }

    /**
     * Reveals the error view; no code in this class hides it again, so a message stays until
     * another one replaces it.
     */
    private void showErrorMessage(String meg) {
        tv_errorMessage.setVisibility(View.VISIBLE);
        tv_errorMessage.setText(meg);
    }

    private void initView(View rootView) {
        loadingView = (LinearLayout) rootView.findViewById(R.id.loading);
        uiView = (ScrollView) rootView.findViewById(R.id.registe_ui);
        spin_countries = (Spinner) rootView.findViewById(R.id.country_region_spinner);
        aet_registId = (AutoCompleteTextView) rootView.findViewById(R.id.registe_id_edit);
        et_passwd = (EditText) rootView.findViewById(R.id.registe_password_edit);
        et_confirmPasswd = (EditText) rootView.findViewById(R.id.confirm_password_edit);
        cb_showPasswd = (CheckBox) rootView.findViewById(R.id.check_show_passwd);
        cb_articleAws = (CheckBox) rootView.findViewById(R.id.article_asus_aws);
        bt_cancle = (Button) rootView.findViewById(R.id.sign_cancle);
        bt_signUp = (Button) rootView.findViewById(R.id.sign_up);
        bt_addGoogleAccount = (Button) rootView.findViewById(R.id.register_by_google_account);
        tv_errorMessage = (TextView) rootView.findViewById(R.id.error_message);

        // The link spans are built only after cb_articleAws has been looked up, because
        // setSpanToTV writes its result into that checkbox.
        String str_article = getResources().getString(R.string.article_one);
        setSpanToTV(str_article);

        // Switches both password fields between plain and masked display together, then puts each
        // caret back at the end of its text.
        cb_showPasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton arg0, boolean arg1) {
                if (cb_showPasswd.isChecked()) {
                    et_passwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_confirmPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_passwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_confirmPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                setCursor(et_passwd);
                setCursor(et_confirmPasswd);
            }
        });
        cb_articleAws.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton arg0, boolean arg1) {
                if (cb_articleAws.isChecked()) {
                    bl_articleAws = true;
                } else {
                    bl_articleAws = false;
                }
            }
        });

        // The two arrays are parallel: the spinner shows names, and a selected position maps to
        // the id at the same index, so both resources must keep the same order and length.
        String[] country_name = getResources().getStringArray(R.array.country_names);
        final String[] country_id = getResources().getStringArray(R.array.country_ids);
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(mContext, R.layout.asus_spinner_item, country_name);
        spin_countries.setAdapter(_Adapter);
        // Preselects the row whose id equals the device locale's three-letter country code; the
        // loop has no break, so if several ids match, the last matching index wins.
        selectedRegion =  Locale.getDefault().getISO3Country();
        for (int i=0; i<country_id.length; i++) {
            if (selectedRegion.equals(country_id[i])) {
                spin_countries.setSelection(i);
            }
        }
        spin_countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
                selectedRegion = country_id[position];
            }

            @Override
            public void onNothingSelected (AdapterView<?> arg0) {
            }
        });

        bt_signUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View arg0) {

                // Validation runs in a fixed order (id, passwords, region, agreement), and the
                // first failure shows its message and returns, so only one error appears at a
                // time.
                registId = aet_registId.getText().toString();
                registPw = et_passwd.getText().toString();
                String confirmPw = et_confirmPasswd.getText().toString();
                if (!checkRegistID(registId)) {
                    showErrorMessage(mContext.getResources().getString(R.string.asus_account_registe_id_error));
                    return;
                }
                String checkResult = checkPassword(registPw, confirmPw);
                if (checkResult != null) {
                    showErrorMessage(checkResult);
                    return;
                } else {
                    if (selectedRegion == null || selectedRegion.length() <= 0) {
                        showErrorMessage(mContext.getResources().getString(R.string.asus_account_registe_country_error));
                        return;
                    } else {
                        if (!bl_articleAws) {
                            showErrorMessage(mContext.getResources().getString(R.string.asus_account_registe_policy_error));
                            return;
                        } else {
                            // From here the form is hidden and only the loading view shows, until
                            // onRegistResult or onHomeAsUp restores it; the fill-from-account
                            // button is also hidden through setGetGoogleIDButton(false).
                            mAAERegistTask = new AAERegistTask();
                            mAAERegistTask.execute();
                            loadingView.setVisibility(View.VISIBLE);
                            bt_signUp.setVisibility(View.INVISIBLE);
                            bt_cancle.setVisibility(View.INVISIBLE);
                            uiView.setVisibility(View.INVISIBLE);
                            setGetGoogleIDButton(false);
                        }
                    }
                }
            }
        });

        bt_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                try {
                    // Hiding the keyboard is wrapped so that any failure is only logged and the
                    // navigation below still happens.
                    InputMethodManager mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (mInputMethodManager != null) {
                        mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "bt_cancle Exception:" + e.toString());
                }
                ASUSAccountLoginActivity mActivity = (ASUSAccountLoginActivity) getActivity();
                String invoker = mActivity.getInvoker();
                // When opened with invoker "product_register", cancel closes the whole activity;
                // otherwise the host pager goes back to page 0.
                if (invoker != null && invoker.length() > 0 && invoker.equals("product_register")) {
                    getActivity().finish();
                } else {
                    AsusLoginProxy proxy = (AsusLoginProxy) getActivity();
                    proxy.turnToPage(0);
                }
            }
        });

        bt_addGoogleAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Fills the id field with the first com.google account name; if there is none,
                // getGoogleId returns null and the field is set to null.
                String googleId = getGoogleId();
                aet_registId.setText(googleId);
            }
        });
        // Sets the initial visibility of the fill-from-account button, decided by the invoker and
        // account checks in setGetGoogleIDButton.
        setGetGoogleIDButton(true);
    }

    /**
     * Returns the name of the first account of type com.google, or null when the account manager
     * returns no such account.
     */
    private String getGoogleId() {
        AccountManager mAccountManager = AccountManager.get(mContext);
        String googleId = null;
        Account[] accounts = mAccountManager.getAccountsByType("com.google");
        if (accounts != null && accounts.length > 0) {
            googleId = accounts[0].name;
        }

        return googleId;
    }

    /**
     * The button is shown only when isVisible is true, an activity is attached, its invoker is
     * "product_register" and at least one com.google account exists; every other case sets it
     * GONE. With no activity attached, it is hidden and no cast is attempted.
     */
    private void setGetGoogleIDButton(boolean isVisible) {
        if (getActivity() == null) {
            Log.d(TAG, "get activity is null");
            bt_addGoogleAccount.setVisibility(View.GONE);
        } else {
            ASUSAccountLoginActivity mActivity = (ASUSAccountLoginActivity) getActivity();
            String invoker = mActivity.getInvoker();
            if (invoker != null && invoker.length() > 0 && invoker.equals("product_register") && getGoogleId() != null) {
                if (isVisible) {
                    bt_addGoogleAccount.setVisibility(View.VISIBLE);
                } else {
                    bt_addGoogleAccount.setVisibility(View.GONE);
                }
            } else {
                bt_addGoogleAccount.setVisibility(View.GONE);
            }
        }
    }

    // Turns the four quoted terms of the article text into links to the forum and privacy policy pages
    private void setSpanToTV (String str_article) {
        // Quote marks default to straight double quotes; corner brackets are used instead when
        // both 「 and 」 occur after index 0 of the text.
        int begin = 0;
        int end = 0;
        String pre = "\"";
        String after = "\"";
        if (str_article.indexOf("「") > 0 && str_article.indexOf("」") > 0) {
            pre = "「";
            after = "」";
        }
        SpannableString sp = new SpannableString(str_article);

        // Each step finds the next opening mark after the previous closing one and links the text
        // strictly between the marks. For `see "A" or "B"` the first quote is at 4, so begin is 5
        // and end, the next quote, is 6, which links "A". A missing closing mark gives end -1, so
        // begin > end and the plain, unlinked text is used.
        begin = str_article.indexOf(pre, end) + 1;
        end = str_article.indexOf(after, begin);
        if (begin > end) {
            cb_articleAws.setText(str_article);
            return;
        }
        String othersforum_site_url = getResources().getString(R.string.othersforum_site_url);
        String privacy_policy_url = getResources().getString(R.string.privacy_policy_url);
        sp.setSpan(new URLSpan(othersforum_site_url), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Searching from end + 1 skips the closing mark just found; with identical straight
        // quotes, starting at end would read that closing quote as the next opening one.
        begin = str_article.indexOf(pre, end + 1) + 1;
        end = str_article.indexOf(after, begin);
        if (begin > end) {
            cb_articleAws.setText(str_article);
            return;
        }
        sp.setSpan(new URLSpan(privacy_policy_url), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The third and fourth terms repeat the forum/policy link pair, so the text needs four
        // quoted terms in that order for any links to appear; a failure at any step shows plain
        // text and drops the spans already set.
        begin = str_article.indexOf(pre, end + 1) + 1;
        end = str_article.indexOf(after, begin);
        if (begin > end) {
            cb_articleAws.setText(str_article);
            return;
        }
        sp.setSpan(new URLSpan(othersforum_site_url), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        begin = str_article.indexOf(pre, end + 1) + 1;
        end = str_article.indexOf(after, begin);
        if (begin > end) {
            cb_articleAws.setText(str_article);
            return;
        }
        sp.setSpan(new URLSpan(privacy_policy_url), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod makes the URLSpans respond to taps inside the checkbox label.
        cb_articleAws.setText(sp);
        cb_articleAws.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private boolean checkRegistID (String registId) {

        boolean isValidID = false;
        if (registId != null && registId.length() > 0) {
            String check = "^[a-z0-9A-Z](?:[_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(registId);
            isValidID = matcher.matches();
        }

        return isValidID;
    }

    /**
     * Returns null when the password is acceptable, otherwise the message for the first failing
     * rule: empty password, empty confirmation, mismatch, then length outside 8 to 25 inclusive.
     * Because the length check comes after the match check, "abc" typed twice yields the length
     * message, while "abc" against "abd" yields the mismatch message.
     */
    private String checkPassword (String registPw, String confirmPw) {
        if (registPw == null || registPw.length() <= 0)
            return getResources().getString(R.string.asus_account_registe_pw_error_1);

        if (confirmPw == null || confirmPw.length() <= 0)
            return getResources().getString(R.string.asus_account_registe_pw_error_2);

        if (!registPw.equals(confirmPw))
            return getResources().getString(R.string.asus_account_registe_pw_error_3);

        if (registPw.length() < 8 || registPw.length() > 25)
            return getResources().getString(R.string.asus_account_registe_pw_error_4);

        return null;
    }

    /**
     * Runs the registration call off the UI thread with the id, password and region fields set by
     * the sign-up click, then passes the returned Bundle to onRegistResult on the UI thread.
     */
    public class AAERegistTask extends AsyncTask<Void, Void, Bundle> {
        @Override
        protected Bundle doInBackground (Void... params) {
            AAEAuthenticator authentcatorAAE = new AAEAuthenticator(mContext);

            Bundle AAERegistResult = authentcatorAAE.AAERegiste(registId, registPw, selectedRegion);
            return AAERegistResult;
        }

        @Override
        protected void onPostExecute (Bundle result) {
            onRegistResult(result);
        }
    }

    /**
     * A RegistResult of 1 means success: the credentials go to the host proxy and the pager moves
     * to page 2. Any other value restores the form and shows the RegistReturn text, except that 0
     * is replaced by the asus_response_resultdata string when an activity is attached.
     */
    public void onRegistResult (Bundle result) {
        int status = result.getInt("RegistResult");
        // The loading view is hidden in both branches; on success the form stays hidden because
        // the page changes.
        loadingView.setVisibility(View.INVISIBLE);

        if (status == 1) {
            AsusLoginProxy proxy = (AsusLoginProxy) getActivity();
            if (proxy != null) {
                proxy.setUserInfo(registId, registPw);
                proxy.turnToPage(2);
            }
        } else {
            uiView.setVisibility(View.VISIBLE);
            bt_signUp.setVisibility(View.VISIBLE);
            bt_cancle.setVisibility(View.VISIBLE);
            setGetGoogleIDButton(true);
            String msg = result.getString("RegistReturn");
            int regResult = result.getInt("RegistResult");
            if (regResult == 0) {
                if (getActivity() != null) {
                    msg = getActivity().getResources().getString(R.string.asus_response_resultdata);
                }
                else {
                    Log.d(TAG, "get activity is null.");
                }
            }
            showErrorMessage(msg);
        }
    }

    /**
     * Moves the caret to the end of the text; only Spannable text can hold a selection, so other
     * CharSequence types are left as they are.
     */
    private void setCursor (EditText passwd) {
        CharSequence text = passwd.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    /**
     * While the loading view is visible, up navigation aborts the registration: the form is
     * restored and the task is cancelled with interruption, so a result arriving afterwards does
     * not reach onRegistResult. Otherwise the id field is cleared and the fragment leaves,
     * finishing the activity for "product_register" or deferring to AccountFragment.
     */
    @Override
    public void onHomeAsUp() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            bt_signUp.setVisibility(View.VISIBLE);
            bt_cancle.setVisibility(View.VISIBLE);
            uiView.setVisibility(View.VISIBLE);
            setGetGoogleIDButton(true);
            if (mAAERegistTask != null) {
                mAAERegistTask.cancel(true);
                mAAERegistTask = null;
            }
        } else {
            aet_registId.setText(null);
            ASUSAccountLoginActivity mActivity = (ASUSAccountLoginActivity) getActivity();
            String invoker = mActivity.getInvoker();
            if (invoker != null && invoker.length() > 0 && invoker.equals("product_register")) {
                getActivity().finish();
            } else {
                super.onHomeAsUp();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        aet_registId.setText(null);
        ASUSAccountLoginActivity mActivity = (ASUSAccountLoginActivity) getActivity();
        String googleId = mActivity.getChoosedGoogleId();
        if (googleId != null && googleId.length() > 0) {
            aet_registId.setText(googleId);
            Log.d(TAG, "get aet_text in onResume: " + aet_registId.getText());
        }
    }
}

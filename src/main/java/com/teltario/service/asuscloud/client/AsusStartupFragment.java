/*
 * A start-page fragment for an account sign-in flow. It inflates one of two layouts based on the
 * platform level and the setup wizard version. It shows or collapses the back/skip controls based
 * on the invoker reported by the hosting activity, and sends each button tap to a page change or a
 * result. Register and sign-in move the host, cast to both ASUSAccountLoginActivity and
 * AsusLoginProxy, to page 1 or 2. The Google button either lists existing com.google accounts in a
 * dialog or starts the AccountManager add-account flow, whose outcome returns through
 * onActivityResult. Back and skip finish the host with result codes 16 and 11.
 */
package com.teltario.service.asuscloud.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.view.NavigationBar;
import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;

public class AsusStartupFragment extends AccountFragment {

    public static String TAG = "AsusStartupFragment";
    /**
     * Request code 10 is used by the static launcher when it starts the account intent, and
     * onActivityResult matches it, so both sides must keep using this one field.
     */
    private static int requestCode_google = 10;
    /**
     * The default of 2 is replaced in onCreateView; only a value of 3 or more on Android M or
     * later selects the SetupWizardLayout path.
     */
    private int mSetupwizardVersion = 2;
    /**
     * Refilled on every Google button tap; null when the device has no com.google accounts,
     * otherwise row positions in the chooser dialog index into it.
     */
    private String[] mGoogleIds = null;
    Button bt_register;
    Button bt_signIn;
    Button bt_google;
    SetupWizardLayout mSetupWizardLayout;
    Button btSkip;
    Button btBack;
    NavigationBar mNvBar;
    ImageButton bt_back;
    ImageButton bt_skip;
    RelativeLayout rl_backSkip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView; 
        mSetupwizardVersion = TokenUtils.getSetupwizardVersion(getActivity());

        // This same condition is tested again when the navigation bar is fetched and when
        // back/skip visibility is chosen, so all three places must stay in step or the cast of
        // rootView to SetupWizardLayout will not match the inflated layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mSetupwizardVersion >= 3) {
            rootView = inflater.inflate(R.layout.asus_startup_fragment_m, container, false);
        } else {
            rootView = inflater.inflate(R.layout.asus_startup_fragment, container, false);
        }
        LinearLayout msg_content_1 = (LinearLayout)rootView.findViewById(R.id.msg_content_1);
        if(TokenUtils.isJapanese()){
        	 msg_content_1.setVisibility(View.GONE);
        }        
        bt_register = (Button) rootView.findViewById(R.id.register);
        bt_signIn = (Button) rootView.findViewById(R.id.signIn);
        bt_google = (Button) rootView.findViewById(R.id.register_by_google);
        bt_back = (ImageButton) rootView.findViewById(R.id.back);
        bt_skip = (ImageButton) rootView.findViewById(R.id.skip);
        rl_backSkip = (RelativeLayout) rootView.findViewById(R.id.back_button_ui);
        
        // btSkip and btBack are only assigned on this path; on the older layout they stay null,
        // and the null checks before their listeners skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mSetupwizardVersion >= 3) {
            mSetupWizardLayout = (SetupWizardLayout) rootView;
            mNvBar = mSetupWizardLayout.getNavigationBar();
            btSkip = mNvBar.getNextButton();
            btBack = mNvBar.getBackButton();
        }
        String invoker = ((ASUSAccountLoginActivity) getActivity()).getInvoker();
        // Only the invoker "product_register_skip" shows the back/skip controls; a null, empty or
        // any other invoker hides them.
        if (invoker != null && invoker.length() > 0 && invoker.equals("product_register_skip")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mSetupwizardVersion >= 3) {
                mNvBar.setVisibility(View.VISIBLE);
            } else {
                rl_backSkip.setVisibility(View.VISIBLE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mSetupwizardVersion >= 3) {
                mNvBar.setVisibility(View.INVISIBLE);
                // INVISIBLE alone would still reserve the bar's space, so the height is also
                // forced to 0 to collapse it.
                ViewGroup.LayoutParams lp = mNvBar.getLayoutParams();
                lp.height = 0;
                mNvBar.setLayoutParams(lp);
            } else {
                rl_backSkip.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams lp = rl_backSkip.getLayoutParams();
                lp.height = 0;
                rl_backSkip.setLayoutParams(lp);
            }
        }

        String tempLocale;
        tempLocale = CloudsProvider.getLocaleBySKU();
        // For the "cn" SKU locale the Google button is made INVISIBLE, which hides it but keeps
        // its space in the layout.
        if (tempLocale.equals("cn")) {
            bt_google.setVisibility(View.INVISIBLE);
        } else {
            bt_google.setVisibility(View.VISIBLE);
        }

        // setting listener for button google
        bt_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account list is read again on each tap, so accounts added since the last tap
                // are offered.
                mGoogleIds = getGoogleIds();
                if (mGoogleIds != null) {
                    initDialog();
                } else {
                    loginGoogle();
                }
            }
        });

        // setting listener for button register
        bt_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ASUSAccountLoginActivity) getActivity()).setChoosedGoogleId(null);
                ((AsusLoginProxy) getActivity()).turnToPage(1);
            }
        });
        // setting listener for button sign in
        bt_signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AsusLoginProxy) getActivity()).turnToPage(2);
            }
        });

        // The image buttons may be missing from the inflated layout, so each listener is only
        // attached when the view exists; both back variants share one handler, as do both skip
        // variants.
        if (bt_back != null) {
            bt_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btBackOnClick(v);
                }
            });
        }
        if (btBack != null) {
            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btBackOnClick(v);
                }
            });
        }

        if (bt_skip != null) {
            bt_skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btSkipOnClick(v);
                }
            });
        }
        if (btSkip != null) {
            btSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btSkipOnClick(v);
                }
            });
        }
        return rootView;
    }

    private void btBackOnClick(View v) {
        // Finishes the host with result code 16 and this action intent, the same outcome as
        // onHomeAsUp.
        Intent intent = new Intent("com.teltario.accounts.addasus");
        getActivity().setResult(16, intent);
        getActivity().finish();
    }

    private void btSkipOnClick(View v) {
        // Finishes the host with result code 11, which marks a skip to the caller.
        Intent intent = new Intent("com.teltario.accounts.addasus");
        getActivity().setResult(11, intent);
        getActivity().finish();
    }

    private void loginGoogle() {
        launchGoogleAccountSetup(this);
    }

    /**
     * Static so that any fragment can start the flow; the result lands in that fragment's
     * onActivityResult with requestCode_google. Because addAccount gets no Activity,
     * AccountManager returns the sign-in intent in the bundle under KEY_INTENT instead of
     * launching it, and the callback starts it. A null handler makes the callback run on the main
     * thread. Any exception from getResult, such as a cancelled operation, is printed and the flow
     * simply stops.
     */
    public static void launchGoogleAccountSetup(final Fragment fragment) {
        AccountManagerCallback<Bundle> mCallback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Intent googleSignInWorkFlow = (Intent) future.getResult().getParcelable(
                            AccountManager.KEY_INTENT);
                    if (googleSignInWorkFlow != null) {
                        fragment.startActivityForResult(googleSignInWorkFlow, requestCode_google);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        AccountManager acctMgr = AccountManager.get(fragment.getActivity());
        Bundle options = new Bundle();
        // These option keys are passed unchanged to the com.google authenticator; the nested
        // bundle carries allowSkip a second time under "accountManagerOptions".
        options.putBoolean("firstRun", true);
        options.putBoolean("setupWizard", true);
        options.putBoolean("allowSkip", true);
        options.putBoolean("useImmersiveMode", true);
        Bundle accountManagerOptions = new Bundle();
        accountManagerOptions.putBoolean("allowSkip", true);
        options.putBundle("accountManagerOptions", accountManagerOptions);
        acctMgr.addAccount("com.google", null, null, options, null, mCallback, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestCode_google) {
            Log.d(TAG, "result code: " + resultCode);
            // On success the first account AccountManager lists, index 0, is stored as the chosen
            // id and the registration page opens; other result codes do nothing.
            if (resultCode == Activity.RESULT_OK) {
                ((ASUSAccountLoginActivity) getActivity()).setChoosedGoogleId(getGoogleIds()[0]);
                ((AsusLoginProxy) getActivity()).turnToPage(1);
            }

        }
    }

    /**
     * Returns null rather than an empty array when there are no accounts, which is what the Google
     * button tests to choose between the dialog and the add-account flow.
     */
    private String[] getGoogleIds() {
        AccountManager mAccountManager = AccountManager.get(getActivity());
        String googleId[] = null;
        Account[] accounts = mAccountManager.getAccountsByType("com.google");
        if (accounts != null && accounts.length > 0) {
            googleId = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                googleId[i] = accounts[i].name;
            }
        }
        return googleId;
    }

    private void initDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.listview_layout, null);
        ListView listView = (ListView) layout.findViewById(R.id.listview);

        // The adapter is built on the same mGoogleIds array the item listener indexes, so a row
        // position maps directly to an account name.
        FlipMenuAdapter adapter = new FlipMenuAdapter(inflater, mGoogleIds, R.layout.menu_item);
        listView.setAdapter(adapter);

        String title = getActivity().getResources().getString(R.string.register_by_google_account);
        String cancel = getActivity().getResources().getString(R.string.cancel);
        final AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialog = builder
                .setTitle(title)
                .setView(layout)
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        // With touches outside ignored, the dialog closes only through its Cancel button, the back
        // key or choosing a row.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // arg2 is the tapped row position; for example the second row stores mGoogleIds[1] and
        // then opens page 1.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                ((ASUSAccountLoginActivity) getActivity()).setChoosedGoogleId(mGoogleIds[arg2]);
                dialog.cancel();
                ((AsusLoginProxy) getActivity()).turnToPage(1);
            }
        });
    }

    @Override
    public void onHomeAsUp() {
        Intent intent = new Intent("com.teltario.accounts.addasus");
        getActivity().setResult(16, intent);
        getActivity().finish();
    }

    /**
     * Adapter that shows each string of an array as one row of the given layout, reusing row views
     * through a ViewHolder stored in the view's tag.
     */
    public class FlipMenuAdapter extends BaseAdapter {
        private String[] list;
        private int layoutID;
        private LayoutInflater customInflater;

        public class ViewHolder {
            TextView content;
        }

        public FlipMenuAdapter(LayoutInflater customInflater, String[] list, int layoutID) {
            this.customInflater = customInflater;
            this.list = list;
            this.layoutID = layoutID;
        }

        @Override
        public int getCount() {
            // Assumes a non-null array; initDialog only builds the adapter after mGoogleIds was
            // checked non-null.
            return list.length;
        }

        @Override
        public Object getItem(int position) {
            return list[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            String rTask = (String) getItem(position);
            // A recycled convertView already holds its ViewHolder in its tag, so findViewById runs
            // only once per newly inflated row.
            if (null == convertView) {
                convertView = customInflater.inflate(layoutID, null);
                viewHolder = new ViewHolder();
                viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (list != null && list.length > 0) {
                viewHolder.content.setText(rTask);
            }

            return convertView;
        }
    }
}

/*
 * Checks that AutoUpdateSetting shows the signed-in account and writes its choices into the bound
 * AutoUploadService. A Robolectric shadow supplies getAuthTokenByFeatures by looking up the token
 * of the first account of the requested type. The test registers that account and its token, binds
 * the activity's service connection to a live AutoUploadService, and then clicks preferences.
 * Service state is read directly after each click.
 */
package com.teltario.service.cloudstorage.autoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen shows the preferences of the signed-in account and sets the service from them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoUpdateSettingTest.FeaturesAccountManager.class)
public class AutoUpdateSettingTest {

    /** Robolectric's AccountManager lacks getAuthTokenByFeatures: it gives the token of the type's first account. */
    @Implements(AccountManager.class)
    public static class FeaturesAccountManager extends ShadowAccountManager {
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
                Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
            // It takes the first account of the type, so at least one must be registered before
            // the activity asks for a token.
            return getAuthToken(getAccountsByType(accountType)[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
    }

    private static void click(Preference preference) {
        // The click listener is called directly. Idling afterwards runs whatever the click queued,
        // such as showing a dialog or starting an activity.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preferencesSetTheServiceAndAskForASyncFolder() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("user@example.com", "com.teltario.account.asusservice");
        AccountManager am = AccountManager.get(app);
        shadowOf(am).addAccount(account);
        // This is the token the activity passes on to the folder screen as the "token" extra.
        am.setAuthToken(account, "com.teltario.asusservice.aae", "hc-token");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        AutoUploadService service = Robolectric.buildService(AutoUploadService.class).create().get();
        // The activity's bindService call for this component receives the live service's binder,
        // so the asserts can read the service's own state.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(CloudStorageService.PACKAGE_NAME, AutoUploadService.class.getName()), service.onBind(new Intent()));

        AutoUpdateSetting activity = Robolectric.buildActivity(AutoUpdateSetting.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        assertEquals("user@example.com", fragment.findPreference("autoup_userid").getTitle());

        Preference network = fragment.findPreference("autoup_network_mode");
        // Wi-Fi only starts on. Choosing item 1 in the dialog turns it off and sets the summary to
        // the wifi3g string.
        assertTrue(service.getWifiOnly());
        click(network);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertFalse(service.getWifiOnly());
        assertEquals(app.getString(R.string.wifi3g), network.getSummary());

        // no sync folder yet: turning on opens the folder screen instead
        click(fragment.findPreference("autoup_enable"));
        Intent folder = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoUploadSetSyncFolder.class.getName(), folder.getComponent().getClassName());
        // The folder screen is told to enable uploads once a folder is set and receives the
        // account's token. Meanwhile "homecloud" stays disabled in the service.
        assertTrue(folder.getBooleanExtra("setenable", false));
        assertEquals("hc-token", folder.getStringExtra("token"));
        assertFalse(service.getEnable("homecloud"));
    }
}

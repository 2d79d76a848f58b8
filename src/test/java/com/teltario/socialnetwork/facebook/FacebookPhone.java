/*
 * Prepares the Robolectric device for the Facebook sign-in tests. It registers a package record
 * for com.facebook.katana with one fixed certificate and adds an account of the matching type. It
 * then clears the engine's cached singletons and the active Session, and starts a GraphServer
 * whose base address is published through a system property. setUp must run before a test's first
 * FacebookDispatcher call, because the dispatcher is rebuilt only after its instance field is
 * cleared here; the caller owns the returned server and must stop it.
 */
package com.teltario.socialnetwork.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.facebook.Session;
import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.teltario.stubs.GraphServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the phone holds for the Facebook jobs: the official app, its account, and the Graph host. */
public final class FacebookPhone {
    /** The official app's signing certificate that FacebookUtils checks. */
    static final String SIGNATURE = "30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2";

    /**
     * Graph id that the me response returns, so tests can compare stored user ids against it.
     */
    public static final String ME = "1001";

    /**
     * Only static members, so no instance is ever made.
     */
    private FacebookPhone() {
    }

    /** Installs the official app (signed, versionCode 5467762, enabled) and its account; starts the Graph stand-in. */
    public static GraphServer setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        katana.versionCode = 5467762;
        // The one certificate comes from SIGNATURE as the hex string that the Signature
        // constructor takes, so changing that string changes the signature every check sees.
        katana.signatures = new Signature[] {new Signature(SIGNATURE)};
        katana.applicationInfo = new ApplicationInfo();
        // The ApplicationInfo carries the same package name, so lookups through either record
        // agree.
        katana.applicationInfo.packageName = katana.packageName;
        katana.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(katana);
        // The sign-in screens later show this account's name; FBSSOActivityTest expects that name
        // on the sync screen.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.facebook.auth.login"));
        // The engine's singletons keep the first Context they get; each test's application is new.
        ReflectionHelpers.setStaticField(FacebookDispatcher.class, "instance", null);
        // Both singletons are cleared by field name through reflection, so renaming either field
        // makes this call throw and every test fail in setup.
        ReflectionHelpers.setStaticField(FacebookApiWithGraphApi.class, "instance", null);
        // No token from an earlier test survives, so a test that needs a session has to sign in
        // again.
        Session.setActiveSession(null);
        GraphServer graph = new GraphServer();
        // Set before the first Graph request, so the code that reads this property is given the
        // local server's base address.
        System.setProperty("host.graph.facebook.com", graph.base());
        // The me reply uses id ME and an email equal to the device account's name, so the account
        // and the profile match.
        graph.me(new JSONObject().put("id", ME).put("name", "Ann").put("email", "ann@example.com"));
        return graph;
    }
}

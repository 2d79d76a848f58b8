/*
 * Queries the clouds content provider under BASE and checks which cloud names each path returns as
 * the SKU, the caller app and the installed packages change. The available path lists the clouds
 * to show, exclude lists the rest, and action_filterout lists package names whose app is missing.
 * The projection carries the caller app. A raw_sql path reads and writes the named table through
 * the usual insert, update, query and delete arguments. System property overrides are reset after
 * each test.
 */
package com.teltario.service.AccountAuthenticator.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/** J3: the clouds provider answers from clouds.db, filtered by SKU locale, caller app and installed package. */
@RunWith(RobolectricTestRunner.class)
public class CloudsProviderTest {
    private static final String BASE = "content://com.teltario.service.account.clouds/";

    /**
     * Returns column col of every row the provider gives for BASE + path, in cursor order, then
     * closes the cursor; no selection or sort order is passed.
     */
    private static List<String> column(String path, String[] projection, int col) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        List<String> out = new ArrayList<String>();
        Cursor c = cr.query(Uri.parse(BASE + path), projection, null, null, null);
        while (c.moveToNext()) {
            out.add(c.getString(col));
        }
        c.close();
        return out;
    }

    @After
    public void resetProperties() {
        // Without this reset, the SKU set in chinaSkuListsOnlyBaidu would carry into later tests.
        ShadowSystemProperties.reset();
    }

    @Test
    public void worldwideDeviceListsCloudsPerCallerAndHidesTheMissingApp() {
        assertEquals("[webstorage, homecloud, onedrive, dropbox, yandex]", column("available", null, 0).toString());
        // With "music" as the caller app in the projection, the last of the five clouds drops out.
        assertEquals("[webstorage, homecloud, onedrive, dropbox]", column("available", new String[] { "music" }, 0).toString());
        assertEquals("[baidu, aucloud]", column("exclude", null, 0).toString());
        // The package is listed because its app is not installed here; installing it in
        // installedAppsNewerThanTheListedVersionAreKept empties this list.
        assertEquals("[com.ecareme.asuswebstorage.awsaccountsetting]", column("action_filterout", null, 0).toString());
    }

    @Test
    public void chinaSkuListsOnlyBaidu() {
        // This product name maps to locale cn, which swaps the lists: baidu becomes the only
        // available cloud and the five others move to exclude.
        ShadowSystemProperties.override("ro.product.name", "CN_Z00A");
        assertEquals("cn", CloudsProvider.getLocaleBySKU());
        assertEquals("[baidu]", column("available", null, 0).toString());
        assertEquals("[webstorage, homecloud, onedrive, aucloud, yandex]", column("exclude", null, 0).toString());
    }

    @Test
    public void installedAppsNewerThanTheListedVersionAreKept() {
        install("com.google.android.gsf.login", "5.0");
        // With these two packages installed, one more cloud is listed first and nothing needs
        // filtering out.
        install("com.ecareme.asuswebstorage", "2.2.0");
        assertEquals("[googledrive, webstorage, homecloud, onedrive, dropbox, yandex]",
                column("available", null, 0).toString());
        assertEquals("[]", column("action_filterout", null, 0).toString());
    }

    private static void install(String name, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void rawSqlWritesAndReadsTheNamedTable() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put("id", 8);
        v.put("name", "photos");
        cr.insert(Uri.parse(BASE + "raw_sql/caller_app"), v);
        ContentValues rename = new ContentValues();
        rename.put("name", "video");
        // update returns the number of rows it changed, here the single row with id 8.
        assertEquals(1, cr.update(Uri.parse(BASE + "raw_sql/caller_app"), rename, "id=?", new String[] { "8" }));

        Cursor c = cr.query(Uri.parse(BASE + "raw_sql/caller_app"), new String[] { "name" }, "id=?", new String[] { "8" }, null);
        c.moveToFirst();
        assertEquals("video", c.getString(0));
        c.close();
        // a statement given as the selection is not run: the row stays
        try {
            // getCount makes the cursor run its query. A SQLiteException from it is allowed, and
            // either way the next line checks that the row is still there.
            cr.query(Uri.parse(BASE + "raw_sql/caller_app"), null, "delete from caller_app where id=8", null, null).getCount();
        } catch (SQLiteException expected) {
        }
        assertTrue(column("raw_sql/caller_app", new String[] { "name" }, 0).contains("video"));
        // delete also returns its row count, here 1.
        assertEquals(1, cr.delete(Uri.parse(BASE + "raw_sql/caller_app"), "id=?", new String[] { "8" }));
    }
}

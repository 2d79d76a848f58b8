/*
 * Checks that a contacts sync run through FacebookContactsSyncService fills in the photo of a raw
 * contact already held by the Facebook account type. The test serves a picture from a GraphServer,
 * points the "host.graph.facebook.com" system property at that server, inserts a raw contact whose
 * source id is the picture's key, and swaps ContentResolver's static content service for a proxy
 * before it syncs. It then reads the contact's Photo data row back and compares its bytes and its
 * data_sync1 column with what the server handed out. tearDown undoes all three pieces of global
 * state, so later tests in the same JVM start clean.
 */
package com.teltario.server.snm.accountsync.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.IContentService;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.RawContacts;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.accountsync.SyncTestSupport;
import com.teltario.stubs.GraphServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Job 3: after the Facebook account's own contacts sync, each of its raw contacts gets the
 * picture that the Graph stand-in serves for it (through its redirect) as its photo.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookContactsSyncTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, which
     * tearDown stops.
     */
    private final GraphServer graph;

    public FacebookContactsSyncTest() throws Exception {
        graph = new GraphServer();
    }

    @After
    public void tearDown() {
        System.clearProperty("host.graph.facebook.com");
        // sContentService is static, so leaving the proxy in place would hand the fake service to
        // every later test in the JVM.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", null);
        graph.stop();
    }

    @Test
    public void rawContactsGetTheirPictures() throws Exception {
        Application app = SnmTestSupport.freshApp();
        Robolectric.setupContentProvider(SyncTestSupport.PhoneTables.class, ContactsContract.AUTHORITY);
        byte[] jpeg = new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 7, 7, 7, (byte) 0xff, (byte) 0xd9 };
        // The bytes are stored under the key "fb-7", and the returned URL is what the test later
        // expects in the data_sync1 column.
        String url = graph.picture("fb-7", jpeg);
        System.setProperty("host.graph.facebook.com", graph.base());
        Account account = new Account("fb@example.com", "com.facebook.auth.login");
        // The raw contact that the Facebook app's own sync wrote.
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, account.name);
        values.put(RawContacts.ACCOUNT_TYPE, account.type);
        // This source id must equal the key given to graph.picture, because it is the only thing
        // tying the raw contact to its picture.
        values.put(RawContacts.SOURCE_ID, "fb-7");
        long rawId = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, values));
        // The phone's sync manager, asked whether that sync is still pending: it is done.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { IContentService.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Calls that return a primitive boolean get false, and all others get
                        // null, which also covers void methods; a method with any other primitive
                        // return type would fail when null is unboxed.
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                }));

        assertNotNull(SyncTestSupport.sync(FacebookContactsSyncService.class, account, ContactsContract.AUTHORITY));

        Cursor photo = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { Photo.PHOTO, "data_sync1" }, "raw_contact_id = ? AND mimetype = ?",
                new String[] { String.valueOf(rawId), Photo.CONTENT_ITEM_TYPE }, null);
        assertTrue(photo.moveToFirst());
        assertArrayEquals(jpeg, photo.getBlob(0));
        assertEquals(url, photo.getString(1));
        // The count is checked after the first row is read, so a second photo row for the same raw
        // contact fails the test even when the first row matches.
        assertEquals(1, photo.getCount());
        photo.close();
    }
}

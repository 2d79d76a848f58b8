/*
 * Queues contact-provider operations for the device owner's profile instead of ordinary contacts.
 * addProfile appends an insert of a raw contact, tagged with a source id and an account, to the
 * batch given at construction. getDataUri points data rows at the profile's data directory.
 */
package com.teltario.server.snm.accountsync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import com.teltario.server.snm.assistants.transitdata.BatchOperation;

public class ProfileOperations extends AbstractContactOperations {

    /**
     * Use this constructor when creating new contact
     *
     * @param context the Authenticators Service context
     * @param isSyncOperation whether this is a sync adapter operation
     */
    public ProfileOperations(Context context,
                             boolean isSyncOperation, BatchOperation batchOperation) {
        super(context, isSyncOperation, batchOperation);
    }

    /**
     * add profile raw contact
     */
    public ProfileOperations addProfile(String sourceid, Account account) {
        // Clearing first keeps values left in this shared map by an earlier call out of the new
        // row.
        mValues.clear();
        mValues.put(RawContacts.SOURCE_ID, sourceid);
        mValues.put(RawContacts.ACCOUNT_TYPE, account.type);
        mValues.put(RawContacts.ACCOUNT_NAME, account.name);
        // Using the profile raw-contacts URI instead of RawContacts.CONTENT_URI puts the new row
        // under the profile; the sync flag passes straight to the inherited newInsertCpo.
        ContentProviderOperation.Builder builder = newInsertCpo(
        		ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, mIsSyncOperation, true).withValues(mValues);
        mBatchOperation.add(builder.build());
        return this;
    }
    
    @Override
    public Uri getDataUri(){
    	// Appends the contacts data sub-directory to the profile URI, so data rows are addressed
    	// under the profile.
    	return Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY);
    }
}

package com.teltario.server.snm.accountsync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.teltario.server.snm.assistants.transitdata.BatchOperation;

/**
 * Builds insert operations for the ordinary contacts provider. Each call only queues an operation
 * in the shared BatchOperation, and nothing is written until that batch is applied.
 */
public class ContactOperations extends AbstractContactOperations {

    /**
     * Use this constructor when creating new contact
     *
     * @param context the Authenticators Service context
     * @param isSyncOperation whether this is a sync adapter operation
     */
    public ContactOperations(Context context,
                             boolean isSyncOperation, BatchOperation batchOperation) {
        super(context, isSyncOperation, batchOperation);
    }

    /**
     * Use this constructor when updating existing contact. This will
     * initialize the raw contact id using rawContactId
     *
     * @param context      the Authenticators Service context
     * @param rawContactId the unique id of the raw contact
     * @param isSyncOperation whether this is a sync adapter operation
     */
    public ContactOperations(Context context,
                             long rawContactId, boolean isSyncOperation, BatchOperation batchOperation) {
        super(context, rawContactId, isSyncOperation, batchOperation);
    }

    /**
     * add contact
     */
    public ContactOperations addContact(String sourceid, Account account) {
        // mValues is reused by every operation, so it is cleared first. Otherwise columns from an
        // earlier call would be carried into this insert.
        mValues.clear();
        mValues.put(RawContacts.SOURCE_ID, sourceid);
        mValues.put(RawContacts.ACCOUNT_TYPE, account.type);
        mValues.put(RawContacts.ACCOUNT_NAME, account.name);
        ContentProviderOperation.Builder builder = newInsertCpo(
                getRawContactsUri(), mIsSyncOperation, true).withValues(mValues);
        mBatchOperation.add(builder.build());
        return this;
    }
    
    public Uri getRawContactsUri(){
    	return RawContacts.CONTENT_URI;
    }
    
    /**
     * Data rows of ordinary contacts go to the shared Data table. ProfileOperations overrides this
     * with the profile path.
     */
    @Override
    public Uri getDataUri(){
    	return Data.CONTENT_URI;
    }
}

package com.teltario.server.snm.accountsync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.teltario.server.snm.accountsync.facebook.model.ContactUser;
import com.teltario.server.snm.assistants.transitdata.BatchOperation;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

/**
 * Class for managing contacts sync related operations
 */
public class ContactManager {
	/**
	 * Tag for logging
	 */
	private static final String TAG = ContactManager.class.getSimpleName();

	/**
	 * Data rows of the device owner's profile, kept apart from the ordinary Data table.
	 */
	public static Uri PROFILE_DATA_CONTENT_URI;
	static {
		PROFILE_DATA_CONTENT_URI = Uri.withAppendedPath(Profile.CONTENT_URI,
				"data");
	}

	/**
	 * Class-level lock: this and the other sync methods never run concurrently in one process.
	 * getRawContactID must be a numeric string, or Long.valueOf throws.
	 */
	public synchronized static void justUpdateContactsAvator(Context context, Account account, List<ContactUser> userlist){
		final ContentResolver resolver = context.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(context, ContactsContract.AUTHORITY);
		for (ContactUser user : userlist) {
			Cursor cAvator = null;

			cAvator = resolver.query(Data.CONTENT_URI,
					AvatorQuery.SELECTION,
					ContactsContract.Data.MIMETYPE
					+ " = ? AND " + Photo.RAW_CONTACT_ID
					+ " = ? ",
					new String[] {Photo.CONTENT_ITEM_TYPE, user.getRawContactID()},
					null);

			if (cAvator.moveToNext()) {
				// AvatorQuery column order: 0 _ID, 1 MIMETYPE, 2 SYNC1, 3 DATA15 (photo
				// bytes).
				final String avatorSync1 = cAvator.getString(2);
				long dataID = cAvator.getLong(0);
				// update only when the stored photo is missing or out of date
				if (cAvator.getBlob(3) == null || cAvator.getBlob(3).length == 0 || TextUtils.isEmpty(avatorSync1) || !avatorSync1.equals(user.getAvatorSync1())) {
					LogUtils.d(TAG, "update avator!");
					Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, dataID);
					ContactOperations cOperation = new ContactOperations(context, Long.valueOf(user.getRawContactID()), true, batchOperation);
					cOperation.updateAvator(uri, user);
				}
			} else {
				LogUtils.d(TAG, "add new avator");
				ContactOperations cOperation = new ContactOperations(context, Long.valueOf(user.getRawContactID()), true, batchOperation);
				cOperation.addAvator(user);
			}
			cAvator.close();
			// Flushes once four or more operations are pending, keeping batches small. One user
			// can add several operations, so a flush may hold more than four.
			if (batchOperation.size() >= 4){
				batchOperation.execute();
			}
		}
		// Executes whatever the loop left below the threshold.
		batchOperation.execute();
	}
	
	public synchronized static void syncContacts(Context context, Account account,
			List<SocialNetworkUser> userlist) {
		final ContentResolver resolver = context.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(context, ContactsContract.AUTHORITY);
		LogUtils.d(TAG, "In SyncContacts");

		for (SocialNetworkUser user : userlist) {
			String userId = user.getId();
			// check whether raw contact exists
			long rawContaceId = lookupRawContact(resolver, account.type, userId);
			if (rawContaceId != 0) {
				// update the raw contact
				updateContact(context, resolver, account, user, true, rawContaceId, batchOperation);
			} else {
				// add the raw contact
				addContact(context, account, user, true, batchOperation);
			}
			if (batchOperation.size() >= 4){
				batchOperation.execute();
			}
		}
		batchOperation.execute();
	}

	public synchronized static void syncProfile(Context context, Account account,
			SocialNetworkUser me) {
		final ContentResolver resolver = context.getContentResolver();
		BatchOperation batchOperation = new BatchOperation(context, ContactsContract.AUTHORITY);
		LogUtils.d(TAG, "In SyncProfile");

		String userId = me.getId();
		// check whether profile exists
		long profileID = lookupProfileRawContact(resolver, account.type, userId);
		if (profileID != 0) {
			// update the profile
			updateProfile(context, resolver, account, me, true, profileID, batchOperation);
		} else {
			// add the profile
			addProfile(context, account, me, true, batchOperation);
		}
		// A single profile needs no intermediate flush.
		batchOperation.execute();
	}

	/**
	 * Adds a single contact to the platform contacts provider.
	 * 
	 * @param context
	 *            the context
	 * @param account
	 *            the account the contact belongs to
	 * @param user
	 *            the user representing the contact
	 */
	private static void addContact(Context context, Account account,
			SocialNetworkUser user, boolean isSync, BatchOperation batchOperation) {
		// Put the data in the contacts provider
		ContactOperations contactOp = new ContactOperations(context, true, batchOperation)
		.addContact(user.getId(), account);
		contactOp.addName(null, user.getName())
		.addAvator(user.getAvatorUrl(), user.getAvatorPath())
		.addBirthday(user.getBirthday());
	}

	/**
	 * Updates the name, avatar and birthday of an existing raw contact and
	 * adds the ones that are missing.
	 */
	private static void updateContact(Context context,
			ContentResolver resolver, Account account, SocialNetworkUser user,
			boolean isSync, long rawContactId, BatchOperation batchOperation) {
		// Check if object exists
		Cursor c = resolver.query(Data.CONTENT_URI, DataQuery.PROJECTION,
				Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(rawContactId) }, null);
		// Add other fields if record exists
		ContactOperations contactOp = new ContactOperations(context, rawContactId, isSync, batchOperation);
		// Kinds seen in the cursor are updated in place. Kinds absent after the loop are added
		// once the cursor is closed.
		boolean isNameExist = false, isBirthdayExist = false, isAvatorExist = false;
		try {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				String mimeType = c.getString(1);
				Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
				if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
					// DataQuery order: 0 _ID, 1 MIMETYPE, 2 DATA1, 3 DATA2, 4 DATA3, 5 DATA14, 6
					// DATA15, 7 SYNC1. For a structured name, DATA2 is the given name and
					// DATA3 the family name.
					final String lastName = c.getString(4);
					final String firstName = c.getString(3);
					contactOp.updateName(uri, firstName, lastName, null, user.getName());
					isNameExist = true;
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    // update when a photo is missing or the url has changed
                    if (c.getBlob(6) == null ||
                    		c.getBlob(5) == null || (user.getAvatorUrl()!= null && !user.getAvatorUrl().equals(c.getString(7)))) {
                    	// A null avatar URL from the user never triggers a URL-based update; only
                    	// a missing DATA14 or DATA15 does then.
                    	contactOp.updateAvator(uri, user);
                    }
                    isAvatorExist = true;
                    
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)){
                	// Every Event row of the raw contact counts as the birthday and is
                	// overwritten, whatever its event type.
                	contactOp.updateBirthday(uri, user.getBirthday());
                    isBirthdayExist = true;
                } 
			}
		} finally {
			c.close();
		}
		if(!isNameExist){
			contactOp.addName(null, user.getName());
		}
		if(!isBirthdayExist){
			contactOp.addBirthday(user.getBirthday());
		}
		if(!isAvatorExist){
			contactOp.addAvator(user.getAvatorUrl(), user.getAvatorPath());
		}
	}

	private static void addProfile(Context context, Account account,
			SocialNetworkUser user, boolean isSync, BatchOperation batchOperation) {
		// Put the data in the contacts provider
		ProfileOperations contactOp = new ProfileOperations(context, isSync, batchOperation)
				.addProfile(user.getId(), account);
		contactOp.addName(null, user.getName())
				.addAvator(user.getAvatorUrl(), user.getAvatorPath())
				.addBirthday(user.getBirthday());
	}

	private static void updateProfile(Context context,
			ContentResolver resolver, Account account, SocialNetworkUser user,
			boolean isSync, long profileID, BatchOperation batchOperation) {
		// Check if object exists
		Cursor c = resolver.query(PROFILE_DATA_CONTENT_URI, DataQuery.PROJECTION,
				Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(profileID) }, null);
		// Add other fields if record exists
		ContactOperations contactOp = new ContactOperations(context, profileID, isSync, batchOperation);
		boolean isNameExist = false, isBirthdayExist = false, isAvatorExist = false;
		try {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				String mimeType = c.getString(1);
				// Profile rows are addressed by the profile data URI plus an "_id = ?" selection,
				// not by an appended id.
				Uri uri = PROFILE_DATA_CONTENT_URI;
				if (mimeType
						.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
					final String lastName = c.getString(4);
					final String firstName = c.getString(3);
					contactOp.updateProfileName(uri, "_id = ? ", new String[] {String.valueOf(id)},
							firstName, lastName, null, user.getName());
					isNameExist = true;
				} else if (mimeType
						.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
					// update when a photo is missing or the url has changed
					if (c.getBlob(6) == null
							|| c.getBlob(5) == null
							|| (user.getAvatorUrl() != null && !user.getAvatorUrl().equals(c.getString(7)))) {
						contactOp.updateProfileAvator(uri, "_id = ? ",
								new String[] { String.valueOf(id) }, user);
					}
					isAvatorExist = true;
				} else if (mimeType
						.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
					contactOp.updateProfileBirthday(uri, "_id = ? ",
							new String[] { String.valueOf(id) }, user.getBirthday());
					isBirthdayExist = true;
				}
			}
		} finally {
			c.close();
		}
		if (!isNameExist) {
			contactOp.addName(null, user.getName());
		}
		
		if (!isAvatorExist) {
			contactOp.addAvator(user.getAvatorUrl(), user.getAvatorPath());
		}
		if (!isBirthdayExist) {
			contactOp.addBirthday(user.getBirthday());
		}
	}

	/**
	 * Determines whether a contact representing the {@link SocialNetworkUser}
	 * exists in the contacts provider.
	 * 
	 * @param resolver
	 *            the ContentResolver to use
	 * @param userId
	 *            the user ID to lookup
	 * @return the RawContactId for the SocialNetworkUser, or 0 if the
	 *         SocialNetworkUser was not found.
	 */
	private static long lookupRawContact(ContentResolver resolver,
			String accountType, String userId) {

		Cursor c = null;
		long authorId = 0;
		try {
			c = resolver.query(RawContacts.CONTENT_URI,
					UserIdQuery.PROJECTION, RawContacts.ACCOUNT_TYPE + "=? AND "
							+ RawContacts.SOURCE_ID + "=?",
					new String[] { accountType, userId }, null);
			if (c != null && c.moveToFirst()) {
				authorId = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return authorId;
	}

	/**
	 * Same lookup as lookupRawContact, but against the profile's raw contacts. Returns 0 when none
	 * matches.
	 */
	private static long lookupProfileRawContact(ContentResolver resolver,
			String accountType, String userId) {

		Cursor c = null;
		long authorId = 0;
		try {
			c = resolver.query(Profile.CONTENT_RAW_CONTACTS_URI,
					UserIdQuery.PROJECTION, RawContacts.ACCOUNT_TYPE + "=? AND "
							+ RawContacts.SOURCE_ID + "=?",
					new String[] { accountType, userId }, null);
			if (c != null && c.moveToFirst()) {
				authorId = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return authorId;
	}

	/**
	 * Constants for a query to find a raw contact given a user ID.
	 */
	private final static class UserIdQuery {
		private UserIdQuery() {
		}

		public static final String[] PROJECTION = new String[] { RawContacts._ID };
	}

	/**
	 * Columns for a query of a contact's photo row.
	 */
	private final static class AvatorQuery {
		/**
		 * Column order matters: justUpdateContactsAvator reads these by index.
		 */
		private static final String[] SELECTION = { Data._ID, Data.MIMETYPE,
				Data.SYNC1, Data.DATA15 };
	}

	private final static class DataQuery {
		private DataQuery() {
		}

		/**
		 * Column order matters: updateContact and updateProfile read these by index.
		 */
		public static final String[] PROJECTION = new String[] { Data._ID,
				Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA14,
				Data.DATA15, Data.SYNC1 };
	}
}

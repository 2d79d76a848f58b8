/*
 * Copies social-network model objects into the content provider described by
 * SocialNetworkContract, and reads them back as per-source Detail classes. Each transit path looks
 * up a stored row's _id by network id and source. A per-source TransitDataOperations then queues
 * an update or an insert into a shared BatchOperation, which list methods execute whenever it
 * passes a size threshold and once more at the end. The album list, the media-with-album list and
 * the user list are first compared with stored ids, and rows the sync no longer returns are
 * deleted directly through the ContentResolver in chunks of 100. Read methods build a selection,
 * query, and map each row to a model object.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.server.snm.utils.StringUtils;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.model.DetailSocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.SocialNetworkPage;
import com.teltario.socialnetwork.model.album.DetailFacebookAlbum;
import com.teltario.socialnetwork.model.album.DetailFlickrAlbum;
import com.teltario.socialnetwork.model.album.DetailPicasaAlbum;
import com.teltario.socialnetwork.model.album.DetailRenrenAlbum;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.comment.DetailLinkedinComment;
import com.teltario.socialnetwork.model.comment.DetailPlurkComment;
import com.teltario.socialnetwork.model.comment.DetailRenrenComment;
import com.teltario.socialnetwork.model.comment.DetailSinaComment;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.DetailFacebookPhoto;
import com.teltario.socialnetwork.model.media.DetailFacebookVideo;
import com.teltario.socialnetwork.model.media.DetailFlickrPhoto;
import com.teltario.socialnetwork.model.media.DetailFlickrVideo;
import com.teltario.socialnetwork.model.media.DetailPicasaPhoto;
import com.teltario.socialnetwork.model.media.DetailPicasaVideo;
import com.teltario.socialnetwork.model.media.DetailRenrenPhoto;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.DetailFacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailLinkedinStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailPlurkStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailRenrenStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailSinaStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailTencentStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailTwitterStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.DetailFlickrUser;
import com.teltario.socialnetwork.model.user.DetailLinkedinUser;
import com.teltario.socialnetwork.model.user.DetailPicasaUser;
import com.teltario.socialnetwork.model.user.DetailPlurkUser;
import com.teltario.socialnetwork.model.user.DetailRenrenUser;
import com.teltario.socialnetwork.model.user.DetailSinaUser;
import com.teltario.socialnetwork.model.user.DetailTencentUser;
import com.teltario.socialnetwork.model.user.DetailTwitterUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.UserParameters;

import java.util.ArrayList;
import java.util.List;

public class TransitDataManager {
	/**
	 * Log tag passed to LogUtils.e; it is the class's simple name.
	 */
	private static final String TAG = TransitDataManager.class.getSimpleName();

	/**
	 * Queues an insert for data through the operations object chosen by data.getSource().
	 * albumRawId matters only for media, where it carries the stored album _id or -1; every other
	 * caller passes -1. An unknown source surfaces as the TransitDataException thrown by
	 * getOperationInstance.
	 */
	private static TransitDataOperations createNewOperation(Context context, long albumRawId, SocialNetworkObject data,
			BatchOperation batchOperation) throws TransitDataException {
		return getOperationInstance(data.getSource()).wrapNewOperations(context, albumRawId, data, batchOperation);
	}

	/**
	 * Counterpart of createNewOperation for a row that already exists. rawId is the _id found by
	 * one of the lookup methods. Callers cast the returned object to UserOperations,
	 * StreamItemOperations or AlbumOperations for follow-up work on the same row.
	 */
	private static TransitDataOperations updateExistOperation(Context context, long rawId, SocialNetworkObject data,
			BatchOperation batchOperation) throws TransitDataException {
		return getOperationInstance(data.getSource()).wrapExistOperations(context, rawId, data, batchOperation);
	}

	/**
	 * Maps a single source value to a fresh operations object. Nothing is cached, so each call
	 * yields a new instance. The test is plain equality, so a combined bit mask such as 17 matches
	 * no branch and throws.
	 */
	private static TransitDataOperations getOperationInstance(int source) throws TransitDataException {
		TransitDataOperations operation;
		if (source == 1) {
			operation = new TransitFacebookDataOperations();
		} else if (source == 4) {
			operation = new TransitPlurkDataOperations();
		} else if (source == 16) {
			operation = new TransitTwitterDataOperations();
		} else if (source == 32) {
			operation = new TransitSinaDataOperations();
		} else if (source == 8) {
			operation = new TransitRenrenDataOperations();
		} else if (source == 2) {
			operation = new TransitFlickrDataOperations();
		} else if (source == 128) {
			operation = new TransitPicasaDataOperations();
		} else if (source == 256) {
			operation = new TransitLinkedinDataOperations();
		} else if (source == 64) {
			operation = new TransitTencentDataOperations();
		} else {
			// This exception propagates out of the transit methods. Inside a list loop it stops
			// the remaining elements and skips the final execute, while operations flushed at
			// earlier thresholds stay written.
			throw new TransitDataException("unknown data source");
		}
		return operation;
	}

	/**
	 * Removes every row stored for one account of one source. The deletes go directly through the
	 * ContentResolver rather than a batch, so each takes effect at once, and a failure part-way
	 * leaves the earlier tables already cleared. The set of tables depends on the source: source 1
	 * clears ten tables, while source 16 clears only Locations, StreamItems and Users.
	 */
	public static void deleteAccount(Context context, int source, String accountName) throws TransitDataException {
		ContentResolver cr = context.getContentResolver();
		// The account column holds the wrapped form, so the raw name is converted first.
		// wrapAccountName reads the ME row from the Users table, which is why it must run before
		// any Users delete below.
		accountName = wrapAccountName(context, source, accountName);
		// Both clauses must match, so rows of the same account name under another source are kept.
		String selection = "source = ? AND account = ?";
		String[] selectionArgs = new String[] { String.valueOf(source), accountName };
		// Each branch clears its own table set; for example, source 128 leaves Locations and
		// StreamItems alone and clears only Comments, Media, Albums and Users.
		if (source == 1) {
			cr.delete(SocialNetworkContract.Events.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Locations.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Comments.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Media.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Albums.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.StreamItems.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Users.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.FriendGroups.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Checkins.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Pages.CONTENT_URI, selection, selectionArgs);
		} else if (source == 4) {
			cr.delete(SocialNetworkContract.Locations.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Comments.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.StreamItems.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Users.CONTENT_URI, selection, selectionArgs);
		} else if (source == 16) {
			cr.delete(SocialNetworkContract.Locations.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.StreamItems.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Users.CONTENT_URI, selection, selectionArgs);
		} else if (source == 2) {
			cr.delete(SocialNetworkContract.Locations.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Comments.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Media.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Albums.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Users.CONTENT_URI, selection, selectionArgs);
		} else if (source == 32) {
			cr.delete(SocialNetworkContract.Locations.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Comments.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.StreamItems.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Users.CONTENT_URI, selection, selectionArgs);
		} else if (source == 128) {
			cr.delete(SocialNetworkContract.Comments.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Media.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Albums.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Users.CONTENT_URI, selection, selectionArgs);
		} else if (source == 256) {
			cr.delete(SocialNetworkContract.Locations.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Comments.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.StreamItems.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Users.CONTENT_URI, selection, selectionArgs);
		} else if (source == 8) {
			cr.delete(SocialNetworkContract.Locations.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Comments.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Media.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Albums.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.StreamItems.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Users.CONTENT_URI, selection, selectionArgs);
		} else if (source == 64) {
			cr.delete(SocialNetworkContract.Locations.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Comments.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.StreamItems.CONTENT_URI, selection, selectionArgs);
			cr.delete(SocialNetworkContract.Users.CONTENT_URI, selection, selectionArgs);
		} else {
			// An unknown source throws only after wrapAccountName has already queried the Users
			// table; nothing has been deleted at that point.
			throw new TransitDataException("unknown data source");
		}
	}

	/**
	 * Reports whether the stored album row matching the album's id and source has its dirty column
	 * equal to 1. An album that is not stored, a null cursor or an empty result all give false.
	 */
	public static boolean checkDirtyAlbum(Context context, SocialNetworkAlbum album) {
		ContentResolver cr = context.getContentResolver();
		long rawId = lookupAlbum(context, album);
		if (rawId > 0) {
			String selection = "_id = " + rawId;
			String[] projection = new String[] { "dirty" };
			Cursor cursor = cr.query(SocialNetworkContract.Albums.CONTENT_URI, projection, selection, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int columnIndex = cursor.getColumnIndex("dirty");
					// Any value other than 1, including 0, reads as clean.
					return cursor.getInt(columnIndex) == 1;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first album found by getAlbums, or null when none matched, for example when
	 * param has an empty id or an idType other than 1 or 8.
	 */
	public static SocialNetworkAlbum getAlbum(Context context, int source, PhotoParameters param) {
		List<SocialNetworkAlbum> albums = getAlbums(context, source, param);
		return albums.isEmpty() ? null : albums.get(0);
	}

	/**
	 * Turns every row of getAlbumsCursor into a Detail album class chosen by source. Rows are
	 * skipped for sources other than 1, 2, 128 and 8, so such a source always yields an empty
	 * list. The finally block closes the cursor even if a constructor throws.
	 */
	public static List<SocialNetworkAlbum> getAlbums(Context context, int source, PhotoParameters param) {
		List<SocialNetworkAlbum> albums = new ArrayList<SocialNetworkAlbum>();
		Cursor cursor = getAlbumsCursor(context, source, param);
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (source == 1) {
						albums.add(new DetailFacebookAlbum(cursor));
					} else if (source == 2) {
						albums.add(new DetailFlickrAlbum(cursor));
					} else if (source == 128) {
						albums.add(new DetailPicasaAlbum(cursor));
					} else if (source == 8) {
						albums.add(new DetailRenrenAlbum(cursor));
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return albums;
	}

	/**
	 * Builds the album query from param: idType 1 matches one album by album_id and idType 8 lists
	 * an author's albums by author_id, both within the exact source value. An empty id or any
	 * other idType returns null without querying, so callers must accept a null cursor and must
	 * close a non-null one.
	 */
	public static Cursor getAlbumsCursor(Context context, int source, PhotoParameters param) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		if (!TextUtils.isEmpty(param.getId())) {
			String selection;
			String[] selectionArgs;
			switch (param.getIdType()) {
			case 1:
				selection = "source = ? AND album_id = ?";
				selectionArgs = new String[] { String.valueOf(source), param.getId() };
				cursor = cr.query(SocialNetworkContract.Albums.CONTENT_URI, null, selection, selectionArgs, null);
				break;
			case 8:
				selection = "source = ? AND author_id = ?";
				selectionArgs = new String[] { String.valueOf(source), param.getId() };
				cursor = cr.query(SocialNetworkContract.Albums.CONTENT_URI, null, selection, selectionArgs, null);
				break;
			}
		}
		return cursor;
	}

	/**
	 * Upserts one album outside any batch by passing null as the batch. Unlike transitAlbums, it
	 * prunes nothing and runs no execute here.
	 */
	public static void transitAlbum(Context context, SocialNetworkAlbum album) throws TransitDataException {
		transitAlbum(context, album, null);
	}

	/**
	 * Synchronises a full album list. Stored albums with the same source, account and author that
	 * are absent from the list are deleted first, then each album is upserted into one batch. The
	 * batch is executed whenever it holds more than 100 operations and once more after the loop.
	 */
	public static void transitAlbums(Context context, List<? extends SocialNetworkAlbum> albums) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");

		// Remove stored albums that are no longer returned by the sync.
		beforeTransitAlbum(context, albums);

		// Null entries are logged and skipped. The pruning step skipped them too, so a null entry
		// protects no stored album from deletion.
		for (SocialNetworkAlbum album : albums) {
			if (album != null) {
				transitAlbum(context, album, batchOperation);
			} else {
				LogUtils.e(TAG, "album catch null");
			}

			// The size check follows each element, so the threshold can be exceeded by the
			// operations one album adds before the flush happens.
			if (batchOperation.size() > 100) {
				batchOperation.execute();
			}
		}

		// Final flush for whatever remains after the last threshold crossing; with an empty list
		// it runs on an empty batch.
		batchOperation.execute();
	}

	/**
	 * Computes stored album ids minus synced ids and deletes the difference. The scope comes
	 * entirely from the first element: its source, account name and author id. If the list is
	 * empty, its first element is null, or that element has no author, nothing is deleted. Every
	 * exception is caught and printed, so a pruning failure never stops the upsert that follows.
	 */
	private static void beforeTransitAlbum(Context context, List<? extends SocialNetworkAlbum> album) throws TransitDataException {
		try {
			if (album != null && album.size() > 0 && album.get(0) != null) {
				List<String> albumIdsFromDB = null;
				List<String> albumIdsFromSync = null;

				int source = album.get(0).getSource();
				String accountName = album.get(0).getAccountName();
				String authorId = album.get(0).getAuthor() != null ? album.get(0).getAuthor().getId() : null;

				// Returns an empty list rather than null when account or authorId is null, which
				// makes the size check below skip deletion.
				albumIdsFromDB = lookupUserAlbum(context, source, accountName, authorId);
				albumIdsFromSync = getObjectIdList(album);

				// Each synced id removes the first equal stored id. The break right after remove
				// keeps the for-each from continuing over the modified list. Example: stored [a,
				// b, c] and synced [b, d] leave [a, c] to delete. A stored id listed twice loses
				// only one copy per matching synced id.
				if (albumIdsFromDB != null && albumIdsFromSync != null) {
					for (String tempIdFromSync : albumIdsFromSync) {
						if (tempIdFromSync != null) {
							for (String tempIdFromDB : albumIdsFromDB) {
								if (tempIdFromDB != null && tempIdFromDB.equals(tempIdFromSync)) {
									albumIdsFromDB.remove(tempIdFromDB);
									break;
								}
							}
						}
					}
				}

				// The comparison cost is the stored count times the synced count, since both lists
				// are scanned linearly.
				if (albumIdsFromDB.size() > 0) {
					deleteAlbumWithDeletedAlbum(context, albumIdsFromDB, source, accountName, authorId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes albums by album_id in chunks of at most 100 ids, each chunk scoped by source,
	 * account and author_id. One chunk's selection reads "(album_id = ? OR album_id = ? ...) AND
	 * source = ? AND account = ? AND author_id = ? ", with the ids in the first slots of
	 * selectionArgs and the three scope values after the last id. Errors are printed and
	 * swallowed, so a failing chunk leaves earlier chunks deleted and later ones untried.
	 */
	private static void deleteAlbumWithDeletedAlbum(Context context, List<String> albumIds, int source, String account, String authorId) {
		try {
			if (albumIds != null && albumIds.size() > 0) {
				ContentResolver resolver = context.getContentResolver();
				if (resolver != null) {
					// 有可能會搜尋出 100 個 album，select 語法才會 有用 OR 將所有要刪除的 album 綁住做一次性刪除
					int queryIndex = 0;
					// queryIndex holds the list index where the current chunk starts (0, 100, 200,
					// ...), so i - queryIndex is the id's slot in the current args array.
					final int MAX_QUERY_COUNT = 100;
					StringBuilder selectionBuilder = new StringBuilder("(");
					// The first chunk's args array is exactly as long as its placeholder count,
					// min(size, 100) plus three scope slots, so no unbound slot is passed.
					String[] selectionArgs = albumIds.size() <= MAX_QUERY_COUNT ? new String[albumIds.size() + 3] : new String[MAX_QUERY_COUNT + 3];
					for (int i = 0; i < albumIds.size(); i++) {
						// Every id after the first one of its chunk is preceded by OR; for three
						// ids the text reads "(album_id = ? OR album_id = ? OR album_id = ? ".
						if (i != queryIndex) {
							selectionBuilder.append("OR ");
						}
						selectionBuilder.append("album_id = ? ");
						selectionArgs[i - queryIndex] = albumIds.get(i);

						// The end-of-list test comes before the chunk-boundary test, so a list of
						// exactly 100 ids ends here. At i = 99 both tests hold, and only one
						// delete of 100 ids plus three scope args runs before the return.
						if (i + 1 == albumIds.size()) {
							selectionBuilder.append(") AND source = ? AND account = ? AND author_id = ? ");
							selectionArgs[i - queryIndex + 1] = String.valueOf(source);
							selectionArgs[i - queryIndex + 2] = account;
							selectionArgs[i - queryIndex + 3] = authorId;
							resolver.delete(SocialNetworkContract.Albums.CONTENT_URI, selectionBuilder.toString(), selectionArgs);
							return;
						}
						// Every MAX_QUERY_COUNT, do delete operation once.
						else if (((i + 1) % MAX_QUERY_COUNT) == 0) {
							// Full chunk of 100 ids: the scope args land in slots 100, 101 and 102
							// of the 103-slot array, then the builder is reset to "(" for the next
							// chunk.
							selectionBuilder.append(") AND source = ? AND account = ? AND author_id = ? ");
							selectionArgs[i - queryIndex + 1] = String.valueOf(source);
							selectionArgs[i - queryIndex + 2] = account;
							selectionArgs[i - queryIndex + 3] = authorId;
							resolver.delete(SocialNetworkContract.Albums.CONTENT_URI, selectionBuilder.toString(), selectionArgs);
							selectionBuilder.delete(0, selectionBuilder.length());
							selectionBuilder.append("(");
							// queryIndex advances by exactly 100 because this branch fires only
							// when i + 1 is a multiple of 100.
							queryIndex = queryIndex + MAX_QUERY_COUNT;
							// The next chunk's array is sized to what remains. With 250 ids, after
							// i = 199 it gets 250 - 200 + 3 = 53 slots.
							selectionArgs = (albumIds.size() - (i + 1) >= MAX_QUERY_COUNT) ? new String[MAX_QUERY_COUNT + 3] : new String[albumIds.size()
									- (i + 1) + 3];
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upserts one album. An existing row found by album_id and source is updated through
	 * wrapExistOperations; otherwise an insert is queued with album raw id -1. batchOperation is
	 * null when this is reached from the single-album entry point.
	 */
	private static TransitDataOperations transitAlbum(Context context, SocialNetworkAlbum album, BatchOperation batchOperation)
			throws TransitDataException {
		TransitDataOperations dataOp = null;
		long rawId = lookupAlbum(context, album);
		if (rawId > 0) {
			dataOp = updateExistOperation(context, rawId, album, batchOperation);
		} else {
			dataOp = createNewOperation(context, -1, album, batchOperation);
		}
		return dataOp;
	}

	/**
	 * Stores the album attached to a stream item, then its content photos. Only
	 * DetailFacebookStreamItem and DetailRenrenStreamItem carry an album here; any other type
	 * returns null without touching the provider. The album's operations object is passed on, so
	 * each photo is added to or updated in that album through AlbumOperations.
	 */
	private static TransitDataOperations transitStreamItemAlbum(Context context, SocialNetworkStreamItem item, BatchOperation batchOperation)
			throws TransitDataException {
		TransitDataOperations dataOp = null;
		SocialNetworkAlbum album = null;
		long rawId = -1;
		if (item instanceof DetailFacebookStreamItem) {
			album = ((DetailFacebookStreamItem) item).getContentAlbum();
			// The caller checks getContentAlbum() for null before this method runs, because
			// lookupAlbum reads album.getId() directly.
			rawId = lookupAlbum(context, album);
			if (rawId > 0) {
				dataOp = updateExistOperation(context, rawId, album, batchOperation);
			} else {
				dataOp = createNewOperation(context, -1, album, batchOperation);
			}
			// Photos are optional; a null list skips media handling, but the album row is still
			// stored.
			if (((DetailFacebookStreamItem) item).getContentPhotos() != null) {
				transitAlbumMedia(context, ((DetailFacebookStreamItem) item).getContentPhotos(), dataOp, batchOperation);
			}
		} else if (item instanceof DetailRenrenStreamItem) {
			album = ((DetailRenrenStreamItem) item).getContentAlbum();
			rawId = lookupAlbum(context, album);
			if (rawId > 0) {
				dataOp = updateExistOperation(context, rawId, album, batchOperation);
			} else {
				dataOp = createNewOperation(context, -1, album, batchOperation);
			}
			if (((DetailRenrenStreamItem) item).getContentPhotos() != null) {
				transitAlbumMedia(context, ((DetailRenrenStreamItem) item).getContentPhotos(), dataOp, batchOperation);
			}
		}
		return dataOp;
	}

	/**
	 * Older dirty check that always reads the dirty column; the overload with a level can read
	 * tiny_dirty instead.
	 */
	@Deprecated
	public static boolean checkDirtyMedia(Context context, SocialNetworkMedia media) {
		ContentResolver cr = context.getContentResolver();
		long albumRawId = lookupMediaAlbum(context, media);
		long rawId = lookupMedia(context, media, albumRawId);
		if (rawId > 0) {
			String[] projection = new String[] { "dirty" };
			String selection = "_id = ? AND raw_album_id = ? ";
			String[] selectionArgs = { String.valueOf(rawId), String.valueOf(albumRawId) };
			Cursor cursor = cr.query(SocialNetworkContract.Media.CONTENT_URI, projection, selection, selectionArgs, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int columnIndex = cursor.getColumnIndex("dirty");
					return cursor.getInt(columnIndex) == 1;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return false;
	}

	/**
	 * Reads one dirty flag of the stored media row: level 2 reads tiny_dirty, level 4 reads dirty,
	 * and any other level returns false even when the row exists. The row is looked up inside the
	 * album found by lookupMediaAlbum, and the query tests raw_album_id again alongside _id.
	 */
	public static boolean checkDirtyMedia(Context context, SocialNetworkMedia media, int level) {
		ContentResolver cr = context.getContentResolver();
		long albumRawId = lookupMediaAlbum(context, media);
		long rawId = lookupMedia(context, media, albumRawId);
		if (rawId > 0) {
			String[] projection = new String[] { "dirty", "tiny_dirty" };
			String selection = "_id = ? AND raw_album_id = ? ";
			String[] selectionArgs = { String.valueOf(rawId), String.valueOf(albumRawId) };
			Cursor cursor = cr.query(SocialNetworkContract.Media.CONTENT_URI, projection, selection, selectionArgs, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int columnIndex;
					if (level == 2) {
						columnIndex = cursor.getColumnIndex("tiny_dirty");
						return cursor.getInt(columnIndex) == 1;
					} else if (level == 4) {
						columnIndex = cursor.getColumnIndex("dirty");
						return cursor.getInt(columnIndex) == 1;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first media from getMediaList, or null when the cursor was null or produced no
	 * supported rows.
	 */
	public static SocialNetworkMedia getMedia(Context context, int source, PhotoParameters param) {
		List<SocialNetworkMedia> mediaList = getMediaList(context, source, param);
		return mediaList.isEmpty() ? null : mediaList.get(0);
	}

	/**
	 * Reads media_type from each row and converts it with MediaType.valueOf, so a string that is
	 * not an enum constant name makes valueOf throw; the finally block still closes the cursor.
	 * Photos and videos map to Detail classes for sources 1, 2 and 128 only; any other source or
	 * type adds nothing.
	 */
	public static List<SocialNetworkMedia> getMediaList(Context context, int source, PhotoParameters param) {
		List<SocialNetworkMedia> media = new ArrayList<SocialNetworkMedia>();
		Cursor cursor = getMediaCursor(context, source, param);
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					final int columnIndex = cursor.getColumnIndex("media_type");
					SocialNetworkMedia.MediaType type = SocialNetworkMedia.MediaType.valueOf(cursor.getString(columnIndex));
					if (type == SocialNetworkMedia.MediaType.PHOTO) {
						if (source == 1) {
							media.add(new DetailFacebookPhoto(cursor));
						} else if (source == 2) {
							media.add(new DetailFlickrPhoto(cursor));
						} else if (source == 128) {
							media.add(new DetailPicasaPhoto(cursor));
						}
					} else if (type == SocialNetworkMedia.MediaType.VIDEO) {
						if (source == 1) {
							media.add(new DetailFacebookVideo(cursor));
						} else if (source == 2) {
							media.add(new DetailFlickrVideo(cursor));
						} else if (source == 128) {
							media.add(new DetailPicasaVideo(cursor));
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return media;
	}

	/**
	 * Queries the detail media view for one source. idType 6 matches media_id and idType 11
	 * matches the ph_data7 column, both against param.getId(). For source 2 only, a non-null
	 * getId2() also narrows by album_id, giving three args such as {"2", id, id2}. An empty id or
	 * any other idType returns null.
	 */
	public static Cursor getMediaCursor(Context context, int source, PhotoParameters param) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		if (!TextUtils.isEmpty(param.getId())) {
			String selection;
			String[] selectionArgs;
			switch (param.getIdType()) {
			case 6:
				selection = "source = ? AND media_id = ?";
				selectionArgs = new String[] { String.valueOf(source), param.getId() };
				if (source == 2 && param.getId2() != null) {
					selection += " AND album_id = ? ";
					selectionArgs = StringUtils.append(selectionArgs, param.getId2());
				}

				cursor = cr.query(SocialNetworkContract.Media.DETAIL_CONTENT_URI, null, selection, selectionArgs, null);
				break;
			case 11:
				selection = "source = ? AND ph_data7 = ?";
				selectionArgs = new String[] { String.valueOf(source), param.getId() };
				if (source == 2 && param.getId2() != null) {
					selection += " AND album_id = ? ";
					selectionArgs = StringUtils.append(selectionArgs, param.getId2());
				}
				cursor = cr.query(SocialNetworkContract.Media.DETAIL_CONTENT_URI, null, selection, selectionArgs, null);
				break;
			}
		}
		return cursor;
	}

	/**
	 * Upserts one media in its own batch and executes it immediately.
	 */
	public static void transitMedia(Context context, SocialNetworkMedia media) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		transitMedia(context, media, batchOperation);
		batchOperation.execute();
	}

	/**
	 * Upserts a media list with no pruning. It flushes after any element that leaves more than 100
	 * pending operations, and once more at the end.
	 */
	public static void transitMedia(Context context, List<? extends SocialNetworkMedia> media) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		for (SocialNetworkMedia mediaObject : media) {
			transitMedia(context, mediaObject, batchOperation);
			if (batchOperation.size() > 100) {
				batchOperation.execute();
			}
		}
		batchOperation.execute();
	}

	/**
	 * Like the list overload, but first deletes stored media of the album named by albumId that
	 * the sync no longer returns. albumId is the network album id; beforeTransitMedia resolves it
	 * to a raw _id using the first element's source and account.
	 */
	public static void transitMedia(Context context, List<? extends SocialNetworkMedia> media, String albumId) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");

		// Remove stored media of the album that are no longer returned by the sync.
		beforeTransitMedia(context, albumId, media);
		for (SocialNetworkMedia mediaObject : media) {
			transitMedia(context, mediaObject, batchOperation);
			if (batchOperation.size() > 100) {
				batchOperation.execute();
			}
		}
		batchOperation.execute();
	}

	/**
	 * Finds the stored album's _id by source, account and album id, lists the media_id values
	 * stored under it, removes those present in the synced list and deletes the rest. When the
	 * album is not stored, lookupUserMedia receives -1 and returns an empty list, so nothing is
	 * deleted. Exceptions are printed and swallowed, so the upsert loop still runs.
	 */
	private static void beforeTransitMedia(Context context, String albumId, List<? extends SocialNetworkMedia> medias) throws TransitDataException {
		try {
			if (medias != null && medias.size() > 0 && medias.get(0) != null) {
				List<String> mediaIdsFromDB = null;
				List<String> mediaIdsFromSync = null;

				int source = medias.get(0).getSource();
				String accountName = medias.get(0).getAccountName();
				long albumRawId = lookupMediaAlbumRawId(context, source, accountName, albumId);

				mediaIdsFromDB = lookupUserMedia(context, source, accountName, albumRawId);
				mediaIdsFromSync = getObjectIdList(medias);

				// Same pairwise subtraction as for albums: each synced id removes its first equal
				// stored id, and the break keeps iteration off the modified list.
				if (mediaIdsFromDB != null && mediaIdsFromSync != null) {
					for (String tempIdFromSync : mediaIdsFromSync) {
						if (tempIdFromSync != null) {
							for (String tempIdFromDB : mediaIdsFromDB) {
								if (tempIdFromDB != null && tempIdFromDB.equals(tempIdFromSync)) {
									mediaIdsFromDB.remove(tempIdFromDB);
									break;
								}
							}
						}
					}
				}

				if (mediaIdsFromDB.size() > 0) {
					deleteMediaWithDeletedMedia(context, mediaIdsFromDB, albumRawId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chunked delete of media rows by media_id with a single scope slot, raw_album_id, so each
	 * args array holds the chunk's ids plus one value. Example with 150 ids: the first array has
	 * 101 slots and deletes ids 0 to 99 at i = 99. The second array is sized 150 - 100 + 1 = 51
	 * and deletes ids 100 to 149 at i = 149, then the method returns.
	 */
	private static void deleteMediaWithDeletedMedia(Context context, List<String> mediaIds, long rawAlbumId) {
		try {
			if (mediaIds != null && mediaIds.size() > 0) {
				ContentResolver resolver = context.getContentResolver();
				if (resolver != null) {
					// 有可能會搜尋出 100 個 media，select 語法才會 有用 OR 將所有要刪除的 media 綁住做一次性刪除
					int queryIndex = 0;
					final int MAX_QUERY_COUNT = 100;
					StringBuilder selectionBuilder = new StringBuilder("(");
					// The first array is min(size, 100) + 1 long, so the one scope slot always
					// fits right after the chunk's last id.
					String[] selectionArgs = mediaIds.size() <= MAX_QUERY_COUNT ? new String[mediaIds.size() + 1] : new String[MAX_QUERY_COUNT + 1];
					for (int i = 0; i < mediaIds.size(); i++) {
						if (i != queryIndex) {
							selectionBuilder.append("OR ");
						}
						selectionBuilder.append("media_id = ? ");
						selectionArgs[i - queryIndex] = mediaIds.get(i);

						// The end-of-list test wins over the chunk boundary, so exactly 100 ids
						// produce a single delete here.
						if (i + 1 == mediaIds.size()) {
							selectionBuilder.append(") AND raw_album_id = ? ");
							selectionArgs[i - queryIndex + 1] = String.valueOf(rawAlbumId);
							resolver.delete(SocialNetworkContract.Media.CONTENT_URI, selectionBuilder.toString(), selectionArgs);
							return;
						}
						// Every MAX_QUERY_COUNT, do delete operation once.
						else if (((i + 1) % MAX_QUERY_COUNT) == 0) {
							// Chunk boundary: the raw album id goes in slot 100, after the ids in
							// slots 0 to 99.
							selectionBuilder.append(") AND raw_album_id = ? ");
							selectionArgs[i - queryIndex + 1] = String.valueOf(rawAlbumId);
							resolver.delete(SocialNetworkContract.Media.CONTENT_URI, selectionBuilder.toString(), selectionArgs);
							selectionBuilder.delete(0, selectionBuilder.length());
							selectionBuilder.append("(");
							queryIndex = queryIndex + MAX_QUERY_COUNT;
							selectionArgs = (mediaIds.size() - (i + 1) >= MAX_QUERY_COUNT) ? new String[MAX_QUERY_COUNT + 1] : new String[mediaIds.size()
									- (i + 1) + 1];
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upserts one media. When its album is stored, the media is looked up within that album by
	 * raw_album_id; otherwise it is looked up by media_id, source and media_type alone. An insert
	 * receives albumRawId, which is -1 when the album is not stored or lookupMediaAlbum has no
	 * album id getter for the media's class.
	 */
	private static TransitDataOperations transitMedia(Context context, SocialNetworkMedia media, BatchOperation batchOperation) throws TransitDataException {
		TransitDataOperations dataOp = null;
		long rawId = -1;
		long albumRawId = lookupMediaAlbum(context, media);
		if (albumRawId > 0) {
			rawId = lookupMedia(context, media, albumRawId);
		} else {
			rawId = lookupMedia(context, media);
		}
		if (rawId > 0) {
			dataOp = updateExistOperation(context, rawId, media, batchOperation);
		} else {
			dataOp = createNewOperation(context, albumRawId, media, batchOperation);
		}
		return dataOp;
	}

	/**
	 * Passes each media of a stream item's album to the album's operations object; all of them
	 * share dataOp, so they attach to the same album.
	 */
	private static void transitAlbumMedia(Context context, List<? extends SocialNetworkMedia> media, TransitDataOperations dataOp,
			BatchOperation batchOperation) throws TransitDataException {
		for (SocialNetworkMedia mediaObject : media) {
			transitAlbumMedia(context, mediaObject, dataOp, batchOperation);
		}
	}

	/**
	 * Adds or updates one media through the AlbumOperations behind dataOp. Existence is checked by
	 * media_id, source and media_type only, not by album. On update, the stored _id is first
	 * written into the media's unique id as a string, so 42 becomes "42". When dataOp is not an
	 * AlbumOperations, null included, nothing happens.
	 */
	private static TransitDataOperations transitAlbumMedia(Context context, SocialNetworkMedia media, TransitDataOperations dataOp,
			BatchOperation batchOperation) {
		long rawId = -1;
		rawId = lookupMedia(context, media);
		if (rawId > 0) {
			if (dataOp instanceof AlbumOperations) {
				media.setUniqueId(String.valueOf(rawId));
				((AlbumOperations) dataOp).updateAlbumMedia(media);
			}
		} else {
			if (dataOp instanceof AlbumOperations) {
				((AlbumOperations) dataOp).addAlbumMedia(media);
			}
		}
		return dataOp;
	}

	/**
	 * Converts a raw account name into the stored form "<ME user id>#<source string>"; a ME user
	 * with id 42 gives "42#" followed by SocialNetworkSource.getSourceString(source). The name
	 * comes back unchanged when it is empty or "NONE", when source is 128, or when no ME user with
	 * a non-empty id is stored; the first and last cases are logged.
	 */
	public static String wrapAccountName(Context context, int source, String accountName) {
		if (TextUtils.isEmpty(accountName) || accountName.equals("NONE")) {
			LogUtils.e(TAG, "account name is invalid.");
		} else {
			if (source != 128) {
				// UserParameters with list source 55 makes getUsersCursor filter on relation ME;
				// the other arguments are null and -1.
				SocialNetworkUser me = getUser(context, source, new UserParameters(55, null, -1, -1, -1));
				if (me == null || TextUtils.isEmpty(me.getId())) {
					LogUtils.e(TAG, "no such account.");
				} else {
					accountName = me.getId() + "#" + SocialNetworkSource.getSourceString(source);
				}
			}
		}
		return accountName;
	}

	/**
	 * Returns the first row from getUsers, or null when nothing matched.
	 */
	public static SocialNetworkUser getUser(Context context, int source, UserParameters param) {
		List<SocialNetworkUser> user = getUsers(context, source, param);
		return user.isEmpty() ? null : user.get(0);
	}

	/**
	 * Builds one Detail user per row, choosing the class by source equality. A combined bit mask
	 * selects no class, so the list stays empty even though getUsersCursor matched rows from
	 * several sources.
	 */
	public static List<SocialNetworkUser> getUsers(Context context, int source, UserParameters param) {
		List<SocialNetworkUser> users = new ArrayList<SocialNetworkUser>();
		Cursor cursor = getUsersCursor(context, source, param);
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (source == 1) {
						users.add(new DetailFacebookUser(cursor));
					} else if (source == 4) {
						users.add(new DetailPlurkUser(cursor));
					} else if (source == 16) {
						users.add(new DetailTwitterUser(cursor));
					} else if (source == 32) {
						users.add(new DetailSinaUser(cursor));
					} else if (source == 256) {
						users.add(new DetailLinkedinUser(cursor));
					} else if (source == 8) {
						users.add(new DetailRenrenUser(cursor));
					} else if (source == 64) {
						users.add(new DetailTencentUser(cursor));
					} else if (source == 2) {
						users.add(new DetailFlickrUser(cursor));
					} else if (source == 128) {
						users.add(new DetailPicasaUser(cursor));
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return users;
	}

	/**
	 * Starts from the source clause built from the bit mask, then narrows by list source: 54 keeps
	 * FRIEND rows, 55 the ME row and 52 GROUP or PAGE rows, all from the detail view. Any other
	 * list source with idType 8 and a non-empty id matches user_id on the detail view and returns
	 * early. Everything else queries the plain Users table by source only. Relation values are
	 * passed as enum name() strings.
	 */
	public static Cursor getUsersCursor(Context context, int source, UserParameters param) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		String selection = buildSourceSelection("source", source);
		String[] selectionArgs = buildSourceSelectionArgs(source);
		switch (param.getUserListSource()) {
		case 54:
			selection += " AND relation = ?";
			selectionArgs = StringUtils.append(selectionArgs, SocialNetworkUser.Relation.FRIEND.name());
			cursor = cr.query(SocialNetworkContract.Users.DETAIL_CONTENT_URI, null, selection, selectionArgs, null);
			break;

		case 55:
			selection += " AND relation = ?";
			selectionArgs = StringUtils.append(selectionArgs, SocialNetworkUser.Relation.ME.name());
			cursor = cr.query(SocialNetworkContract.Users.DETAIL_CONTENT_URI, null, selection, selectionArgs, null);
			break;

		case 52:
			selection += " AND (relation = ? OR relation = ?)";
			selectionArgs = StringUtils.append(selectionArgs, SocialNetworkUser.Relation.GROUP.name());
			selectionArgs = StringUtils.append(selectionArgs, SocialNetworkUser.Relation.PAGE.name());
			cursor = cr.query(SocialNetworkContract.Users.DETAIL_CONTENT_URI, null, selection, selectionArgs, null);
			break;

		default:
			// In the default case an id with any idType other than 8 falls through to the Users
			// query below, which does not filter on the id.
			if (!TextUtils.isEmpty(param.getId())) {
				switch (param.getIdType()) {
				case 8:
					selection += " AND user_id = ?";
					selectionArgs = StringUtils.append(selectionArgs, param.getId());
					cursor = cr.query(SocialNetworkContract.Users.DETAIL_CONTENT_URI, null, selection, selectionArgs, null);
					return cursor;
				}
			}
			cursor = cr.query(SocialNetworkContract.Users.CONTENT_URI, null, selection, selectionArgs, null);
			break;
		}
		return cursor;
	}

	/**
	 * Returns the avatar URL from the usd_data2 column of the stored user's avator user-data row;
	 * null if the user or the row is missing.
	 */
	public static String getUserAvatorUrl(Context context, SocialNetworkUser user) {
		return getUserData(context, user, "avator", "usd_data2");
	}

	/**
	 * Same lookup for the cover row.
	 */
	public static String getUserCoverUrl(Context context, SocialNetworkUser user) {
		return getUserData(context, user, "cover", "usd_data2");
	}

	/**
	 * Same lookup for the recent_photo row.
	 */
	public static String getUserRecentPhotoUrl(Context context, SocialNetworkUser user) {
		return getUserData(context, user, "recent_photo", "usd_data2");
	}

	/**
	 * Finds the user's raw _id, then the first UserData row with that raw_user_id and the given
	 * data_type, and returns its urlColumn value. The dirty column is in the projection but is not
	 * read, so the URL is returned whether or not the row is dirty. Returns null when the user is
	 * not stored or no row matches.
	 */
	public static String getUserData(Context context, SocialNetworkUser user, String dataType, String urlColumn) {
		ContentResolver cr = context.getContentResolver();
		long rawId = lookupUser(context, user);
		if (rawId > 0) {
			String selection = "raw_user_id = ? AND data_type = ?";
			String[] projection = new String[] { "dirty", urlColumn };
			String[] selectionArgs = new String[] { String.valueOf(rawId), dataType };
			Cursor cursor = cr.query(SocialNetworkContract.UserData.CONTENT_URI, projection, selection, selectionArgs, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(urlColumn);
					return cursor.getString(columnIndex);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return null;
	}

	/**
	 * Upserts one user together with its avatar and the references transitUser follows, in a
	 * private batch executed before returning.
	 */
	public static void transitUser(Context context, SocialNetworkUser user) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		transitUser(context, user, batchOperation);
		batchOperation.execute();
	}

	/**
	 * Synchronises a friend list. Stored FRIEND rows for the first user's source and account that
	 * the list no longer contains are deleted first. Then every user is upserted, with a batch
	 * flush above 100 pending operations. Rows with other relations, such as ME, are never pruned
	 * here.
	 */
	public static void transitUsers(Context context, List<? extends SocialNetworkUser> users) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");

		// Remove stored friends that are no longer returned by the sync.
		beforeTransitUser(context, users);

		// Each user may also queue its cover, recent photo, locations and partner, so one
		// iteration can add many operations before the size check.
		for (SocialNetworkUser user : users) {
			transitUser(context, user, batchOperation);
			if (batchOperation.size() > 100) {
				batchOperation.execute();
			}
		}
		batchOperation.execute();
	}

	/**
	 * Deletes stored friends that are absent from the sync. Source and account come from the first
	 * element, and only rows with relation FRIEND are considered, both when listing and when
	 * deleting. Exceptions are printed and swallowed.
	 */
	private static void beforeTransitUser(Context context, List<? extends SocialNetworkUser> user) throws TransitDataException {
		try {
			if (user != null && user.size() > 0 && user.get(0) != null) {
				List<String> userIdsFromDB = null;
				List<String> userIdsFromSync = null;

				int source = user.get(0).getSource();
				String accountName = user.get(0).getAccountName();

				userIdsFromDB = lookupUserFriends(context, source, accountName);
				userIdsFromSync = getObjectIdList(user);

				// Pairwise subtraction: stored [u1, u2] minus synced [u2] leaves [u1] for
				// deletion.
				if (userIdsFromDB != null && userIdsFromSync != null) {
					for (String tempIdFromSync : userIdsFromSync) {
						if (tempIdFromSync != null) {
							for (String tempIdFromDB : userIdsFromDB) {
								if (tempIdFromDB != null && tempIdFromDB.equals(tempIdFromSync)) {
									userIdsFromDB.remove(tempIdFromDB);
									break;
								}
							}
						}
					}
				}

				if (userIdsFromDB.size() > 0) {
					deleteUserWithDeletedUser(context, userIdsFromDB, source, accountName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chunked delete by user_id with three scope slots: source, account and the FRIEND relation
	 * string. A chunk of 100 ids uses a 103-slot array, and the last chunk is sized to the
	 * remainder plus 3.
	 */
	private static void deleteUserWithDeletedUser(Context context, List<String> userIds, int source, String account) {
		try {
			if (userIds != null && userIds.size() > 0) {
				ContentResolver resolver = context.getContentResolver();
				if (resolver != null) {
					// 有可能會搜尋出 100 個 user，select 語法才會 有用 OR 將所有要刪除的 user 綁住做一次性刪除
					int queryIndex = 0;
					final int MAX_QUERY_COUNT = 100;
					StringBuilder selectionBuilder = new StringBuilder("(");
					String[] selectionArgs = userIds.size() <= MAX_QUERY_COUNT ? new String[userIds.size() + 3] : new String[MAX_QUERY_COUNT + 3];
					for (int i = 0; i < userIds.size(); i++) {
						if (i != queryIndex) {
							selectionBuilder.append("OR ");
						}
						selectionBuilder.append("user_id = ? ");
						selectionArgs[i - queryIndex] = userIds.get(i);

						if (i + 1 == userIds.size()) {
							selectionBuilder.append(") AND source = ? AND account = ? AND relation = ? ");
							selectionArgs[i - queryIndex + 1] = String.valueOf(source);
							selectionArgs[i - queryIndex + 2] = account;
							selectionArgs[i - queryIndex + 3] = SocialNetworkUser.Relation.FRIEND.toString();
							resolver.delete(SocialNetworkContract.Users.CONTENT_URI, selectionBuilder.toString(), selectionArgs);
							return;
						}
						// Every MAX_QUERY_COUNT, do delete operation once.
						else if (((i + 1) % MAX_QUERY_COUNT) == 0) {
							selectionBuilder.append(") AND source = ? AND account = ? AND relation = ? ");
							selectionArgs[i - queryIndex + 1] = String.valueOf(source);
							selectionArgs[i - queryIndex + 2] = account;
							selectionArgs[i - queryIndex + 3] = SocialNetworkUser.Relation.FRIEND.toString();
							resolver.delete(SocialNetworkContract.Users.CONTENT_URI, selectionBuilder.toString(), selectionArgs);
							selectionBuilder.delete(0, selectionBuilder.length());
							selectionBuilder.append("(");
							queryIndex = queryIndex + MAX_QUERY_COUNT;
							// With 230 ids the arrays have 103, 103 and 30 + 3 = 33 slots, and the
							// three deletes run at i = 99, 199 and 229.
							selectionArgs = (userIds.size() - (i + 1) >= MAX_QUERY_COUNT) ? new String[MAX_QUERY_COUNT + 3] : new String[userIds.size() - (i + 1) + 3];
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes one UserData row by its own _id at once, outside any batch; any exception is printed
	 * and ignored.
	 */
	private static void deleteUserDataByRaw(Context context, long _id) {
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				String selection = "_id = ? ";
				String[] selectionArgs = new String[] { String.valueOf(_id) };
				resolver.delete(SocialNetworkContract.UserData.CONTENT_URI, selection, selectionArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upserts a user and queues its avatar; the operations class for the source must implement
	 * UserOperations or the cast throws ClassCastException. For DetailFacebookUser it then handles
	 * the cover, a non-empty recent photo URL, the hometown and the partner; for DetailRenrenUser,
	 * the hometown. Any user with a current location also stores that location. The partner goes
	 * through this same method, so its own references are stored too.
	 */
	private static TransitDataOperations transitUser(Context context, SocialNetworkUser user, BatchOperation batchOperation) throws TransitDataException {
		TransitDataOperations dataOp = null;
		long rawId = lookupUser(context, user);
		if (rawId > 0) {
			dataOp = updateExistOperation(context, rawId, user, batchOperation);
			((UserOperations) dataOp).updateUserAvator(user);
		} else {
			dataOp = createNewOperation(context, -1, user, batchOperation);
			((UserOperations) dataOp).addUserAvator(user);
		}
		// The cover step runs for every DetailFacebookUser, because transitUserCover also deletes
		// a stored cover when the URL is now empty.
		if (user instanceof DetailFacebookUser) {
			transitUserCover(context, user, dataOp, batchOperation);
			if (!TextUtils.isEmpty(((DetailFacebookUser) user).getRecentPhotoUrl())) {
				transitUserRecentPhoto(context, user, batchOperation);
			}
			if (((DetailFacebookUser) user).getHometown() != null) {
				transitLocation(context, ((DetailFacebookUser) user).getHometown(), batchOperation);
			}
			if (((DetailFacebookUser) user).getPartner() != null) {
				transitUser(context, ((DetailFacebookUser) user).getPartner(), batchOperation);
			}
		} else if (user instanceof DetailRenrenUser) {
			if (((DetailRenrenUser) user).getHometown() != null) {
				transitLocation(context, ((DetailRenrenUser) user).getHometown(), batchOperation);
			}
		}
		if (user.getCurrentLocation() != null) {
			transitLocation(context, user.getCurrentLocation(), batchOperation);
		}
		return dataOp;
	}

	/**
	 * True only when the user is stored and its first avator user-data row has dirty equal to 1.
	 */
	public static boolean checkDirtyUserAvator(Context context, SocialNetworkUser user) {
		return checkDirtyUserData(context, user, "avator");
	}

	/**
	 * Same user upsert and avatar step as transitUser, but without cover, photo or location
	 * references, executed in its own batch.
	 */
	public static void transitUserAvator(Context context, SocialNetworkUser user) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		long rawId = lookupUser(context, user);
		TransitDataOperations dataOp = null;
		if (rawId > 0) {
			dataOp = updateExistOperation(context, rawId, user, batchOperation);
			((UserOperations) dataOp).updateUserAvator(user);
		} else {
			dataOp = createNewOperation(context, -1, user, batchOperation);
			((UserOperations) dataOp).addUserAvator(user);
		}
		batchOperation.execute();
	}

	/**
	 * Upserts the user row and then its cover in one private batch; a stored cover is deleted when
	 * the user's cover URL is empty.
	 */
	public static void transitUserCover(Context context, SocialNetworkUser user) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		long rawId = lookupUser(context, user);
		TransitDataOperations dataOp = null;
		if (rawId > 0) {
			dataOp = updateExistOperation(context, rawId, user, batchOperation);
		} else {
			dataOp = createNewOperation(context, -1, user, batchOperation);
		}
		transitUserCover(context, user, dataOp, batchOperation);
		batchOperation.execute();
	}

	public static boolean checkDirtyUserCover(Context context, SocialNetworkUser user) {
		return checkDirtyUserData(context, user, "cover");
	}

	/**
	 * Acts only when dataOp is a TransitFacebookDataOperations, and then casts user to
	 * DetailFacebookUser, so the two must match. A stored cover with a non-empty URL is updated. A
	 * stored cover with an empty URL is deleted at once through deleteUserDataByRaw. No stored
	 * cover with a non-empty URL is added. The user's raw id is queried again, and an unstored
	 * user reaches lookupUserData as "-1".
	 */
	private static TransitDataOperations transitUserCover(Context context, SocialNetworkUser user, TransitDataOperations dataOp, BatchOperation batchOperation) {
		long rawUserId = lookupUser(context, user);
		long rawId = lookupUserData(context, String.valueOf(rawUserId), "cover", user);
		if (rawId > 0) {
			if (dataOp instanceof TransitFacebookDataOperations) {
				if (!TextUtils.isEmpty(((DetailFacebookUser) user).getCoverUrl())) {
					((TransitFacebookDataOperations) dataOp).updateUserCover(user);
				} else {
					deleteUserDataByRaw(context, rawId);
				}
			}
		} else {
			if (dataOp instanceof TransitFacebookDataOperations) {
				if (!TextUtils.isEmpty(((DetailFacebookUser) user).getCoverUrl())) {
					((TransitFacebookDataOperations) dataOp).addUserCover(user);
				}
			}
		}
		return dataOp;
	}

	public static boolean checkDirtyUserRecentPhoto(Context context, SocialNetworkUser user) {
		return checkDirtyUserData(context, user, "recent_photo");
	}

	/**
	 * Stores the user's recent photo URL in a private batch, executed before returning.
	 */
	public static void transitUserRecentPhoto(Context context, SocialNetworkUser user) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		transitUserRecentPhoto(context, user, batchOperation);
		batchOperation.execute();
	}

	/**
	 * Unlike the other user steps, this does not go through wrapNewOperations or
	 * wrapExistOperations. It creates a fresh operations object for the user's source and
	 * initialises it with the raw user id, which is -1 when the user is not stored. Only
	 * TransitFacebookDataOperations acts, updating an existing recent_photo row or adding one. An
	 * unknown source throws TransitDataException.
	 */
	private static TransitDataOperations transitUserRecentPhoto(Context context, SocialNetworkUser user, BatchOperation batchOperation)
			throws TransitDataException {
		long rawUserId = lookupUser(context, user);
		long rawId = lookupUserData(context, String.valueOf(rawUserId), "recent_photo", user);
		TransitDataOperations dataOp = getOperationInstance(user.getSource());
		dataOp.initOperations(context, rawUserId, batchOperation);
		if (rawId > 0) {
			if (dataOp instanceof TransitFacebookDataOperations) {
				((TransitFacebookDataOperations) dataOp).updateUserRecentPhoto(user);
			}
		} else {
			if (dataOp instanceof TransitFacebookDataOperations) {
				((TransitFacebookDataOperations) dataOp).addUserRecentPhoto(user);
			}
		}
		return dataOp;
	}

	/**
	 * Shared dirty check for user-data rows. The user must be stored, and the first row with its
	 * raw id and the given data_type decides the result, with 1 meaning dirty.
	 */
	private static boolean checkDirtyUserData(Context context, SocialNetworkUser user, String dataType) {
		ContentResolver cr = context.getContentResolver();
		long rawId = lookupUser(context, user);
		if (rawId > 0) {

			String selection = "raw_user_id = ?  AND data_type = ?";
			String[] selectionArgs = new String[] { String.valueOf(rawId), dataType };
			String[] projection = new String[] { "dirty" };
			Cursor cursor = cr.query(SocialNetworkContract.UserData.CONTENT_URI, projection, selection, selectionArgs, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int columnIndex = cursor.getColumnIndex("dirty");
					return cursor.getInt(columnIndex) == 1;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return false;
	}

	/**
	 * Loads one stream item by network id from the detail view, using only the first row. Sources
	 * without a branch, such as 2 or 128, return null even when a row exists, as do an empty id
	 * and an empty result.
	 */
	public static SocialNetworkStreamItem getStreamItem(Context context, int source, String streamItemId) {
		SocialNetworkStreamItem streamItem = null;
		Cursor cursor = getStreamItemCursor(context, source, streamItemId);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				if (source == 1) {
					streamItem = new DetailFacebookStreamItem(cursor);
				} else if (source == 4) {
					streamItem = new DetailPlurkStreamItem(cursor);
				} else if (source == 16) {
					streamItem = new DetailTwitterStreamItem(cursor);
				} else if (source == 32) {
					streamItem = new DetailSinaStreamItem(cursor);
				} else if (source == 256) {
					streamItem = new DetailLinkedinStreamItem(cursor);
				} else if (source == 8) {
					streamItem = new DetailRenrenStreamItem(cursor);
				} else if (source == 64) {
					streamItem = new DetailTencentStreamItem(cursor);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return streamItem;
	}

	/**
	 * Returns null for an empty id; otherwise the caller must close the cursor.
	 */
	public static Cursor getStreamItemCursor(Context context, int source, String streamItemId) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		if (!TextUtils.isEmpty(streamItemId)) {
			String selection = "source = ? AND streamitem_id = ?";
			String[] selectionArgs = new String[] { String.valueOf(source), streamItemId };
			cursor = cr.query(SocialNetworkContract.StreamItems.DETAIL_CONTENT_URI, null, selection, selectionArgs, null);
		}
		return cursor;
	}

	/**
	 * Reads the dirty flag of the first StreamItemData row belonging to the stored stream item;
	 * false when the item is not stored or has no data row. Rows are not filtered by data type, so
	 * whichever data row comes first decides.
	 */
	public static boolean checkDirtyStreamItemContentPhoto(Context context, SocialNetworkStreamItem streamItem) {
		ContentResolver cr = context.getContentResolver();
		long rawId = lookupStreamItem(context, streamItem);
		if (rawId > 0) {
			String selection = "raw_streamitem_id = " + rawId;
			String[] projection = new String[] { "dirty" };
			Cursor cursor = cr.query(SocialNetworkContract.StreamItemData.CONTENT_URI, projection, selection, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int columnIndex = cursor.getColumnIndex("dirty");
					return cursor.getInt(columnIndex) == 1;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return false;
	}

	/**
	 * Upserts one stream item with a null batch and without its references.
	 */
	public static void transitStreamItem(Context context, SocialNetworkStreamItem streamItem) throws TransitDataException {
		transitStreamItem(context, streamItem, null, false);
	}

	/**
	 * The only public list entry; it always stores each item's references (author, location,
	 * album) as well.
	 */
	public static void transitStreamItemsWithReferences(Context context, List<? extends SocialNetworkStreamItem> streamItems) throws TransitDataException {
		transitStreamItems(context, streamItems, true);
	}

	/**
	 * Upserts the items in one batch, flushing whenever more than 100 operations are pending and
	 * once at the end.
	 */
	private static void transitStreamItems(Context context, List<? extends SocialNetworkStreamItem> streamItems, boolean references) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		for (SocialNetworkStreamItem streamItem : streamItems) {
			transitStreamItem(context, streamItem, batchOperation, references);
			if (batchOperation.size() > 100) {
				batchOperation.execute();
			}
		}
		batchOperation.execute();
	}

	/**
	 * Upserts the stream item row, then its data through updateStreamItemData or
	 * addStreamItemData; the source's operations class must implement StreamItemOperations. When
	 * reference is true, the author, location and album follow in the same batch.
	 */
	private static TransitDataOperations transitStreamItem(Context context, SocialNetworkStreamItem streamItem, BatchOperation batchOperation,
			boolean reference) throws TransitDataException {
		TransitDataOperations dataOp = null;
		long rawId = lookupStreamItem(context, streamItem);
		if (rawId > 0) {
			dataOp = updateExistOperation(context, rawId, streamItem, batchOperation);
			((StreamItemOperations) dataOp).updateStreamItemData(streamItem);
		} else {
			dataOp = createNewOperation(context, -1, streamItem, batchOperation);
			((StreamItemOperations) dataOp).addStreamItemData(streamItem);
		}
		if (reference) {
			transitStreamItemReferences(context, streamItem, batchOperation);
		}
		return dataOp;
	}

	/**
	 * References per type: DetailFacebookStreamItem and DetailRenrenStreamItem store author,
	 * location and album. The Plurk, Twitter, Linkedin and Tencent detail items store only the
	 * author. DetailSinaStreamItem stores only the location. Location and album are skipped when
	 * null.
	 */
	private static void transitStreamItemReferences(Context context, SocialNetworkStreamItem streamItem, BatchOperation batchOperation)
			throws TransitDataException {
		if (streamItem instanceof DetailFacebookStreamItem) {
			transitUser(context, ((DetailFacebookStreamItem) streamItem).getAuthor(), batchOperation);
			if (((DetailFacebookStreamItem) streamItem).getContentLocation() != null) {
				transitLocation(context, ((DetailFacebookStreamItem) streamItem).getContentLocation(), batchOperation);
			}
			if (((DetailFacebookStreamItem) streamItem).getContentAlbum() != null) {
				transitStreamItemAlbum(context, streamItem, batchOperation);
			}
		} else if (streamItem instanceof DetailPlurkStreamItem) {
			transitUser(context, ((DetailPlurkStreamItem) streamItem).getAuthor(), batchOperation);
		} else if (streamItem instanceof DetailTwitterStreamItem) {
			transitUser(context, ((DetailTwitterStreamItem) streamItem).getAuthor(), batchOperation);
		} else if (streamItem instanceof DetailSinaStreamItem) {
			if (((DetailSinaStreamItem) streamItem).getContentLocation() != null) {
				transitLocation(context, ((DetailSinaStreamItem) streamItem).getContentLocation(), batchOperation);
			}
		} else if (streamItem instanceof DetailLinkedinStreamItem) {
			transitUser(context, ((DetailLinkedinStreamItem) streamItem).getAuthor(), batchOperation);
		} else if (streamItem instanceof DetailRenrenStreamItem) {
			transitUser(context, ((DetailRenrenStreamItem) streamItem).getAuthor(), batchOperation);
			if (((DetailRenrenStreamItem) streamItem).getContentLocation() != null) {
				transitLocation(context, ((DetailRenrenStreamItem) streamItem).getContentLocation(), batchOperation);
			}
			if (((DetailRenrenStreamItem) streamItem).getContentAlbum() != null) {
				transitStreamItemAlbum(context, streamItem, batchOperation);
			}
		} else if (streamItem instanceof DetailTencentStreamItem) {
			transitUser(context, ((DetailTencentStreamItem) streamItem).getAuthor(), batchOperation);
		}
	}

	/**
	 * Loads one comment by comment_id from the detail view. The source is not part of the query
	 * and only picks the Detail class; sources other than 1, 4, 32, 256 and 8 return null.
	 */
	public static SocialNetworkComment getComment(Context context, int source, String commentId) {
		SocialNetworkComment comment = null;
		Cursor cursor = getCommentCursor(context, source, commentId);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				if (source == 1) {
					comment = new DetailFacebookComment(cursor);
				} else if (source == 4) {
					comment = new DetailPlurkComment(cursor);
				} else if (source == 32) {
					comment = new DetailSinaComment(cursor);
				} else if (source == 256) {
					comment = new DetailLinkedinComment(cursor);
				} else if (source == 8) {
					comment = new DetailRenrenComment(cursor);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return comment;
	}

	public static Cursor getCommentCursor(Context context, int source, String commentId) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		if (!TextUtils.isEmpty(commentId)) {
			String selection = "comment_id = ?";
			String[] selectionArgs = new String[] { commentId };
			cursor = cr.query(SocialNetworkContract.Comments.DETAIL_CONTENT_URI, null, selection, selectionArgs, null);
		}
		return cursor;
	}

	/**
	 * Upserts comments and their authors in one batch, flushing above 100 pending operations.
	 */
	public static void transitComments(Context context, List<? extends SocialNetworkComment> comments) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		for (SocialNetworkComment comment : comments) {
			transitComment(context, comment, batchOperation);
			if (batchOperation.size() > 100) {
				batchOperation.execute();
			}
		}
		batchOperation.execute();
	}

	/**
	 * Upserts the comment, then its author when present; an existing author row is updated with
	 * the author data carried by this comment.
	 */
	private static TransitDataOperations transitComment(Context context, SocialNetworkComment comment, BatchOperation batchOperation)
			throws TransitDataException {
		TransitDataOperations dataOp = null;
		long rawId = lookupComment(context, comment);
		if (rawId > 0) {
			dataOp = updateExistOperation(context, rawId, comment, batchOperation);
		} else {
			dataOp = createNewOperation(context, -1, comment, batchOperation);
		}
		if (comment.getAuthor() != null) {
			transitUser(context, comment.getAuthor(), batchOperation);
		}
		return dataOp;
	}

	/**
	 * The default form looks the location up first, so a repeated location updates its row instead
	 * of queueing another insert.
	 */
	private static TransitDataOperations transitLocation(Context context, SocialNetworkLocation location, BatchOperation batchOperation)
			throws TransitDataException {
		return transitLocation(context, location, batchOperation, true);
	}

	/**
	 * With checkExist false an insert is always queued, even when a row with the same location_id
	 * and source exists; transitPage uses this form.
	 */
	private static TransitDataOperations transitLocation(Context context, SocialNetworkLocation location, BatchOperation batchOperation, boolean checkExist)
			throws TransitDataException {
		TransitDataOperations dataOp = null;
		if (checkExist) {
			long rawId = lookupLocation(context, location);
			if (rawId > 0) {
				dataOp = updateExistOperation(context, rawId, location, batchOperation);
			} else {
				dataOp = createNewOperation(context, -1, location, batchOperation);
			}
		} else {
			dataOp = createNewOperation(context, -1, location, batchOperation);
		}
		return dataOp;
	}

	/**
	 * Reads every event row matching the source mask into DetailSocialNetworkEvent, whatever each
	 * row's own source.
	 */
	public static List<SocialNetworkEvent> getEvents(Context context, int source) {
		List<SocialNetworkEvent> events = new ArrayList<SocialNetworkEvent>();
		Cursor cursor = getEventsCursor(context, source);
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					events.add(new DetailSocialNetworkEvent(cursor));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return events;
	}

	/**
	 * The selection comes from the bit mask, so one call can cover several sources; when no
	 * SOURCE_ARRAY entry matches, the selection is an empty string and the args array is empty.
	 */
	public static Cursor getEventsCursor(Context context, int source) {
		String selection = buildSourceSelection("source", source);
		String[] selectionArgs = buildSourceSelectionArgs(source);
		ContentResolver cr = context.getContentResolver();
		return cr.query(SocialNetworkContract.Events.CONTENT_URI, null, selection, selectionArgs, null);
	}

	/**
	 * Upserts events and their creators in one batch, with the usual flush above 100 pending
	 * operations.
	 */
	public static void transitEvents(Context context, List<? extends SocialNetworkEvent> events) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		for (SocialNetworkEvent event : events) {
			transitEvent(context, event, batchOperation);
			if (batchOperation.size() > 100) {
				batchOperation.execute();
			}
		}
		batchOperation.execute();
	}

	/**
	 * Upserts the event by event_id and source, then its creator through transitUser when one is
	 * set.
	 */
	private static TransitDataOperations transitEvent(Context context, SocialNetworkEvent event, BatchOperation batchOperation) throws TransitDataException {
		TransitDataOperations dataOp = null;
		long rawId = lookupEvent(context, event);
		if (rawId > 0) {
			dataOp = updateExistOperation(context, rawId, event, batchOperation);
		} else {
			dataOp = createNewOperation(context, -1, event, batchOperation);
		}
		if (event.getCreator() != null) {
			transitUser(context, event.getCreator(), batchOperation);
		}
		return dataOp;
	}

	/**
	 * Upserts friend groups in one batch, flushing above 100 pending operations.
	 */
	public static void transitFriendGroups(Context context, List<? extends SocialNetworkFriendGroup> friendGroups) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		for (SocialNetworkFriendGroup friendGroup : friendGroups) {
			transitFriendGroup(context, friendGroup, batchOperation);
			if (batchOperation.size() > 100) {
				batchOperation.execute();
			}
		}
		batchOperation.execute();
	}

	/**
	 * The lookup always compares source with 1, so an existing group is found only among source-1
	 * rows; when none is found, an insert is queued.
	 */
	private static TransitDataOperations transitFriendGroup(Context context, SocialNetworkFriendGroup friendGroup, BatchOperation batchOperation)
			throws TransitDataException {
		TransitDataOperations dataOp = null;
		long rawId = lookupFriendGroup(context, friendGroup);
		if (rawId > 0) {
			dataOp = updateExistOperation(context, rawId, friendGroup, batchOperation);
		} else {
			dataOp = createNewOperation(context, -1, friendGroup, batchOperation);
		}
		return dataOp;
	}

	/**
	 * Returns the first check-in from getCheckins, or null.
	 */
	public static SocialNetworkCheckin getCheckin(Context context, int source, CheckinParameters param) {
		List<SocialNetworkCheckin> checkins = getCheckins(context, source, param);
		return checkins.isEmpty() ? null : checkins.get(0);
	}

	/**
	 * Builds one SocialNetworkCheckin per row, with no per-source class choice.
	 */
	public static List<SocialNetworkCheckin> getCheckins(Context context, int source, CheckinParameters param) {
		List<SocialNetworkCheckin> checkins = new ArrayList<SocialNetworkCheckin>();
		Cursor cursor = getCheckinsCursor(context, source, param);
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					checkins.add(new SocialNetworkCheckin(cursor));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return checkins;
	}

	/**
	 * Returns every check-in whose source matches the mask built by buildSourceSelection.
	 */
	public static Cursor getCheckinsCursor(Context context, int source, CheckinParameters param) {
		ContentResolver cr = context.getContentResolver();
		String selection = buildSourceSelection("source", source);
		String[] selectionArgs = buildSourceSelectionArgs(source);
		return cr.query(SocialNetworkContract.Checkins.CONTENT_URI, null, selection, selectionArgs, null);
	}

	/**
	 * Stores check-ins and their pages in one batch; the flush threshold here is 500 pending
	 * operations instead of 100.
	 */
	public static void transitCheckins(Context context, List<? extends SocialNetworkCheckin> checkins) throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		for (SocialNetworkCheckin checkin : checkins) {
			transitCheckin(context, checkin, batchOperation);
			if (batchOperation.size() > 500) {
				batchOperation.execute();
			}
		}
		batchOperation.execute();
	}

	/**
	 * Always queues an insert and makes no lookup, so every call queues a fresh insert for the
	 * check-in. The page, when set, is inserted the same way.
	 */
	private static TransitDataOperations transitCheckin(Context context, SocialNetworkCheckin checkin, BatchOperation batchOperation)
			throws TransitDataException {
		TransitDataOperations dataOp = null;
		dataOp = createNewOperation(context, -1, checkin, batchOperation);
		if (checkin.getPage() != null) {
			transitPage(context, checkin.getPage(), batchOperation);
		}
		return dataOp;
	}

	/**
	 * Queues an insert for the page with no existence check. Its location is then inserted with
	 * checkExist false, but only when that location has a non-empty id.
	 */
	private static TransitDataOperations transitPage(Context context, SocialNetworkPage page, BatchOperation batchOperation) throws TransitDataException {
		TransitDataOperations dataOp = null;
		dataOp = createNewOperation(context, -1, page, batchOperation);
		if (page.getLocation() != null && !TextUtils.isEmpty(page.getLocation().getId())) {
			transitLocation(context, page.getLocation(), batchOperation, false);
		}
		return dataOp;
	}

	/**
	 * Each lookup helper returns the _id of the first row whose network id and source match, or -1
	 * when nothing matches or the cursor is null; callers treat any value above 0 as an existing
	 * row.
	 */
	private static long lookupAlbum(Context context, SocialNetworkAlbum album) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "album_id = ? AND source = ?";
		String[] selectionArgs = new String[] { album.getId(), String.valueOf(album.getSource()) };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	/**
	 * Lists the album_id values of one author's albums for a source and account. The query is
	 * skipped when account or authorId is null, which returns an empty list. A read error returns
	 * the ids collected so far, and the finally block still closes the cursor.
	 */
	private static List<String> lookupUserAlbum(Context context, int source, String account, String authorId) {
		List<String> albumIds = new ArrayList<String>();
		String[] projection = new String[] { "album_id" };
		String selection = "source = ? AND account = ? AND author_id = ? ";
		String[] selectionArgs = new String[] { String.valueOf(source), account, authorId };
		if (account != null && authorId != null) {
			Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {
							albumIds.add(cursor.getString(0));
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					return albumIds;
				} finally {
					cursor.close();
				}
			}
		}
		return albumIds;
	}

	/**
	 * Resolves the _id of the album a media belongs to, using the album id getter of its Detail
	 * class; DetailRenrenPhoto is covered, but no Renren video class is. Any other media class, or
	 * a null album id, logs an error and returns -1, which sends transitMedia to the album-less
	 * lookup.
	 */
	private static long lookupMediaAlbum(Context context, SocialNetworkMedia media) {
		long rawId = -1;
		String albumId = null;
		if (media instanceof DetailFacebookPhoto) {
			albumId = ((DetailFacebookPhoto) media).getAlbumId();
		} else if (media instanceof DetailFlickrPhoto) {
			albumId = ((DetailFlickrPhoto) media).getAlbumId();
		} else if (media instanceof DetailPicasaPhoto) {
			albumId = ((DetailPicasaPhoto) media).getAlbumId();
		} else if (media instanceof DetailRenrenPhoto) {
			albumId = ((DetailRenrenPhoto) media).getAlbumId();
		} else if (media instanceof DetailFacebookVideo) {
			albumId = ((DetailFacebookVideo) media).getAlbumId();
		} else if (media instanceof DetailFlickrVideo) {
			albumId = ((DetailFlickrVideo) media).getAlbumId();
		} else if (media instanceof DetailPicasaVideo) {
			albumId = ((DetailPicasaVideo) media).getAlbumId();
		}
		if (albumId != null) {
			String[] projection = new String[] { "_id" };
			String selection = "album_id = ? AND source = ?";
			String[] selectionArgs = new String[] { albumId, String.valueOf(media.getSource()) };
			Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						rawId = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
		} else {
			LogUtils.e(TAG, "lookupMediaAlbum catch NPE with albumId");
		}
		return rawId;
	}

	/**
	 * Matches by media_id, source and media_type across all albums; used when no stored album is
	 * known and for stream-item album photos.
	 */
	private static long lookupMedia(Context context, SocialNetworkMedia media) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "media_id = ? AND source = ? AND media_type = ?";
		String[] selectionArgs = new String[] { media.getId(), String.valueOf(media.getSource()), media.getType().name() };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	/**
	 * Same match plus raw_album_id, so the same media_id stored under two albums is found
	 * separately for each album.
	 */
	private static long lookupMedia(Context context, SocialNetworkMedia media, long rawAlbumId) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "media_id = ? AND source = ? AND media_type = ? AND raw_album_id = ? ";
		String[] selectionArgs = new String[] { media.getId(), String.valueOf(media.getSource()), media.getType().name(), String.valueOf(rawAlbumId) };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	/**
	 * Finds an album's _id by source, account and album id. Used for pruning, where the account
	 * must also match, unlike lookupMediaAlbum.
	 */
	private static long lookupMediaAlbumRawId(Context context, int source, String account, String albumId) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "source = ? AND account = ? AND album_id = ? ";
		String[] selectionArgs = new String[] { String.valueOf(source), account, albumId };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	/**
	 * Lists the media_id values under one stored album for a source and account; a non-positive
	 * albumRawId returns an empty list without querying.
	 */
	private static List<String> lookupUserMedia(Context context, int source, String accountName, long albumRawId) {
		List<String> mediaIds = new ArrayList<String>();
		if (albumRawId > 0) {
			String[] projection = new String[] { "media_id" };
			String selection = "source = ? AND account = ? AND raw_album_id = ? ";
			String[] selectionArgs = new String[] { String.valueOf(source), accountName, String.valueOf(albumRawId) };
			Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {
							mediaIds.add(cursor.getString(0));
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					return mediaIds;
				} finally {
					cursor.close();
				}
			}
		}
		return mediaIds;
	}

	/**
	 * Lists the user_id values of FRIEND rows for a source and account; a read error returns what
	 * was gathered so far.
	 */
	private static List<String> lookupUserFriends(Context context, int source, String account) {
		List<String> userIds = new ArrayList<String>();
		String[] projection = new String[] { "user_id" };
		String selection = "source = ? AND account = ? AND relation = ? ";
		String[] selectionArgs = new String[] { String.valueOf(source), account, SocialNetworkUser.Relation.FRIEND.toString() };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Users.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						userIds.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				return userIds;
			} finally {
				cursor.close();
			}
		}
		return userIds;
	}

	/**
	 * Users are matched by user_id and source only, not by account, so a stored user is found
	 * whichever account stored it.
	 */
	private static long lookupUser(Context context, SocialNetworkUser user) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "user_id = ? AND source = ?";
		String[] selectionArgs = new String[] { user.getId(), String.valueOf(user.getSource()) };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Users.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	/**
	 * rawUserId arrives as a string, so an unstored user is searched as "-1".
	 */
	private static long lookupUserData(Context context, String rawUserId, String dataType, SocialNetworkUser user) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "raw_user_id = ? AND data_type = ?";
		String[] selectionArgs = new String[] { rawUserId, dataType };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.UserData.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	private static long lookupStreamItem(Context context, SocialNetworkStreamItem streamItem) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "streamitem_id = ? AND source = ?";
		String[] selectionArgs = new String[] { streamItem.getId(), String.valueOf(streamItem.getSource()) };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.StreamItems.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	private static long lookupComment(Context context, SocialNetworkComment comment) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "comment_id = ? AND source = ?";
		String[] selectionArgs = new String[] { comment.getId(), String.valueOf(comment.getSource()) };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Comments.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	private static long lookupLocation(Context context, SocialNetworkLocation location) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "location_id = ? AND source = ?";
		String[] selectionArgs = new String[] { location.getId(), String.valueOf(location.getSource()) };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Locations.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	private static long lookupEvent(Context context, SocialNetworkEvent event) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "event_id = ? AND source = ?";
		String[] selectionArgs = new String[] { event.getId(), String.valueOf(event.getSource()) };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	/**
	 * The source argument is always "1", whatever friendGroup.getSource() returns.
	 */
	private static long lookupFriendGroup(Context context, SocialNetworkFriendGroup friendGroup) {
		long rawId = -1;
		String[] projection = new String[] { "_id" };
		String selection = "group_id = ? AND source = ?";
		String[] selectionArgs = new String[] { friendGroup.getId(), String.valueOf(1) };
		Cursor cursor = context.getContentResolver().query(SocialNetworkContract.FriendGroups.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					rawId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return rawId;
	}

	/**
	 * Collects the ids of non-null elements, choosing the cast from the type of the first element.
	 * The list must be non-empty, since get(0) on an empty list throws. A null first element, or
	 * one that is not an album, media or user, gives an empty list.
	 */
	private static List<String> getObjectIdList(List<? extends SocialNetworkObject> objects) {
		List<String> tempIds = new ArrayList<String>();
		if (objects != null && objects.get(0) != null) {
			if (objects.get(0) instanceof SocialNetworkAlbum) {
				for (SocialNetworkObject sno : objects) {
					if (sno != null) {
						SocialNetworkAlbum sna = (SocialNetworkAlbum) sno;
						tempIds.add(sna.getId());
					}
				}
			} else if (objects.get(0) instanceof SocialNetworkMedia) {
				for (SocialNetworkObject sno : objects) {
					if (sno != null) {
						SocialNetworkMedia snm = (SocialNetworkMedia) sno;
						tempIds.add(snm.getId());
					}
				}
			} else if (objects.get(0) instanceof SocialNetworkUser) {
				for (SocialNetworkObject sno : objects) {
					if (sno != null) {
						SocialNetworkUser snu = (SocialNetworkUser) sno;
						tempIds.add(snu.getId());
					}
				}
			}
		}
		return tempIds;
	}

	/**
	 * Loads the ME user and all FRIEND users of the source, ME first, and passes them on to
	 * updateUsersRecentPhotos2.
	 */
	public static List<SocialNetworkUser> updateFriendRecentPhotos2(Context context, List<SocialNetworkPhoto> photos, int source)
			throws TransitDataException {
		List<SocialNetworkUser> me = getUsers(context, source, new UserParameters(55, null, -1, -1, -1));
		List<SocialNetworkUser> friends = getUsers(context, source, new UserParameters(54, null, -1, -1, -1));
		List<SocialNetworkUser> users = new ArrayList<SocialNetworkUser>();
		users.addAll(me);
		users.addAll(friends);
		return updateUsersRecentPhotos2(context, photos, users.toArray(new SocialNetworkUser[users.size()]));
	}

	/**
	 * For each DetailFacebookUser, scans every photo whose author id equals the user's id and
	 * whose thumbnail URL is non-empty, then sets that URL as the recent photo and stores it. A
	 * user matched by several photos is stored once per photo and appears that many times in the
	 * result, ending with the last match's thumbnail. Other user classes are skipped.
	 */
	public static List<SocialNetworkUser> updateUsersRecentPhotos2(Context context, List<SocialNetworkPhoto> photos, SocialNetworkUser... users)
			throws TransitDataException {
		BatchOperation batchOperation = new BatchOperation(context, "com.teltario.socialnetwork");
		List<SocialNetworkUser> result = new ArrayList<SocialNetworkUser>();
		for (SocialNetworkUser user : users) {
			if (user instanceof DetailFacebookUser) {
				for (SocialNetworkPhoto photo : photos) {
					if (photo != null && photo.getAuthor() != null && photo.getAuthor().getId().equals(user.getId())
							&& !TextUtils.isEmpty(photo.getThumbnailUrl())) {
						((DetailFacebookUser) user).setRecentPhotoUrl(photo.getThumbnailUrl());
						result.add(user);
						// Each match is queued through transitUserRecentPhoto, which updates or
						// adds the recent_photo user-data row for the user's stored raw id.
						transitUserRecentPhoto(context, user, batchOperation);
						if (batchOperation.size() > 100) {
							batchOperation.execute();
						}
					}
				}

			}
		}

		batchOperation.execute();
		return result;
	}

	/**
	 * Builds an OR of column = ? for each SOURCE_ARRAY entry whose bits are all set in sources,
	 * drops the trailing " OR " (4 characters) and wraps the rest in parentheses. Example: if the
	 * array holds 1 and 16 and sources is 17, the result is "(source = ? OR source = ?)". When no
	 * entry matches, the empty string is returned.
	 */
	private static String buildSourceSelection(String column, int sources) {
		String selection = "";
		for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
			if ((SocialNetworkSource.SOURCE_ARRAY[i] & sources) == SocialNetworkSource.SOURCE_ARRAY[i]) {
				selection += column + " = ? OR ";
			}
		}
		if (!TextUtils.isEmpty(selection)) {
			selection = selection.substring(0, selection.length() - 4);
			selection = "(" + selection + ")";
		}
		return selection;
	}

	/**
	 * Produces the values for buildSourceSelection's placeholders with the same bit test, in array
	 * order, so both stay aligned. With sources 17 and an array holding 1 and then 16, the args
	 * are {"1", "16"}.
	 */
	private static String[] buildSourceSelectionArgs(int source) {
		List<String> args = new ArrayList<String>();
		for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
			if ((SocialNetworkSource.SOURCE_ARRAY[i] & source) == SocialNetworkSource.SOURCE_ARRAY[i]) {
				args.add(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
			}
		}
		return args.toArray(new String[args.size()]);
	}

}

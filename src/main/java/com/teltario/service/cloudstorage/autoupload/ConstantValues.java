/*
 * Holds the fixed values of auto-upload: the size limit, the cache folder name, the
 * hc_upload_table columns and the preference keys of the share history, plus a wrapper that
 * resolves an implicit service Intent through DataProviderManager.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import com.teltario.service.cloudstorage.dataprovider.DataProviderManager;

/** Constants shared by the auto-upload classes. */
public class ConstantValues {
    public static final boolean DBG = false;

    /** Largest file auto-uploaded when the size limit is on, in MB. */
    public static final int AUTOUPLOAD_LIMITED = 50;

    /** Sub-folder of the cache folder where files are copied before they are uploaded. */
    public static final String AUTO_UPLOAD_CACHE = "autoupload";

    /** AccountManager error code (as a String) that asks the user for the credentials again. */
    public static final String SERVER_STATUS_AUTH_FAILED = String.valueOf(AccountManager.ERROR_CODE_BAD_AUTHENTICATION);

    /** Columns of hc_upload_table, in the order of DbHelper's create statement. */
    public static final String[] COLS_HC_UPLOAD = {"_id", "user_id", "device_id", "file_path", "dest_path"};

    /**
     * Name of the SharedPreferences file that holds the share-history keys below; for index 2 they
     * are "share_history_folder_id_2" and "share_history_folder_name_2".
     */
    public static final String SHARE_HISTORY_FOLDER_PREFERENCES = "ShareHistoryFolderPreferences";
    public static final String PREFERENCE_KEY_SHARE_HISTORY_DEVICE_ID = "share_history_device_id";
    public static final String PREFERENCE_KEY_SHARE_HISTORY_FOLDER_COUNT = "share_history_folder_count";
    /** The index of the folder in the history is appended to this key and the next one. */
    public static final String PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID = "share_history_folder_id_";
    public static final String PREFERENCE_KEY_SHARE_HISTORY_FOLDER_NAME = "share_history_folder_name_";

    /** An explicit Intent if exactly one service matches intentToResolve, null otherwise. */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent intentToResolve) {
        // Only delegates, so both classes resolve Intents the same way.
        return DataProviderManager.createExplicitFromImplicitIntent(context, intentToResolve);
    }
}

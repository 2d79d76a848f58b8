/*
 * Holds the column-name lists for the SQLite tables that DBHelper creates. There is one list for
 * the download and upload cache table, and each storage service has a task list and a task-group
 * list. Each array repeats the columns of its matching CREATE TABLE statement in the same order,
 * starting with the autoincrement _id key. So a cursor queried with one of these arrays as its
 * projection finds the column at array index i at cursor index i. The group arrays are all
 * identical, while the task arrays differ in naming and in their trailing service-specific
 * columns.
 */
package com.teltario.service.cloudstorage.dumgr;

/**
 * Only public static final arrays, with no instance state. A column added to or renamed in a
 * DBHelper create statement must change here at the same position, so that position i keeps naming
 * the table's column i. Task arrays come in two naming styles that follow their tables: with a
 * task_ prefix (skydrive, AsusWebStorage, HomeCloud) or without it (Dropbox, GoogleDrive,
 * BaiduPCS, AuCloud, Yandex). Skydrive also uses task_uuid where the others use task_id, so the
 * arrays cannot be swapped across services.
 */
public class ConstantValue {

    //download and upload cache
    public static final String[] mCols_Cache = {
        "_id",
        "url_src",
        "file_path",
        "file_size",
        "request_counter",
        "last_modify_date",
        "storage_type",
        "_index",
        "success",
        "file_name",
        "dest_path",
        "file_md5"
    };
    
    // skydrive task Column name
    public static final String[] COLS_SKYDIRVE_TASK = {
        "_id",
        "task_uuid",
        "task_state",
        "task_type",
        "task_directory",
        "task_file_scr_path",
        "task_file_tmp_path",
        "task_file_parent_path",
        "task_file_dst_path",
        "task_file_size",
        "task_file_name",
        "task_file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress"
    };
    
    // Skydrive task group Column name
    public static final String[] COLS_SKYDIRVE_TASK_GROUP = {
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name",
        "group_externa_sdcard"
    };

    // dropbox task Column name
    public static final String[] COLS_DROPBOX = {
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "directory",
        "file_scr_path",
        "file_tmp_path",
        "file_parent_path",
        "file_dst_path",
        "file_size",
        "file_name",
        "file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_uploadid",
        "task_offset"
    };

    // Dropbox task group Column name
    public static final String[] COLS_DROPBOX_TASK_GROUP = {
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name",
        "group_externa_sdcard"
    };

    // AsusWebStorage task Column name
    public static final String[] COLS_ASUSWEBSTORAGE_TASK = {
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "task_directory",
        "task_file_scr_path",
        "task_file_tmp_path",
        "task_file_parent_path",
        "task_file_dst_path",
        "task_file_size",
        "task_file_name",
        "task_file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_attribute",
        "file_check_sum",
        "translation_id"
    };

    // Asus Web Storage task group Column name
    public static final String[] COLS_ASUSWEBSTORAGE_TASK_GROUP = {
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name",
        "group_externa_sdcard"
    };

    // GoogleDrive task Column name
    public static final String[] COLS_GOOGLEDRIVE = {
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "directory",
        "file_scr_path",
        "file_tmp_path",
        "file_parent_path",
        "file_dst_path",
        "file_size",
        "file_name",
        "file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_upload_url"
    };

    // GoogleDrive task group Column name
    public static final String[] COLS_GOOGLEDRIVE_TASK_GROUP = {
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name",
        "group_externa_sdcard"
    };

    // HomeCloud task Column name
    public static final String[] COLS_HOMECLOUD_TASK = {
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "task_directory",
        "task_file_scr_path",
        "task_file_tmp_path",
        "task_file_parent_path",
        "task_file_dst_path",
        "task_file_size",
        "task_file_name",
        "task_file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_attribute",
        "task_device_id",
        "file_check_sum",
        "translation_id"
    };

    // HomeCloud task group Column name
    public static final String[] COLS_HOMECLOUD_TASK_GROUP = {
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name",
        "group_externa_sdcard"
    };

    // BaiduPCS task Column name
    public static final String[] COLS_BAIDUPCS = {
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "directory",
        "file_scr_path",
        "file_tmp_path",
        "file_parent_path",
        "file_dst_path",
        "file_size",
        "file_name",
        "file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_upload_url",
        "file_md5",
    };

    // BaiduPCS task group Column name
    public static final String[] COLS_BAIDUPCS_TASK_GROUP = {
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name",
        "group_externa_sdcard"
    };

    // AuCloud task Column name
    public static final String[] COLS_AUCLOUD = {
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "directory",
        "file_scr_path",
        "file_tmp_path",
        "file_parent_path",
        "file_dst_path",
        "file_size",
        "file_name",
        "file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_upload_url"
    };

    // AuCloud task group Column name
    public static final String[] COLS_AUCLOUD_TASK_GROUP = {
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name",
        "group_externa_sdcard"
    };

    // Yandex task Column name
    public static final String[] COLS_YANDEX = {
        "_id",
        "task_id",
        "task_state",
        "task_type",
        "directory",
        "file_scr_path",
        "file_tmp_path",
        "file_parent_path",
        "file_dst_path",
        "file_size",
        "file_name",
        "file_id",
        "task_group_uuid",
        "task_msg_id",
        "task_progress",
        "task_upload_url"
    };

    // Yandex task group Column name
    public static final String[] COLS_YANDEX_TASK_GROUP = {
        "_id",
        "group_uuid",
        "group_token",
        "group_file_size",
        "group_app_name",
        "group_app_type",
        "group_net_type",
        "group_account_name",
        "group_externa_sdcard"
    };
}

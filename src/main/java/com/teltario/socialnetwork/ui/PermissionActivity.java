package com.teltario.socialnetwork.ui;

import com.teltario.service.cloudstorage.CloudStoragePermissionActivity;

/**
 * The social-network permission screen: asks for the permissions listed in the
 * "azs_request_permissions_key" extra, as the cloud-storage permission screen does.
 */
public class PermissionActivity extends CloudStoragePermissionActivity {
}

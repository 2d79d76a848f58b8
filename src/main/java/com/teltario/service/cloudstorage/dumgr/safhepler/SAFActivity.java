/*
 * Lets the user pick a document tree in the system folder picker, keeps a persistable read and
 * write grant when the chosen tree's root is named MicroSD, then starts the download of the cloud
 * selected by the storagetype extra and closes.
 */
package com.teltario.service.cloudstorage.dumgr.safhepler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.teltario.service.cloudstorage.dumgr.CloudBase;
import com.teltario.service.cloudstorage.dumgr.CloudFactory;

public class SAFActivity extends Activity {

	/**
	 * Stays -1 when the activity is started without extras.
	 */
	private int storageType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			storageType = bundle.getInt("storagetype");
			Log.d("SAFActivity.java", "storageType:" + storageType);
		}
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// Request code 1 ties the picker's answer to the check in onActivityResult.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("SAFActivity.java", "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Uri rootUri = data.getData();
			String path = rootUri.getPath();
			Log.d("SAFActivity.java", "Open Directory result rootUri: " + rootUri + ", path:" + path + ", storageType:"
					+ storageType);

			DocumentFile rootFile = DocumentFile.fromTreeUri(this, rootUri);
			Log.d("SAFActivity.java", "rootFile.getName():" + rootFile.getName());
			// Only a root named MicroSD is persisted, because that is the name getRootUri in
			// SAFUtils searches for; other choices get no lasting grant, and the download below is
			// started either way.
			if (rootFile != null && "MicroSD".equals(rootFile.getName())) {
				getContentResolver().takePersistableUriPermission(rootUri,
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			CloudBase mCloudBase = CloudFactory.getCloud(storageType);
			mCloudBase.runDownload();
			finish();
		}
	}

}

/*
 * Short-lived activity that runs a Google account authorization screen for GoogleDriveService and
 * passes the outcome back over Messenger IPC. On creation it registers its own Messenger with the
 * service. It then either launches the authorization intent from its launch extras or waits for
 * the service to send one. The result goes back as a message and the activity finishes; on
 * destruction it unregisters. The service Messenger is read once in onCreate and reused by every
 * later send.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.MyLog;

public class GoogleDriveAuthentication extends Activity {

    private Messenger mGoogleDriveServicemessenger =null;
    private Messenger myMessenger = null;;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MyLog.d("GoogleDriveAuthentication", "onCreate", false);
        // The handler is created on the main thread, so service requests (what 1005) are handled
        // there, alongside the activity callbacks.
        myMessenger = new Messenger(new MyHandler());
        mGoogleDriveServicemessenger = GoogleDriveService.getMessenger();

        // register this activity's messenger with the service
        Message message = Message.obtain( null, 1001);
        Bundle bundle = new Bundle();
        bundle.putParcelable("messenger", myMessenger);
        message.setData(bundle);
        try {
            mGoogleDriveServicemessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // When the activity is reopened from the recent-apps list it gets its stored launch
        // intent, so it finishes instead of starting the authorization again.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {

            Intent authIntent = getIntent().getParcelableExtra("auth_intent");
            MyLog.d("GoogleDriveAuthentication", "start activity in onCreate, auth Intent: " + authIntent, false);
            startAuthActivity(authIntent);

        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Used both for the intent from the launch extras and for one pushed later by the service;
     * both paths end in onActivityResult with request code 2.
     */
    private void startAuthActivity(Intent authIntent) {
        ComponentName component = authIntent == null ? null : authIntent.resolveActivity(getPackageManager());
        // A null intent, one that resolves to no activity, or one that resolves to this app's own
        // package is not launched. Instead the cancel path is invoked directly, which reports
        // failure (2) to the service and finishes.
        if (component == null || getPackageName().equals(component.getPackageName())) {
            onActivityResult(2, RESULT_CANCELED, null);
            return;
        }
        // Clears the read and write URI grant flags so that starting the external activity does
        // not pass it URI permissions carried on the intent.
        authIntent.setFlags(authIntent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        startActivityForResult(authIntent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        MyLog.d("GoogleDriveAuthentication", "get Result: " + requestCode, false);

        // Other request codes are ignored, so the activity neither reports nor finishes for them.
        switch(requestCode) {
            case 2:
                    // Stays null when there is no result data or no extras, and is then sent as a
                    // null account name.
                    String i_string =null;
                    if(data!=null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            i_string = extras.getString("authAccount");
                            MyLog.d("GoogleDriveAuthentication", "account Name: " + i_string, false);

                        }
                    }
                    // 1 = success, 2 = failure
                    int auth_result;
                    if (resultCode == RESULT_OK) {
                        auth_result = 1;
                    } else {
                        auth_result = 2;
                    }

                    // report the authentication result to the service
                    Message message = Message.obtain( null, 1002);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("auth_result", auth_result);
                    bundle.putSerializable("account_name", i_string);
                    message.setData(bundle);
                    try {
                        mGoogleDriveServicemessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    finish();
                    MyLog.d("GoogleDriveAuthentication", "AFTER finish", false);
               break;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // unregister this activity from the service
        Message message = Message.obtain( null, 1003);

        try {
            mGoogleDriveServicemessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        MyLog.d("GoogleDriveAuthentication", "ON DESTROY", false);
    }

    public class MyHandler extends Handler {
        private String TAG = "Clienthandle";
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            switch(msg.what) {

                // the service asks to start the authentication activity
                case 1005:

                    Intent receiveAuthintent = data.getParcelable("auth_intent");
                    MyLog.d(TAG, "start activity, receive Auth intent: " + receiveAuthintent, false);
                    startAuthActivity(receiveAuthintent);

                    break;

                default:

            }
        }
    }
}

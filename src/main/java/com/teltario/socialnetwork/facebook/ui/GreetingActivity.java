/*
 * Opens a feed dialog built by the Facebook API helper as soon as the activity is created, passing
 * along the "params" bundle from the launching intent. It then shows the dialog's outcome in a
 * short toast and closes itself. The activity has no layout of its own, so the completion listener
 * is what ends its lifetime.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;

public class GreetingActivity extends AccountAuthenticatorActivity {
    private static final String TAG = GreetingActivity.class.getSimpleName();
    private FacebookApiWithGraphApi fbapi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fbapi = FacebookApiWithGraphApi.getInstance(this);

        Intent intent = getIntent();
        // May be null if the launcher set no "params" extra; the bundle is handed on unchanged to
        // the dialog builder.
        Bundle params = intent.getBundleExtra("params");
        fbapi.publishGreetingToFriend(this, params, mOnCompleteListener)
                        .build()
                        .show();
    }

    /**
     * Three outcomes are told apart. No error with a post_id means the story was posted, no error
     * without one and a cancel exception both mean cancelled, and any other exception means
     * failure.
     */
    WebDialog.OnCompleteListener mOnCompleteListener = new WebDialog.OnCompleteListener() {
        @Override
        public void onComplete(Bundle values, FacebookException error) {
            try {
                if (error == null) {
                    // When the story is posted, echo the success and the post Id.
                    final String postId = values.getString("post_id");
                    if (postId != null) {
                        Toast.makeText(GreetingActivity.this, "Posted story, id: " + postId,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // User clicked the Cancel button
                        Toast.makeText(getApplicationContext(), "Publish cancelled",
                                Toast.LENGTH_SHORT).show();
                    }
                } else if (error instanceof FacebookOperationCanceledException) {
                    // User clicked the "x" button
                    Toast.makeText(getApplicationContext(), "Publish cancelled",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Generic, ex: network error
                    Toast.makeText(getApplicationContext(), "Error posting story",
                            Toast.LENGTH_SHORT).show();
                }
                // Finishing only after the toast keeps the activity from lingering behind the
                // closed dialog; an exception thrown before this line skips it and leaves the
                // activity open.
                GreetingActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}

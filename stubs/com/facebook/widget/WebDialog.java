// Stand-in for the Facebook Android SDK 3.x com.facebook.widget.WebDialog (its feed dialog). Plain
// stand-in for the dialog screen: show() posts the story at once through the Graph API
// (POST /{to or me}/feed with the dialog's parameters) and answers the listener on the main looper
// with "post_id", or with the error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
            this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, parameters, listener);
        }
    }

    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters;
        this.listener = listener;
    }

    /**
     * No dialog is shown and no user can cancel, so the FacebookOperationCanceledException that
     * the SDK gives when its dialog is dismissed never arrives.
     */
    public void show() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle(parameters);
                String to = params.getString("to");
                params.remove("to");
                Response r = new Request(session, (to == null ? "me" : to) + "/feed", params, HttpMethod.POST)
                        .executeAndWait();
                final Bundle values = new Bundle();
                FacebookException error = null;
                FacebookRequestError e = r.getError();
                if (e != null) {
                    // Any Graph error arrives as a plain FacebookException carrying only the
                    // message. The SDK dialog reports server errors as a FacebookServiceException
                    // that holds the FacebookRequestError.
                    error = new FacebookException(e.getErrorMessage());
                } else {
                    values.putString("post_id", r.getGraphObject().getInnerJSONObject().optString("id", null));
                }
                final FacebookException failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onComplete(failure == null ? values : null, failure);
                    }
                });
            }
        }).start();
    }
}

// Stand-in for the Facebook SDK's WebDialog (requests dialog), not the real SDK.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

/**
 * The app-requests dialog. show() sends the request at once: it answers a new request id and
 * the recipients as "to[i]", or an error when the session is not open.
 */
public class WebDialog {

    /**
     * Hears the dialog's answer: values on success, else the error.
     */
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Session mSession;
    private final Bundle mParameters;
    private final OnCompleteListener mListener;

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        mSession = session;
        mParameters = parameters;
        mListener = listener;
    }

    public void show() {
        if (mSession == null || !mSession.isOpened()) {
            mListener.onComplete(null, new FacebookException("Session is not open"));
            return;
        }
        Bundle values = new Bundle();
        values.putString("request", UUID.randomUUID().toString().replace("-", "").substring(0, 15));
        // Without a "to" parameter this line throws, while the SDK's dialog then lets the user
        // pick recipients.
        String[] recipients = mParameters.getString("to").split(",");
        for (int i = 0; i < recipients.length; i++) {
            values.putString("to[" + i + "]", recipients[i]);
        }
        mListener.onComplete(values, null);
    }

    /**
     * Builds the dialog for the requests with message, title, "to" and the other parameters.
     */
    public static class RequestsDialogBuilder {
        private final Session mSession;
        private final Bundle mParameters;
        private OnCompleteListener mListener;

        /**
         * The context is ignored, because no dialog window is ever shown.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            mSession = session;
            mParameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mSession, mParameters, mListener);
        }
    }
}

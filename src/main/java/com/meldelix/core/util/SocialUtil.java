/*
 * A namespace for the SNID enum and for the two-callback listener that social calls answer
 * through. SNID constant names are sent to the server and also key the session map.
 */
package com.meldelix.core.util;

/**
 * Social network ids and the listener that social calls answer through.
 */
public final class SocialUtil {

    private SocialUtil() {
    }

    public enum SNID {
        Facebook,
        GooglePlay,
        Anonymous
    }

    public interface SocialResponseListener<T> {
        void onRequestComplete(T result);

        void onError(int errorCode, String errorMessage);
    }
}

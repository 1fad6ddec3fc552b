// Stand-in for the Facebook SDK's FacebookException, not the real SDK.
package com.facebook;

/**
 * A failed or cancelled Facebook operation.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}

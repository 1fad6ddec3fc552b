// Stand-in for the Facebook SDK's SessionState, not the real SDK.
package com.facebook;

/**
 * The states a login Session passes through.
 */
public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    /**
     * Only OPENED counts here. The SDK's enum also has OPENED_TOKEN_UPDATED, which its isOpened
     * accepts too.
     */
    public boolean isOpened() {
        return this == OPENED;
    }
}

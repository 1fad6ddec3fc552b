/*
 * An anonymous session whose registered user id takes the place of the network user id. update
 * swaps in a new token and expiry and keeps the zid, user id and app id.
 */
package com.meldelix.core.usersession;

/**
 * The anonymous (device) session: the registered user id and password stand in for a network login.
 */
public class AnonUserSession extends UserSession {

    public AnonUserSession(String zid, String appId, String userId, String password, String token, String expires) {
        super(zid, userId, appId, token, expires);
    }

    public void update(String token, String expires) {
        mToken = token;
        mExpires = expires;
    }
}

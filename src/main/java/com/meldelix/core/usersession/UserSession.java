/*
 * A value holder for one network login. DAPIClient reads the app id, the token and the public zid
 * field when it builds requests, and getSessionMap exposes the same values under fixed keys.
 */
package com.meldelix.core.usersession;

import java.util.HashMap;

/**
 * A signed-in session on one social network: the game's zid, the network's user id and the
 * session token that DAPI requests carry.
 */
public class UserSession {

    public String mZid;
    protected String mSnuid;
    protected String mAppId;
    protected String mToken;
    protected String mExpires;

    public UserSession(String zid, String snuid, String appId, String token, String expires) {
        mZid = zid;
        mSnuid = snuid;
        mAppId = appId;
        mToken = token;
        mExpires = expires;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * The session's values for the game, under the DAPI session keys.
     */
    public HashMap<String, Object> getSessionMap() {
        // Builds a fresh map on each call, so changes to it do not reach the session. Null fields
        // appear as null values under their keys.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("key_zid", mZid);
        map.put("key_snuid", mSnuid);
        map.put("hash", mToken);
        map.put("hash_expiry", mExpires);
        return map;
    }
}

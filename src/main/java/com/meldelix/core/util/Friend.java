/*
 * A plain pair of zid and network user id with public, mutable fields; Zids.map builds one for
 * each mapped id.
 */
package com.meldelix.core.util;

/**
 * A friend on a social network: the game's zid and the network's user id.
 */
public class Friend {

    public String mZid;
    public String mSNUID;

    public Friend(String zid, String snuid) {
        mZid = zid;
        mSNUID = snuid;
    }
}

/*
 * Keeps per-social-network state in memory, keyed by the SNID ordinal: neighbor ID lists, friend
 * lists with the time each was stored, and the friend IDs that were sent requests along with when
 * they were sent. Only the neighbor lists go to disk. initNeighbors loads them from a JSON object
 * in the external cache file, and writeStore saves them back, with each key being the ordinal
 * written as a string. Friend and request data exist only in memory. A single shared instance is
 * created on first use.
 */
package com.meldelix.sdk.misocial;

import android.content.Context;
import android.util.SparseArray;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cache {
    private static final String TAG = "MiSocialCache";
    private static final String TARGET_BASE = "MiSocialCacheFolder/";
    /**
     * The file holds one JSON object that maps each ordinal string to an array of neighbor ID
     * strings.
     */
    private static final String TARGET_NEIGHBORS = TARGET_BASE + "neighbors.txt";

    private final Context mContext;

    /**
     * Set by the first getSharedInstance call and reused after that, so the context passed in any
     * later call has no effect.
     */
    private static Cache sCache = null;

    // neighbor ZIDs per social network
    private final SparseArray<ArrayList<String>> mNeighborLists = new SparseArray<ArrayList<String>>();

    // maintain a list of friend data
    private final SparseArray<ArrayList<Friend>> mFriendsLists = new SparseArray<ArrayList<Friend>>();

    // list of SN friends we have requested
    private final SparseArray<HashMap<String, Long>> mRequestLists = new SparseArray<HashMap<String, Long>>();

    // list of SN friends last updated time
    private final SparseArray<Long> mFriendsUpdates = new SparseArray<Long>();

    // file access manager
    private final FileAccess mFileAccess;

    private Cache(Context ctx) {
        mContext = ctx;
        // The file access manager is initialized here, so initNeighbors and writeStore can read
        // and write without further setup.
        mFileAccess = LocalStorage.INSTANCE.getFileAccessManager();
        mFileAccess.init(mContext);
    }

    public static Cache getSharedInstance(Context ctx) {
        if (sCache == null) {
            sCache = new Cache(ctx);
        }
        return sCache;
    }

    /**
     * A null list clears both the friends and the timestamp so the two stay paired. Otherwise the
     * caller's list is stored as-is and stamped with the current time.
     */
    public void storeFriendData(SocialUtil.SNID snid, ArrayList<Friend> friendData) {
        if (friendData == null) {
            mFriendsLists.remove(snid.ordinal());
            mFriendsUpdates.remove(snid.ordinal());
        } else {
            mFriendsLists.put(snid.ordinal(), friendData);
            mFriendsUpdates.put(snid.ordinal(), System.currentTimeMillis());
        }
    }

    public void storeRequestedFriends(SocialUtil.SNID snid, ArrayList<Friend> friendZIDs) {
        // Null or empty input leaves the maps untouched, so no empty per-network map is ever
        // created.
        if (friendZIDs == null || friendZIDs.size() == 0) {
            return;
        }

        HashMap<String, Long> networkRequests = mRequestLists.get(snid.ordinal());

        if (networkRequests == null) {
            networkRequests = new HashMap<String, Long>(friendZIDs.size());
            mRequestLists.put(snid.ordinal(), networkRequests);
        }

        long now = System.currentTimeMillis();

        // Every friend in one call gets the same timestamp. A repeat request overwrites the
        // earlier time, so each SNUID maps to its latest request.
        for (Friend friend:friendZIDs) {
            networkRequests.put(friend.mSNUID, now);
        }
    }

    /**
     * Returns any friend data we have stored locally of friends on the network the user has requested an invite/notify to
     * @return null if no recently invited friend data found
     */
    public ArrayList<Friend> recentRequestedFriendsForNetwork(SocialUtil.SNID snid) {
        // Returns every requested SNUID whatever its age, each wrapped in a Friend with a null
        // first argument. Returns null when the network has no requests.
        HashMap<String, Long> networkRequests = mRequestLists.get(snid.ordinal());

        ArrayList<Friend> requestedFriends = null;
        if (networkRequests != null && networkRequests.size() >= 1) {
            requestedFriends = new ArrayList<Friend>(networkRequests.size());
            Set<String> snuids = networkRequests.keySet();
            for (String friendSNUID:snuids) {
                requestedFriends.add(new Friend(null, friendSNUID));
            }
        }
        return requestedFriends;
    }

    /**
     *
     * @param snid
     * @param time In milliseconds since Jan. 1, 1970, midnight GMT
     * @return List of friends who have been requested after that time
     */
    public ArrayList<Friend> recentRequestedFriendsForNetwork(SocialUtil.SNID snid, long time) {
        // The time filter is inclusive. With time=1000, a friend requested at 1000 is included and
        // one requested at 999 is not. If requests exist but none pass, the result is an empty
        // list, not null.
        HashMap<String, Long> networkRequests = mRequestLists.get(snid.ordinal());

        ArrayList<Friend> requestedFriends = null;
        if (networkRequests != null && networkRequests.size() >= 1) {
            requestedFriends = new ArrayList<Friend>(networkRequests.size());
            Set<String> snuids = networkRequests.keySet();
            for (String friendSNUID:snuids) {
                long requestedTime = networkRequests.get(friendSNUID);
                if (requestedTime >= time) {
                    requestedFriends.add(new Friend(null, friendSNUID));
                }
            }
        }
        return requestedFriends;
    }

    public long lastRequestTimeForFriend(SocialUtil.SNID snid, String friendSNuid) {
        HashMap<String, Long> networkRequests = mRequestLists.get(snid.ordinal());

        // -1 is the sentinel returned when the network or the friend has no recorded request.
        long lastInvited = -1;

        if (networkRequests != null && networkRequests.size() >= 1) {

            Long requestedTime = networkRequests.get(friendSNuid);
            if (requestedTime != null) {
                lastInvited = requestedTime;
            }
        }

        return lastInvited;
    }

    public void addNeighbors(SocialUtil.SNID snid, ArrayList<String> neighborZIDs) {
        ArrayList<String> neighbors = mNeighborLists.get(snid.ordinal());
        if (neighbors == null) {
            // The first call copies the caller's list. Later calls append to it, and duplicates
            // are kept.
            neighbors = new ArrayList<String>(neighborZIDs);
            mNeighborLists.put(snid.ordinal(), neighbors);
        } else {
            neighbors.addAll(neighborZIDs);
        }
    }

    public ArrayList<String> getNeighborsOnNetwork(SocialUtil.SNID snid) {
        // Returns the stored list itself, so changes the caller makes alter the cache.
        return mNeighborLists.get(snid.ordinal());
    }

    public void setNeighbors(SocialUtil.SNID snid, ArrayList<String> neighborZIDs) {
        if (neighborZIDs == null || neighborZIDs.size() == 0) {
            // A null or empty list removes the entry, so getNeighborsOnNetwork then returns null
            // instead of an empty list.
            mNeighborLists.remove(snid.ordinal());
        } else {
            mNeighborLists.put(snid.ordinal(), neighborZIDs);
        }
    }

    public void removeNeighbors(SocialUtil.SNID snid, ArrayList<String> neighborZIDs) {
        ArrayList<String> neighbors = mNeighborLists.get(snid.ordinal());
        if (neighbors != null) {
            // removeAll drops every occurrence of each given ID, including duplicates left by
            // addNeighbors.
            neighbors.removeAll(neighborZIDs);
        }
    }

    public boolean isNeighbor(SocialUtil.SNID snid, String neighborZID) {
        ArrayList<String> neighbors = mNeighborLists.get(snid.ordinal());
        return (neighbors != null ? neighbors.contains(neighborZID) : false);
    }

    public void initNeighbors() {
        try {
            // A null result means no file text, and nothing is loaded.
            String neighborsFromFile = mFileAccess.readFileText(TARGET_NEIGHBORS, FileAccess.FileType.EXTERNAL_CACHE);
            if (neighborsFromFile != null) {
                JSONObject neighborJSON = new JSONObject(neighborsFromFile);
                Iterator<String> it = neighborJSON.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    JSONArray neighborArray = neighborJSON.getJSONArray(key);
                    ArrayList<String> neighbors = new ArrayList<String>();
                    // Reads from the last index to the first, so each in-memory list holds the
                    // file's entries in reverse order.
                    for (int i = neighborArray.length()-1; i >=0 ; i--) {
                        neighbors.add(neighborArray.getString(i));
                    }
                    // Replaces any list already held for that ordinal. When a JSONException
                    // occurs, lists stored before it stay loaded.
                    mNeighborLists.put(Integer.parseInt(key), neighbors);
                }
            }
            Log.e(TAG, "MNeighbors created: " +  String.valueOf(mNeighborLists.get(SocialUtil.SNID.Facebook.ordinal())));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void writeStore() {
        if (mNeighborLists != null) {
            // Only the Facebook list is logged, but every network's list is written.
            Log.e(TAG, "Writing mNeighborLists to file: " + String.valueOf(mNeighborLists.get(SocialUtil.SNID.Facebook.ordinal())));
            JSONObject neighborLists = new JSONObject();
            for (int i = mNeighborLists.size()-1; i >=0; i--) {
                try {
                    // A list that fails to serialize is logged and left out, and the remaining
                    // networks are still written.
                    neighborLists.put(Integer.toString(mNeighborLists.keyAt(i)), new JSONArray(mNeighborLists.valueAt(i)));
                    Log.e(TAG, " Created the jsonArray: " + new JSONArray(mNeighborLists.valueAt(i)).toString());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            // Writes the whole object, replacing the previous file contents.
            mFileAccess.saveToFile(TARGET_NEIGHBORS, neighborLists.toString(), FileAccess.FileType.EXTERNAL_CACHE);
        }
    }

}

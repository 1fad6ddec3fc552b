package com.meldelix.sdk.misocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meldelix.api.Zids;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.sn.delegates.AnonymousDelegate;
import com.meldelix.sdk.sn.delegates.FacebookDelegate;
import com.meldelix.sdk.sn.delegates.GooglePlayDelegate;
import com.meldelix.sdk.sn.delegates.SocialNetworkDelegate;
import com.meldelix.sdk.snwrappers.FacebookWrapper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Process-wide singleton facade. The static entry points require initialize() first, and delegates
 * exist only for networks passed to connectToSN.
 */
public class MiSocial {
    private static final String TAG = "MiSocial";

    // Distinct request codes passed in as the requestCode to startActivityForResult
    // and matched again in onActivityResult
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    public static final int REQUEST_CODE_RESOLVE_CONNECTION_ERROR = 1002;
    public static final int REQUEST_CODE_ERROR_DIALOG = 1003;
    public static final int REQUEST_CODE_SHOW_ACHIEVEMENTS = 1004;

    private static MiSocial sMiSocialInstance;

    private Map<SocialUtil.SNID, SocialNetworkDelegate> mSocialNetworkDelegates;

    private final Context mContext;
    private final String mZLiveAppId;
    private final UserSessionManager mSessionManager;
    private final Cache mCache;

    // Friends configuration constants.
    static final int DEFAULT_FRIENDS_LIMIT = 50; // The default number of friends to return in a get friends request.

    static final String DAPI_SESSION_KEY_HASH = "hash";
    static final String DAPI_SESSION_KEY_HASH_EXPIRES = "hash_expiry";
    static final String DAPI_SESSION_KEY_SNUID = "key_snuid";
    static final String DAPI_SESSION_KEY_ZID = "key_zid";

    public static final String FRICTIONLESS_KEY = "frictionless";
    public static final String USE_SUGGESTED_FRIENDS = "useSuggestedFriends";
    public static final String PERMISSIONS_KEY = "permissions";

    /**
     * Use this method to get your game's ZLiveAppId
     *
     * @return Will return a string representing the ZLiveAppId
     */
    public String getZLiveAppId() {
        return mZLiveAppId;
    }

    /**
     * Use this method to fetch a social network delegate for the given sub-provider
     * This method should only be used to pass in callbacks to the social network delegates
     *
     * @param snid Sub-provider ID of the social network delegate that you want to fetch
     * @return A SocialNetworkDelegate which polymorphicy encapsulates any socil network delegate
     */
    public SocialNetworkDelegate getSocialNetworkDelegate(SocialUtil.SNID snid) {
        // Only connectToSN adds delegates. Any call for a network that was never connected throws
        // here.
        if (!mSocialNetworkDelegates.containsKey(snid)) {
            throw new IllegalStateException("SocialNetworkDelegate is not intialized");
        }
        return mSocialNetworkDelegates.get(snid);
    }

    public boolean hasSocialNetworkDelegate(SocialUtil.SNID snid) {
        return mSocialNetworkDelegates.containsKey(snid);
    }

    /**
     * Each call replaces any existing delegate for snid, so reconnecting discards the previous
     * delegate and binds the new activity.
     */
    private SocialNetworkDelegate initializeSocialNetworkDelegate(Activity activity, SocialUtil.SNID snid) {
        switch (snid) {
            case Facebook:
                mSocialNetworkDelegates.put(snid, new FacebookDelegate(activity, mContext, mSessionManager, mCache));
                break;
            case GooglePlay:
                mSocialNetworkDelegates.put(snid, new GooglePlayDelegate(activity, mContext, mSessionManager, mCache));
                break;
            case Anonymous:
                mSocialNetworkDelegates.put(snid, new AnonymousDelegate(activity, mContext, mSessionManager, mCache));
                break;
            default:
                Log.e(TAG, "Unknown SN");
                throw new InvalidParameterException("Unknown SN id " + snid);
        }
        return mSocialNetworkDelegates.get(snid);
    }

    private MiSocial(Context ctx, final String zLiveAppId) throws InvalidParameterException {
        // The application context is kept so the singleton never holds on to the caller's Context.
        mContext = ctx.getApplicationContext();
        mZLiveAppId = zLiveAppId;

        mSessionManager = UserSessionManager.getInstance(mContext);
        // Shares the process-wide Cache, which is handed to every delegate.
        mCache = Cache.getSharedInstance(mContext);

        mSocialNetworkDelegates = new HashMap<SNID, SocialNetworkDelegate>();
    }

    /**
     *
     * @param ctx The application's context
     * @param zLiveAppId The game's ZLiveAppId
     */
    public synchronized static void initialize(Context ctx, final String zLiveAppId) throws InvalidParameterException {
        if (ctx == null) {
            throw new InvalidParameterException("Context is required for registering game with MiSocial");
        }

        if (TextUtils.isEmpty(zLiveAppId)) {
            throw new InvalidParameterException("ZLiveAppId is required for registering game with MiSocial");
        }

        if (sMiSocialInstance == null) {
            sMiSocialInstance = new MiSocial(ctx, zLiveAppId);
        }
    }

    /**
     * Not synchronized, unlike initialize and getInstance.
     */
    public static boolean isInitialized() {
        return sMiSocialInstance != null;
    }

    /**
     * Method that get's the singleton instance of MiSocial after it has been initialized
     * @return Singleton instance of MiSocial
     * @throws InvalidParameterException
     */
    public synchronized static MiSocial getInstance() throws InvalidParameterException {
        if (sMiSocialInstance == null) {
            throw new InvalidParameterException("miSocial isn't initialized");
        }
        return sMiSocialInstance;
    }

    /**
     * Use this method to check whether this game is connected to a social network.  This method will
     * check whether the user is connected to one of the social networks or not
     *
     * @return A Boolean indicating whether or not the user is connected to a social network
     */
    public static boolean isConnectedToSN(SocialUtil.SNID snid) {
        // Throws instead of returning false when no delegate exists for snid.
        checkInitialized();
        return sMiSocialInstance.getSocialNetworkDelegate(snid).isConnected();
    }

    /**
     * Use this method to connect this game to a social network.  The listener passed in
     * should be called back with the access token or an error if that could not be read
     *
     * @param snid Sub-provider ID for which you are trying to read the access-token
     * @param appId Game's application ID for the social network (Unique identifier)
     * @param listener The listener that will be alerted when its done / completed processing
     * @throws InvalidParameterException Will be thrown if there are issues with the input parameters
     */
    public static void connectToSN(Activity activity, final SNID snid, final String appId, SocialResponseListener<String> listener) throws InvalidParameterException {
        connectToSN(activity, snid, appId, null, listener);
    }


    /**
     * Use this method to connect this game to a social network.  The listener passed in
     * should be called back with the access token or an error if that could not be read
     *
     * @param snid Sub-provider ID for which you are trying to read the access-token
     * @param appId Game's application ID for the social network (Unique identifier)
     * @param optionalArgs Bundle containing optional arguments passed on to the social network delegate
     * @param listener The listener that will be alerted when its done / completed processing
     * @throws InvalidParameterException Will be thrown if there are issues with the input parameters
     */
    public static void connectToSN(final Activity activity, final SNID snid, final String appId,
                                   final Bundle optionalArgs, final SocialResponseListener<String> listener)
                                   throws InvalidParameterException {

        // Argument checks run before the initialization check, so a bad argument is reported even
        // when MiSocial is not initialized.
        if (activity == null) {
            throw new InvalidParameterException("Activity can't be null");
        }

        if (listener == null) {
            throw new InvalidParameterException("Listener required for callbacks");
        }

        if (TextUtils.isEmpty(appId)) {
            throw new InvalidParameterException("Valid appId required for connecting to sn");
        }

        checkInitialized();
        // Create sn delegate and ask sn delegate to connect
        sMiSocialInstance.initializeSocialNetworkDelegate(activity, snid);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sMiSocialInstance.getSocialNetworkDelegate(snid).connectToSN(appId, optionalArgs, listener);
            }
        });
    }

    /**
     * This method is called from an activity result.  It will be passed the request code,
     * the result code from onActivityResult and any data returned from the login.
     *
     * @param requestCode Request code sent back from the activity
     * @param resultCode Result code sent back from the activity
     * @param data Data passed back from the activity
     */
    public void authorizeSNCallbacks(int requestCode, int resultCode, Intent data) throws IllegalStateException {
        // Every delegate receives every activity result, so each must ignore request codes it did
        // not issue. HashMap iteration order is unspecified.
        Iterator<Map.Entry<SNID, SocialNetworkDelegate>> it = mSocialNetworkDelegates.entrySet().iterator();
        Map.Entry<SNID, SocialNetworkDelegate> entry;
        while (it.hasNext()) {
            entry = it.next();
            entry.getValue().authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * This method is called from an activity result.  It will be passed the request code,
     * the result code from onActivityResult and any data returned from the login.
     *
     * @param requestCode Request code sent back from the activity
     * @param resultCode Result code sent back from the activity
     * @param data Data passed back from the activity
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) throws IllegalStateException {
        // Does nothing if not initialized, so it can be called from any onActivityResult without
        // checking first.
        if (sMiSocialInstance != null) {
            sMiSocialInstance.authorizeSNCallbacks(requestCode, resultCode, data);
        }
    }

    /**
     * Use this method to disconnect this game from a social network.  The listener passed in
     * should be called back at the end of this call with a status code, meaning whether the
     * sub provider was successfully disconnected or not
     *
     * @param snid Sub-provider ID for which you are trying to disconnect connection with this app/
     * @param listener The listener that will be alerted when its done / completed processing
     * @throws InvalidParameterException Will be thrown if there are issues with the input parameters
     */
    public static void disconnectFromSN(final SNID snid, final SocialResponseListener<Integer> listener) throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        // Runs on the caller's thread, unlike connect and send requests, which post to the UI
        // thread.
        checkInitialized();
        // Ask sn delegate to disconnect
        sMiSocialInstance.getSocialNetworkDelegate(snid).disconnectFromSN(listener);
    }

    /**
     * Uses the social network's UI prompt for sending requests (like invites on Facebook) to the list of ids passed in.
     * Throws InvalidParameterException if invalid snuids are passed or null listener is passed
     * @param friendSnUids Social network ids of the users you want to send the request to
     * @param message Message content to be sent in the request
     * @param description Description content to be sent in the request
     * @param listener Listener to return the result of the request
     */

    @SuppressWarnings("unused")
    public static void sendRequestToFriendsWithSnuids(final Activity activity, final SNID snid, final JSONArray friendSnUids,
                                                      final String message, final String description,
                                                      final Bundle optionalArgs, final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
                                                      throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        if (activity == null) {
            throw new InvalidParameterException("activity required to display the dialog for sending requests");
        }

        if ((friendSnUids == null) || (friendSnUids.length() == 0)) {
            throw new InvalidParameterException("sendRequest: Invalid input missing parameter friendZids");
        }

        if (TextUtils.isEmpty(message)) {
            throw new InvalidParameterException("sendRequest: Invalid input missing parameter message");
        }

        if (TextUtils.isEmpty(description)) {
            throw new InvalidParameterException("sendRequest: Invalid input missing parameter description");
        }

        checkInitialized();
        // The delegate lookup happens inside the runnable, so a missing delegate throws on the UI
        // thread rather than to this caller.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sMiSocialInstance.getSocialNetworkDelegate(snid).sendRequestToFriendsWithSnuids(friendSnUids, message, description, optionalArgs, listener);
            }
        });

    }
    /**
     * Use this method to determine the last time invite has been sent to a friend.
     * @return last time an invite was sent to a friend, or -1 if unknown
     */
    public static long lastInviteDateForFriend(SNID snid, String friendSNUID) {
        // Times come from System.currentTimeMillis when requests were recorded, and are kept in
        // memory only.
        checkInitialized();
        return sMiSocialInstance.mCache.lastRequestTimeForFriend(snid, friendSNUID);
    }

    /**
     * Request new read permissions (Used mainly for Facebook Connect)
     * If permissions passed is null, then this function throws an InvalidParameterException
     * If listener is null, InvalidParameterException is thrown
     *
     * @param permissions Permissions to request
     * @param listener Listener used to return current permissions
     */
    @SuppressWarnings("unused")
    public static void requestNewReadPermissions(Activity context, JSONArray permissions,
                                                 SocialResponseListener<JSONArray> listener) throws InvalidParameterException
    {
        // Does not call checkInitialized, so it works before initialize(). Any JSONException
        // aborts the request, and no partial permission list is sent.
        if (permissions == null){
            throw new InvalidParameterException("Permissions can't be null");
        }

        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        ArrayList<String> permissionList = new ArrayList<>();

        if (permissions != null) {

            int len = permissions.length();
            for (int i = 0; i < len; i++) {
                try {
                    String permission = permissions.getString(i);
                    if (permission != null) {
                        permissionList.add(permission);
                    }
                } catch (JSONException e) {
                    throw new InvalidParameterException("Unable to parse JSON permissions");
                }
            }
        }

        FacebookWrapper.requestNewReadPermissions(context, permissionList, listener);

    }

    /**
     * One of the values that you can pass in when you request the new publish permissions
     */
    public enum DefaultAudience {
        /**
         * getValue is package-private, so callers outside this package pass the enum constant
         * rather than its number.
         */
        NONE(0),
        ONLY_ME(10),
        FRIENDS(20),
        EVERYONE(30);

        private int value;
        private DefaultAudience(int value) {
            this.value = value;
        }
        int getValue() {
            return this.value;
        }
    }

    /**
     * Request new publish permissions (Used mainly for Facebook Connect)
     * If permissions passed is null, then this function throws an InvalidParameterException
     * If listener is null, InvalidParameterException is thrown
     *
     * @param permissions Permissions to request
     * @param listener Listener used to return current permissions
     */
    @SuppressWarnings("unused")
    public static void requestNewPublishPermissions(Activity context, JSONArray permissions,
                                                    DefaultAudience audience,
                                                    SocialResponseListener<JSONArray> listener) throws InvalidParameterException
    {
        // Same parsing rules as requestNewReadPermissions, and also does not require initialize().
        if (permissions == null){
            throw new InvalidParameterException("Permissions can't be null");
        }

        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        ArrayList<String> permissionList = new ArrayList<>();

        if (permissions != null) {

            int len = permissions.length();
            for (int i = 0; i < len; i++) {
                try {
                    String permission = permissions.getString(i);
                    if (permission != null) {
                        permissionList.add(permission);
                    }
                } catch (JSONException e) {
                    throw new InvalidParameterException("Unable to parse JSON permissions");
                }
            }
        }

        FacebookWrapper.requestNewPublishPermissions(context, permissionList, audience, listener);

    }

    /**
     * Use this method to map a snuid to an zid.
     *
     * @param snid SN ID of SN
     * @param snUid User's snuid on that SN
     * @param listener The listener to callback with the user's zid
     * @throws InvalidParameterException Will be thrown if there are issues with the input parameters
     */
    public static void getZidOnSN(final SNID snid, String snUid, final SocialResponseListener<String> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the user's zid");
        }

        checkInitialized();
        // A single snUid is wrapped in an array, and only the first mapped Friend is used.
        JSONArray snUids = new JSONArray();
        snUids.put(snUid);

        Zids.getSharedInstance(sMiSocialInstance.mContext, sMiSocialInstance.mZLiveAppId).map(snid, snUids, new SocialResponseListener<ArrayList<Friend>>() {
            @Override
            public void onRequestComplete(ArrayList<Friend> response) {

                if ((response != null) && (response.size() >= 1)) {
                    String resultZid = response.get(0).mZid;
                    try {
                        // Listener exceptions are caught and logged so they do not propagate into
                        // the Zids callback.
                        listener.onRequestComplete(resultZid);
                    } catch (Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                } else {
                    // A null or empty mapping result is reported through onError with status 420.
                    listener.onError(420, "Couldn't get user's zid for fb sn");
                }

            }

            @Override
            public void onError(int status, String error) {
                try {
                    listener.onError(status, error);
                } catch (Exception e) {
                    Log.e(TAG, "Callback on the listener failed", e);
                }
            }
        });
    }

    /**
     * Throws IllegalStateException, whereas getInstance throws InvalidParameterException for the
     * same condition.
     */
    private static void checkInitialized() {
        if (sMiSocialInstance == null) {
            throw new IllegalStateException("MiSocial not initialized");
        }
    }

    /**
     * Method that returns the session map for the specified social network
     * @param snid SNID for which we need to fetch the session
     * @return Map containing the session data, or null if there is no session
     */
    public static HashMap<String, Object> getSessionMap(SNID snid) {
        checkInitialized();
        // Returns null when there is no session, rather than throwing.
        if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
            return null;
        }
        return sMiSocialInstance.mSessionManager.getSession(snid).getSessionMap();
    }

    /**
     * Sends an achievement id to the selected social network
     */
    public static void unlockAchievementOnSn(SNID snid, String achievementId) {
        checkInitialized();
        sMiSocialInstance.getSocialNetworkDelegate(snid).unlockAchievement(achievementId);
    }

    /**
     * Show achievements for the selected socnet
     */
    public static void showAchievementsForSn(SNID snid) {
        checkInitialized();
        sMiSocialInstance.getSocialNetworkDelegate(snid).showAchievements();
    }

    /**
     * Get the Facebook Graph API version string.
     *
     * @return The Graph API version string.
     */
    public static String getFacebookGraphAPIVersion() {
        // Needs no initialization and is answered entirely by FacebookWrapper.
        return FacebookWrapper.getFacebookGraphAPIVersion();
    }
}

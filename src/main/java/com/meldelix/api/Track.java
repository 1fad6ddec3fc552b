/*
 * Builds tracking events as JSON argument objects and sends them through a DAPI client tied to the
 * current social-network session. Most log methods take a caller's argList, or a new one when it
 * is null, and add the current zid and their own fields. They then hand it to queue, which adds
 * clientId and enqueues it with a listener that reports to the registered TrackListener. A few
 * methods use call instead, which sends at once and reports to a listener given per call. One
 * process-wide instance is created on first use; switchSession changes the snid and zid that later
 * events carry, and shared preferences remember whether an install was ever logged.
 */
package com.meldelix.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track {
    private static final String TAG = "Track";
    private static final String TRACK_URL = "https://api.tracking.example/";

    /**
     * Set once by the three-argument getSharedInstance and never cleared, so every later caller
     * gets this same object.
     */
    private static Track mTrack = null;

    /**
     * Adds no behaviour of its own; the constructor only forwards to DAPIClient. It is a
     * non-static inner class, so each instance keeps a reference to its enclosing Track.
     */
    private class TrackDapiClient extends DAPIClient {
        public TrackDapiClient(Context context, String dAPIServerUrl, SNID snid) {
            super(context, dAPIServerUrl, snid);
        }
    }

    private static final String PREFERENCES_KEY = "com.meldelix.api.Track";
    private static final String LOGINSTALL_SUCCESS_KEY = "logInstall.success";
    /**
     * Static and opened only once, in initSharedPreferences. It holds the install flag that
     * logInstall reads, so it is set once any Track constructor has run.
     */
    private static SharedPreferences mPreferences;

    private SNID mSnid;
    /**
     * The zid of the active session, copied into most payloads. It stays null when no session
     * existed at construction. org.json's put with a null value removes the key, so events sent
     * then carry no zid at all.
     */
    private String mZid;
    /**
     * Null when there was no session at construction and no switchSession has succeeded yet. queue
     * and call then throw NullPointerException inside their try blocks, which they catch and
     * print, so the event is not sent.
     */
    private TrackDapiClient mDapiClient;
    /**
     * Gets the results of queued events and of logInstall's direct call. buildSendKey and
     * rebuildSendKey report to the listener passed to them instead.
     */
    private TrackListener mListener;
    /**
     * Set in the constructor whether or not a session exists. queue and call add it to every
     * payload.
     */
    private String mClientId;

    private void initSharedPreferences(Context ctx) {
        // The first context to arrive opens the file; later calls keep that instance.
        if (mPreferences == null) {
            mPreferences = ctx.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        }
    }

    /**
     * Without a session for snid, the client, zid and network stay null until switchSession.
     * Preferences are still opened either way, so logInstall can always read its flag.
     */
    private Track(Context ctx, String clientId, SNID snid) {
        UserSessionManager usm = UserSessionManager.getInstance(ctx);
        UserSession session = usm.getSession(snid);

        // With no session, neither the client nor the zid and snid are set here; switchSession can
        // fill them in later.
        if(session != null) {
            mDapiClient = new TrackDapiClient(ctx, TRACK_URL, snid);
            init(session.mZid, snid);
        }
        mClientId = clientId;

        initSharedPreferences(ctx);
    }

    /**
     * Get the shared Track instance, creating it on first use.
     */
    synchronized public static Track getSharedInstance(Context context, String clientId, SNID snid) {
        // Once the instance exists, later calls ignore their clientId and snid, so a different
        // network must be selected with switchSession. Passing the application context keeps an
        // Activity from being held by the singleton.
        if(mTrack == null) {
            mTrack = new Track(context.getApplicationContext(), clientId, snid);
        }

        return mTrack;
    }

    /**
     * Get the shared Track instance
     */
    synchronized public static Track getSharedInstance() {
        // Returns null until the three-argument overload has been called once.
        return mTrack;
    }

    /**
     * Switch Social Network IDs
     *
     * @param snid SNID SNID to switch to.
     * @return boolean true if snid has an active session
     */
    synchronized public boolean switchSession(Context ctx, SNID snid) {
        boolean success = false;

        UserSession session = UserSessionManager.getInstance(ctx.getApplicationContext()).getSession(snid);

        // With no session for snid, nothing changes and false is returned, so events keep using
        // the previous snid and zid.
        if(session != null) {
            // Reuses the existing client when there is one and only updates its network id. A
            // client is created here only when construction found no session.
            if(mDapiClient == null) {
                mDapiClient = new TrackDapiClient(ctx.getApplicationContext(), TRACK_URL, snid);
            }
            mDapiClient.setSocialNetworkId(snid);
            mSnid = snid;
            // From here on, every payload that adds zid uses the new session's zid.
            mZid = session.mZid;

            success = true;
        }

        return success;
    }

    private void init(String zid, SNID snid) {
        mZid = zid;
        mSnid = snid;
    }

    public void setTrackListener(TrackListener listener) {
        mListener = listener;
    }

    /**
     * @return SocialNetworkId of current session
     */
    public SNID getSocialNetworkId() {
        return mSnid;
    }

    /**
     * Implemented by callers and by logInstall's wrapper. onError gets code 0 when the server
     * answered but the response did not report success; otherwise it gets the client's error code.
     */
    public interface TrackListener {
        /**
         * Called when a Track notification was dispatched successfully.
         *
         * @param trackAction - Value of track.<action>
         * @param response - Response.
         */
        public void onSuccess(String trackAction, String response);

        /**
         * Called when a dispatch fails.
         *
         * @param trackAction - Value of track.<action>
         * @param error - Error number.
         * @param errorMessage - Error message.
         */
        public void onError(String trackAction, int error, String errorMessage);
    }

    /**
     * Adds fields to the caller's JSONObject rather than to a copy. Reusing one argList for
     * several calls carries the zid, counter and clientId over. For example, logCount("coins",
     * null) queues track.logCount with {"zid": current zid, "counter": "coins", "clientId":
     * clientId}.
     */
    public void logCount(String counter, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            // put replaces any zid or counter the caller had already set on argList.
            argList.put("zid", mZid);
            argList.put("counter", counter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Logs the full argument object at debug level before clientId is added.
        Log.d(TAG, "count() al = "+argList.toString());
        queue("track.logCount", argList);
    }

    /**
     * Sends the caller's fields plus zid only; the caller must supply whatever details this event
     * needs.
     */
    public void logCountDetail(JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logCountDetail", argList);
    }

    public void logPerf(TrackConstants.PerfMetric metric, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            // metric.toString() gives the enum's name, or its overridden toString. A null metric
            // throws NullPointerException, which the JSONException catch does not handle, so it
            // leaves this method.
            argList.put("metric", metric.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logPerf", argList);
    }

    public void logLanguage(String language, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logLanguage", argList);
    }

    /**
     * numFriends is stored as a JSON number, while metric is stored as its string form.
     */
    public void logNumFriends(int numFriends, TrackConstants.FriendMetric metric, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("metric", metric.toString());
            argList.put("numFriends", numFriends);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logNumFriends", argList);
    }

    public void logAppFriend(TrackConstants.FriendAction action, List<String> friendZidList, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            // Each list entry becomes an element of a JSON array stored under friendZidList.
            JSONArray jArray = new JSONArray(friendZidList);
            argList.put("friendZidList", jArray);
            argList.put("action", action.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logAppFriend", argList);
    }

    public void logDemographic(int age, String firstName, String lastName, String userName, String gender, String email,
                               String city, String state, String country, String zip, String locale,
                               String timezone, JSONObject argList) {

        // Every field is written with put, so any null String argument removes that key rather
        // than storing a JSON null. age is always present.
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("age", age);
            argList.put("firstName", firstName);
            argList.put("lastName", lastName);
            argList.put("userName", userName);
            argList.put("gender", gender);
            argList.put("email", email);
            argList.put("city", city);
            argList.put("state", state);
            argList.put("country", country);
            argList.put("zip", zip);
            argList.put("locale", locale);
            argList.put("timezone", timezone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logDemographic", argList);
    }

    /**
     * Builds a fresh object and adds no zid. The payload holds only userIp and clientId.
     */
    public void setUserIp(String ip) {
        JSONObject argList = new JSONObject();
        try {
            argList.put("userIp", ip);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.setUserIp", argList);
    }

    public void logVisit(JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue("track.logVisit", argList);
    }

    /**
     * sendKey is stored as given; a null sendKey leaves the key out of the payload.
     */
    public void logVisitSendKey(String sendKey, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("sendKey", sendKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logVisitSendKey", argList);
    }

    /**
     * Both timestamps are passed through as strings without any parsing or checking.
     */
    public void logSession(String startTs, String endTs, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("startTs", startTs);
            argList.put("endTs", endTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logSession", argList);
    }

    public void logInstall(String channel, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The install is sent with a direct call only until one succeeds; success is remembered in preferences.
        if(!mPreferences.getBoolean(LOGINSTALL_SUCCESS_KEY, false)) {
            // Wraps mListener so that a success is saved in preferences before it is passed on.
            // Errors leave the flag false, so the next logInstall call sends the install again. A
            // call made before the first reply arrives also sees false and sends again.
            TrackListener listener = new TrackListener() {
                @Override
                public void onSuccess(String trackAction, String response) {
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean(LOGINSTALL_SUCCESS_KEY, true);
                    // commit writes to disk synchronously, so the flag is stored before mListener
                    // is notified.
                    editor.commit();

                    Log.v(TAG, "for " + trackAction + ", success at " + new Date() + ", data=\"" + response + "\"");

                    if(mListener != null) {
                        mListener.onSuccess(trackAction, response);
                    }
                }

                @Override
                public void onError(String trackAction, int error, String errorMessage) {
                    Log.v(TAG, "for " + trackAction + ", error at " + new Date() + ", error: " + error + ", errorMessage=\"" + errorMessage + "\"");

                    if(mListener != null) {
                        mListener.onError(trackAction, error, errorMessage);
                    }
                }
            };

            // Uses call rather than queue so that the result reaches this wrapper. When the flag
            // is already true, nothing is sent and no listener is called.
            call("track.logInstall", argList, listener);
        }
    }

    public void logInstallSendKey(String sendKey, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("sendKey", sendKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logInstallSendKey", argList);
    }

    /**
     * Sends the caller's fields plus zid through the shared queue, like logVisit and logMilestone.
     */
    public void logUninstall(JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logUninstall", argList);
    }

    public void logAssociate(String attribute, String value1, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            // Only fills zid when the caller left it absent or JSON null, so a caller-supplied zid
            // such as {"zid":"42"} is kept. putOpt writes nothing when mZid is null.
            if (argList.isNull("zid")) {
                argList.putOpt("zid", mZid);
            }

            argList.put("attribute", attribute);
            argList.put("value1", value1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logAssociate", argList);
    }

    public void logMilestone(JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMilestone", argList);
    }

    public void logLevel(String level, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logLevel", argList);
    }

    /**
     * action is sent as the enum's string form; key is sent as given.
     */
    public void logDirectPermission(String key, TrackConstants.PermissionAction action, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("key", key);
            argList.put("action", action.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logDirectPermission", argList);
    }

    public void buildSendKey(String channel, JSONObject argList, TrackListener listener) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent at once through call, so the result goes to the listener passed here rather than to
        // mListener.
        call("track.buildSendkey", argList, listener);
    }

    /**
     * Adds no zid; only sendKeyOld and the caller's fields, plus clientId, are sent.
     */
    public void rebuildSendKey(String sendKeyOld, JSONObject argList, TrackListener listener) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("sendKeyOld", sendKeyOld);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        call("track.rebuildSendKey", argList, listener);
    }

    /**
     * Adds no zid; the payload is sendKey, status and the caller's fields.
     */
    public void logMessageSendKey(String sendKey, String status, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("sendKey", sendKey);
            argList.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessageSendKey", argList);
    }

    public void logMessage(List<String> toZidList, String channel, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            // Always writes an empty sendKey, replacing any sendKey the caller put in argList.
            argList.put("sendKey", "");
            JSONArray jsonArray = new JSONArray(toZidList);
            argList.put("toZidList", jsonArray);
            argList.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessage", argList);
    }

    public void logMessageClickSendKey(String sendKey, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("sendKey", sendKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessageClickSendKey", argList);
    }

    public void logMessageClick(JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessageClick", argList);
    }

    /**
     * action is a free string here, unlike the enum-typed action of logAppFriend.
     */
    public void logSocial(String action, List<String> targetZidList, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("action", action);
            JSONArray jarray = new JSONArray(targetZidList);
            argList.put("targetZidList", jarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logSocial", argList);
    }

    /**
     * @deprecated Use String arguments for GoodsType and GoodsSubType
     */
    @Deprecated
    public void logGoodsPurchase(String goodsName, TrackConstants.GoodsType goodsType,
                                 TrackConstants.GoodsSubType goodSubType, JSONObject argList) {
        // This overload and the String overload below both send the same action with the same
        // keys. This one takes goodsType and goodsSubType from the enums' toString.
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("goodsName", goodsName);
            argList.put("goodsType", goodsType.toString());
            argList.put("goodsSubType", goodSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue("track.logGoodsPurchase", argList);
    }

    public void logGoodsPurchase(String goodsName, String goodsType,
                                 String goodSubType, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("goodsName", goodsName);
            // toString on a String returns the same string. A null goodsType or goodSubType throws
            // NullPointerException, which the catch does not handle.
            argList.put("goodsType", goodsType.toString());
            argList.put("goodsSubType", goodSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue("track.logGoodsPurchase", argList);
    }

    /**
     * @deprecated Use String arguments for GoodsType and GoodsSubType
     */
    @Deprecated
    public void logGoodsUse(String goodsName, TrackConstants.GoodsType goodsType,
                                 TrackConstants.GoodsSubType goodSubType, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("goodsName", goodsName);
            argList.put("goodsType", goodsType.toString());
            argList.put("goodsSubType", goodSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue("track.logGoodsUse", argList);
    }

    public void logGoodsUse(String goodsName, String goodsType,
                            String goodSubType, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("goodsName", goodsName);
            argList.put("goodsType", goodsType.toString());
            argList.put("goodsSubType", goodSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue("track.logGoodsUse", argList);
    }


    public void logEconomy(String amount1, String currency1, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("amount1", amount1);
            argList.put("currency1", currency1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue("track.logEconomy", argList);
    }

    /**
     * Amounts and currencies are passed through as strings; provider becomes its enum string form.
     */
    public void logPayment(String amount1, String currency1, TrackConstants.PaymentProvider provider, JSONObject argList) {
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("amount1", amount1);
            argList.put("currency1", currency1);
            argList.put("provider", provider.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue("track.logPayment", argList);
    }

    public void logUserAgent(String userAgent, JSONObject argList){
        if(argList == null) {
            argList = new JSONObject();
        }

        try {
            argList.put("zid", mZid);
            argList.put("userAgent", userAgent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue("track.logUserAgent", argList);
    }

    /**
     * Adds clientId and sends the action at once. The result goes to the listener given here, not
     * to mListener. Any exception from the client, including a missing client, is caught and
     * printed, and then the listener is not called.
     */
    protected void call(final String action, JSONObject argList, final TrackListener listener) {
        try {
            argList.put("clientId", mClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            mDapiClient.call(action, argList.toString(), new ResponseListener<DAPIResponse>() {
                private static final long serialVersionUID = 1L;

                @Override
                public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
                    Log.v(TAG, "for " + action + ", success at " + new Date() + ": responseCode="+responseCode+"\", data=\"" + content.toString() + "\"");
                    if(listener != null) {
                        try {
                            // An HTTP success whose content does not report success is passed on
                            // as onError with code 0 and the whole response text. Otherwise only
                            // the data part is passed to onSuccess.
                            if(!content.isSuccess()){
                                //error
                                listener.onError(action, 0, content.toString());
                            }
                            else
                                listener.onSuccess(action, content.getDataString());
                        }catch (JSONException e){
                            // A JSONException from getDataString is only logged, so the listener
                            // gets no callback for that response.
                            Log.e(TAG, e.getMessage(), e);
                        }

                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage, DAPIResponse content) {
                    // content is concatenated rather than dereferenced, so a null content prints
                    // as "null" here.
                    Log.v(TAG, "for " + action + ", error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");

                    if(listener != null) {
                        try {
                            // Any exception thrown by the listener's onError is caught and logged,
                            // so it does not propagate into the client.
                            listener.onError(action, errorCode, errorMessage);
                        } catch(Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds clientId, registers a response listener, then hands the serialized arguments to the
     * client's queue. Results go to mListener, which is read when each response arrives, not when
     * the event is queued.
     */
    protected void queue(final String action, JSONObject argList) {
        try {
            argList.put("clientId", mClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "track call argList: "+argList);
        try {
            // Each call installs a new listener on the shared client, capturing this call's action
            // name for the callbacks it makes.
            mDapiClient.setNonImmediateResponseListener(new ResponseListener<DAPIResponse>() {
                private static final long serialVersionUID = 1L;

                @Override
                public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
                    Log.v(TAG, "response for track call, success at " + new Date() + ": responseCode="+responseCode+"\", data=\"" + content.toString() + "\"");
                    if(mListener != null) {
                        try {
                            if(!content.isSuccess()){
                                //error
                                Log.d(TAG, "content is not successfull");
                                // Same mapping as in call: content that does not report success is
                                // reported with code 0 and the full response text.
                                mListener.onError(action, 0, content.toString());
                            }
                            else
                                mListener.onSuccess(action, content.getDataString());
                        }catch (JSONException e){
                            Log.e(TAG, e.getMessage(), e);
                        }

                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage, DAPIResponse content) {
                    Log.v(TAG, "response for track call, error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");

                    if(mListener != null) {
                        try {
                            mListener.onError(action, errorCode, errorMessage);
                        } catch(Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            });
            // The arguments are serialized to a string here, so later changes to the caller's
            // argList do not change the queued payload.
            mDapiClient.queue(action, argList.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Turns a list of social network user ids into game zids by posting one immediate "zids.map" DAPI
 * call and filtering the reply against the ids asked for. A single shared instance holds the app
 * id, and building it initialises the shared ConnectionManager with the context. map builds the
 * params and sends the request off the calling thread. The anonymous listener then runs on
 * ConnectionManager's worker thread, turns the "data" object into Friend entries and reports
 * through the caller's SocialResponseListener.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps social network user ids to zids through the DAPI "zids.map" call.
 */
public class Zids {
    private static final String TAG = "Zids";
    private static final String DAPI_URL = "https://api.studio.example/";

    private static Zids sInstance;

    private final String mAppId;

    /**
     * Runs once per process, because getSharedInstance builds the instance only while none exists.
     */
    private Zids(Context context, String appId) {
        mAppId = appId;
        ConnectionManager.INSTANCE.init(context);
    }

    /**
     * The first call builds the instance; later appId arguments are ignored.
     */
    public static synchronized Zids getSharedInstance(Context context, String appId) {
        if (sInstance == null) {
            sInstance = new Zids(context, appId);
        }
        return sInstance;
    }

    /**
     * Answers a Friend(zid, snuid) for each of the snuids the server knows, in the order asked.
     */
    public void map(SNID snid, final JSONArray snuids, final SocialResponseListener<ArrayList<Friend>> listener) {
        // The params become {"snid":"<enum name>","snuids":[...]}. If they cannot be built, the
        // listener gets error code 0 and nothing is sent.
        JSONObject params = new JSONObject();
        try {
            params.put("snid", snid.name());
            params.put("snuids", snuids);
        } catch (JSONException e) {
            listener.onError(0, e.getMessage());
            return;
        }

        DAPIRequest request = new DAPIRequest(DAPI_URL, "zids.map", params.toString(), mAppId, new ResponseListener<DAPIResponse>() {
            private static final long serialVersionUID = 1L;

            // Runs on ConnectionManager's worker thread, so the caller's listener is called there
            // too. A 2xx reply whose body is missing, is not JSON, or has success false is still
            // reported as an error with code 0 and the raw reply text.
            @Override
            public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
                if (content == null || !content.isSuccess()) {
                    listener.onError(0, String.valueOf(content));
                    return;
                }
                try {
                    JSONObject zids = content.getDataJSONObject();
                    ArrayList<Friend> friends = new ArrayList<Friend>();
                    // Walks the requested ids rather than the reply's keys, so the result keeps
                    // the caller's order and drops ids the server did not map. For example, asking
                    // for ["a","b"] with data {"b":"z1"} yields one Friend("z1","b").
                    for (int i = 0; i < snuids.length(); i++) {
                        String snuid = snuids.getString(i);
                        if (zids.has(snuid)) {
                            friends.add(new Friend(zids.getString(snuid), snuid));
                        }
                    }
                    listener.onRequestComplete(friends);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    listener.onError(0, "could not read the zid mapping: " + content);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, DAPIResponse content) {
                listener.onError(errorCode, errorMessage);
            }
        });
        // The request is immediate and is sent with no client, so it goes straight to the executor
        // instead of waiting in a client queue.
        request.setIsImmediate(true);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }
}

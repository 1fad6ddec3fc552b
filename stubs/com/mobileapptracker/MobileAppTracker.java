// Stand-in for MobileAppTracker (attribution SDK), not the real SDK.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps and logs each measured event; sends nothing.
 */
public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";
    private static MobileAppTracker sInstance = null;

    private final List<MATEvent> mEvents = new ArrayList<MATEvent>();
    private String mUserId;

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        sInstance = new MobileAppTracker();
        Log.d(TAG, "init advertiser " + advertiserId);
    }

    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    /**
     * Like the other empty setters here, this ignores its arguments, which the SDK keeps and sends
     * with its measurements.
     */
    public void setReferralSources(Activity activity) {
    }

    public void setPackageName(String packageName) {
        Log.d(TAG, "package name " + packageName);
    }

    public void setGoogleAdvertisingId(String adId, boolean limitAdTracking) {
    }

    public void setAndroidId(String androidId) {
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setExistingUser(boolean existing) {
    }

    public void measureSession() {
        measureEvent("session");
    }

    public void measureEvent(String name) {
        measureEvent(new MATEvent(name));
    }

    public synchronized void measureEvent(MATEvent event) {
        mEvents.add(event);
        Log.d(TAG, "measured " + event + " for user " + mUserId);
    }

    /**
     * This is not part of the SDK; it returns a copy for tests.
     */
    public synchronized List<MATEvent> getMeasuredEvents() {
        return new ArrayList<MATEvent>(mEvents);
    }
}

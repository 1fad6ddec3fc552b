/*
 * Forwards app lifecycle, purchase, tutorial and registration events to attribution trackers held
 * in static fields: InstallTracker, MobileAppTracker, Adjust and the Facebook AppEventsLogger.
 * initialize must run first, after ConfigManager.appConfig is set, since most methods read ids and
 * event tokens from it; until then the tracker fields are null and their branches are skipped.
 * MobileAppTracker is created only for one SKU. Each MobileAppTracker event first sets the user id
 * from AdDelegate.getZid. paymentReceived and trackPurchaseReceipt share a pending amount and
 * currency so the billing receipt can be reported later with that payment's revenue.
 */
package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustInstance;
import com.adjust.sdk.LogLevel;
import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;
import com.meldelix.lh.AppEcosystemManager;
import com.meldelix.sdk.installtracker.InstallTracker;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONObject;

public class InstallTrackerManager {

    /**
     * Set only by initialize; read by the advertising-id thread and by appOpen.
     */
    private static Context context = null;
    private static AdjustInstance adjustTracker = null;
    private static InstallTracker installTracker = null;
    /**
     * Stays null unless SkuId is "woz", which turns each MobileAppTracker branch below into a
     * no-op.
     */
    private static MobileAppTracker mobileAppTracker = null;
    private static AppEventsLogger fbAppEventsLogger = null;
    /**
     * Pending purchase kept between paymentReceived and trackPurchaseReceipt; an amount of 0 means
     * none is pending.
     */
    private static float s_amount = 0.0f;
    private static String s_currencyCode = "NULL";
    
    /**
     * The context is kept in a static field for later calls; the activity is used only for
     * MobileAppTracker's referral sources.
     */
    public static void initialize(Context _context, Activity activity) {
        context = _context;
        
        // Create the install tracker
        installTracker = InstallTracker.getInstance(context);
        
        // Initialize Mobile App Tracker for the "woz" SKU only
        if ("woz".equals(ConfigManager.appConfig.SkuId)) {
            MobileAppTracker.init(context, ConfigManager.appConfig.MatAdvertiserId, ConfigManager.appConfig.MatConversionKey);
            mobileAppTracker = MobileAppTracker.getInstance();
            mobileAppTracker.setReferralSources(activity);
            if ("amazon".equals(ConfigManager.appConfig.AppStore)) {
                // When AppStore is "amazon", the reported package name is AppStoreId with
                // ".amazon" appended, e.g. "a.b" becomes "a.b.amazon".
                mobileAppTracker.setPackageName(ConfigManager.appConfig.AppStoreId + ".amazon");
            }
            
            // Create new thread for un-blocking advertising id information
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Fetch the Google Play Services advertising Id (adid)
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                        
                        // Set the Android Id value
                        mobileAppTracker.setAndroidId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                    catch (Exception e) {
                        Log.e("InstallTrackerManager", e.toString());
                    }
                }
            }).start();
        }
        // Production false selects the sandbox environment and, below, verbose Adjust logging;
        // true selects production with the default log level.
        String environment = ConfigManager.appConfig.Production ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
        AdjustConfig config = new AdjustConfig(context, ConfigManager.appConfig.AdjustSDKAppId, environment);
        config.setEventBufferingEnabled(true);
        if (ConfigManager.appConfig.Production == false) {
            config.setLogLevel(LogLevel.VERBOSE);
        }
        
        // The instance is fetched before onCreate configures it. A non-null adjustTracker is what
        // enables the Adjust branches in the event methods.
        adjustTracker = Adjust.getDefaultInstance();
        Adjust.onCreate(config);

        // Initialize the Facebook ads tracker.
        fbAppEventsLogger = AppEventsLogger.newLogger(context);
        // Tags Facebook events with the version read from the package's versionName, which is null
        // if that read failed.
        com.facebook.Settings.setAppVersion(ConfigManager.appConfig.BundleVersion);
        
        Log.d("InstallTrackerManager", "Initialized with app id: " + ConfigManager.appConfig.MeldelixAppId + ", advertiser id: " + ConfigManager.appConfig.MatAdvertiserId);
    }
    
    /**
     * firstLaunch true sends InstallTracker's launch event and marks the MobileAppTracker user as
     * new. False skips InstallTracker and marks the user as existing.
     */
    public static void appLaunch(boolean firstLaunch) {
        if (installTracker != null) {
            // If we launch for the first time, use appLaunch
            if (firstLaunch) {
                installTracker.appLaunch(ConfigManager.appConfig.MeldelixAppId);
            }
        }
        
        if (mobileAppTracker != null) {
            mobileAppTracker.setUserId(AdDelegate.getZid());
            mobileAppTracker.setExistingUser(!firstLaunch);
        }

        Log.d("InstallTrackerManager", "App launch has been tracked.");
    }
    
    /**
     * Reports a session start to all four trackers. AppEventsLogger.activateApp runs with no null
     * check, so it relies on the context saved by initialize.
     */
    public static void appOpen() {
        if (installTracker != null) {
            installTracker.appOpen(ConfigManager.appConfig.MeldelixAppId);
        }

        if (mobileAppTracker != null) {
            mobileAppTracker.setUserId(AdDelegate.getZid());
            mobileAppTracker.measureSession();
        }
        
        if (adjustTracker != null) {
            AdjustEvent event = createAdjustEvent("AppOpen", ConfigManager.appConfig.AdjustEventOpen);
            event.addCallbackParameter("UASDKVersion", "na");
            adjustTracker.trackEvent(event);
        }

        // Log the app open event to Facebook ads tracker.
        AppEventsLogger.activateApp(context);

        Log.d("InstallTrackerManager", "App open has been tracked.");
    }

    /**
     * Only InstallTracker and MobileAppTracker receive a close event; Adjust and Facebook get
     * none.
     */
    public static void appClose() {
        if (installTracker != null) {
            installTracker.appClose(ConfigManager.appConfig.MeldelixAppId);
        }
        
        if (mobileAppTracker != null) {
            mobileAppTracker.setUserId(AdDelegate.getZid());
            mobileAppTracker.measureEvent("close");
        }
        
        Log.d("InstallTrackerManager", "App close has been tracked.");
    }
    
    /**
     * Saves amount and currencyCode first so trackPurchaseReceipt can attach the store receipt to
     * this payment, then reports revenue to each tracker that exists. transactionIdentifier and
     * the receipt strings reach only Adjust.
     */
    public static void paymentReceived(String transactionIdentifier, String receiptData, String receiptSignature, float amount, String currencyCode) {
        s_amount = amount;
        s_currencyCode = currencyCode;
        
        if (installTracker != null) {
            installTracker.paymentReceived(ConfigManager.appConfig.MeldelixAppId, amount);
        }

        if (mobileAppTracker != null) {
            mobileAppTracker.setUserId(AdDelegate.getZid());
            mobileAppTracker.measureEvent(new MATEvent("purchase").withRevenue(amount).withCurrencyCode(currencyCode));
        }

        if (adjustTracker != null) {
            AdjustEvent event = createAdjustEvent("Purchase", ConfigManager.appConfig.AdjustEventIAP);
            event.setRevenue(amount, currencyCode);
            event.addCallbackParameter("transaction_id", transactionIdentifier);
            event.addCallbackParameter("receipt_data", receiptData);
            event.addCallbackParameter("receipt_signature", receiptSignature);
            adjustTracker.trackEvent(event);
        }
        
        // Track the payment with Facebook ads.
        if (fbAppEventsLogger != null) {
            // Going through String.valueOf keeps the float's printed value: 4.99f becomes 4.99,
            // whereas new BigDecimal(double) would carry the binary error. currencyCode must be an
            // ISO 4217 code, or Currency.getInstance throws IllegalArgumentException.
            fbAppEventsLogger.logPurchase(new BigDecimal(String.valueOf(amount)), Currency.getInstance(currencyCode));
        }
        
        Log.d("InstallTrackerManager", "Payment has been tracked with amount: " + amount);
    }
    
    /**
     * Links a social network id and user id to the install, on InstallTracker only.
     */
    public static void mapNetwork(String snid, String snuid) {
        if (installTracker != null) {
            installTracker.networkMap(ConfigManager.appConfig.MeldelixAppId, snid, snuid);
        }

        Log.d("InstallTrackerManager", "Network map has been tracked with snid: " + snid + " and snuid: " + snuid);
    }
    
    /**
     * snid and snuid go only to InstallTracker and the debug log; the other trackers get a fixed
     * tutorial-complete event.
     */
    public static void ftueComplete(String snid, String snuid) {
        if (installTracker != null) {
            installTracker.ftueComplete(ConfigManager.appConfig.MeldelixAppId, snid, snuid);
        }
        
        if (mobileAppTracker != null) {
            mobileAppTracker.setUserId(AdDelegate.getZid());
            mobileAppTracker.measureEvent("tutorial_complete");
        }

        if (adjustTracker != null) {
            AdjustEvent event = createAdjustEvent("TutorialComplete", ConfigManager.appConfig.AdjustEventFTUE);
            event.addCallbackParameter("tutorialIdentifier", "FTUE");
            adjustTracker.trackEvent(event);
        }
        
        // Log the FTUE completion event to Facebook ads tracker.
        if (fbAppEventsLogger != null) {
            fbAppEventsLogger.logEvent("fb_mobile_tutorial_completion");
        }

        Log.d("InstallTrackerManager", "FTUE completion has been tracked with snid: " + snid + " and snuid: " + snuid);
    }
    
    /**
     * method reaches only Facebook. The Adjust event always names "Facebook" as registrar, and
     * InstallTracker is not told.
     */
    public static void registrationComplete(String method) {
        if (mobileAppTracker != null) {
            mobileAppTracker.setUserId(AdDelegate.getZid());
            mobileAppTracker.measureEvent("registration");
        }

        if (adjustTracker != null) {
            AdjustEvent event = createAdjustEvent("Registration", ConfigManager.appConfig.AdjustEventReg);
            event.addCallbackParameter("registrar", "Facebook");
            adjustTracker.trackEvent(event);
        }
        
        // Log the registration completion event to Facebook ads tracker.
        if (fbAppEventsLogger != null) {
            Bundle params = new Bundle();
            params.putString("fb_registration_method", method);
            fbAppEventsLogger.logEvent("fb_mobile_complete_registration", params);
        }

        Log.d("InstallTrackerManager", "Registration completion has been tracked");
    }
        
    /**
     * Parses appJSONList as a JSON object and hands it to an AppEcosystemManager task, which is
     * registered with the current GameActivity before it starts. Returns true once the task is
     * started, not when it finishes; invalid JSON or any other exception gives false.
     */
    public static boolean checkApplications(String appJSONList) {

        try {
            JSONObject jObject  = new JSONObject(appJSONList);
            
            GameActivity activity = GameActivity.getInstance();
            AppEcosystemManager appManager = new AppEcosystemManager(activity, jObject);
            activity.addAsyncTask(appManager);
            appManager.execute();                        
            return true;
                        
        } catch (Exception ex) {
            Log.d("InstallTrackerManager", "JSON Parse error in checkApplications");
        }        
      
        return false;
    }
    
    /**
     * Takes the billing result delivered to the activity and pairs its receipt with the amount
     * saved by the last paymentReceived.
     */
    public static void trackPurchaseReceipt(int requestCode, int resultCode, Intent data) {
        try {
            // Read the purchase receipt and its signature from the billing result
            String receipt = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Sends only while a paymentReceived amount is pending, then clears it so each
            // payment's receipt is reported once. requestCode is not used, and a null data throws
            // into the catch below.
            if (mobileAppTracker != null && resultCode == Activity.RESULT_OK && s_amount > 0) {
                mobileAppTracker.measureEvent(new MATEvent("purchase").withRevenue(s_amount).withCurrencyCode(s_currencyCode).withReceipt(receipt, signature));
                s_amount = 0.0f;
                s_currencyCode = "NULL";
            }
        }
        catch (Exception ex) {
            Log.e("InstallTrackerManager", "trackPurchaseReceipt failed");
        }
    }

    /**
     * Builds an event carrying the fields shared by each Adjust event here; client_device_ts is
     * whole seconds, e.g. 1234567 ms gives "1234". Callers add their own parameters before
     * tracking.
     */
    private static AdjustEvent createAdjustEvent(String eventName, String eventToken) {
        String ts = Long.toString(System.currentTimeMillis() / 1000);
        
        AdjustEvent adjEvent = new AdjustEvent(eventToken);
        adjEvent.addCallbackParameter("event_name", eventName);
        adjEvent.addCallbackParameter("ZID", AdDelegate.getZid());
        adjEvent.addCallbackParameter("gameID", ConfigManager.appConfig.MeldelixAppId);
        adjEvent.addCallbackParameter("client_device_ts", ts);
        
        return adjEvent;
    }

    /**
     * Unlike the other Adjust senders, the event is built before the null check, so
     * ConfigManager.appConfig must be set even when Adjust is not initialized.
     */
    public static void fireAdjustNewDeviceIdEvent(String deviceId, String deviceName, String os, String osVersion, String appVersion) {
        AdjustEvent event = createAdjustEvent("NewDeviceID", ConfigManager.appConfig.AdjustEventNewDeviceId);
        event.addCallbackParameter("device_id", deviceId);
        event.addCallbackParameter("device_type", deviceName);
        event.addCallbackParameter("os", os);
        event.addCallbackParameter("os_version", osVersion);
        event.addCallbackParameter("app_version", appVersion);
        if (adjustTracker != null) {
            adjustTracker.trackEvent(event);
        }
    }
}

/*
 * Loads the app's settings from the manifest meta-data once, in the constructor, into public
 * fields that callers read directly or by name through the two reflective getters. Each key is the
 * package name of this class, a dot, and the field name. A key absent from the meta-data leaves
 * its string field null and Production false. The version name is read in a separate step, so it
 * is set even when the meta-data lookup fails. Package-manager lookup failures are logged under
 * the "AppConfig" tag rather than thrown.
 */
package com.meldelix.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Field;

public class AppConfig {

    /**
     * Read with Bundle.getBoolean, so a missing key gives false, which InstallTrackerManager
     * treats as the non-production (sandbox) setting.
     */
    public boolean Production;
    public String MecoSkuId;
    public String AppName;
    public String AssetsURL;
    public String IncentiveURL;
    public String RoomReleaseURL;
    public String BaseAssetURL;
    /**
     * The only array field: its meta-data entry holds a resource id for a string array rather than
     * the strings themselves. Read it with getPropertyArray, not getProperty.
     */
    public String[] ZRuntimeUrls;
    public String ZRuntimeHash;
    public String ZRuntimeClient;
    public String EconomyReceiptKey;
    public String FacebookAppId;
    public String FacebookAppURL;
    public String FacebookNamespace;
    public String LeaderboardName;
    public String MeldelixAppId;
    public String SplunkURL;
    public String AppStoreId;
    public String AppStore;
    public String CrittercismAppId;
    public String GCMSenderId;
    public String MatAdvertiserId;
    public String MatConversionKey;
    public String AdjustSDKAppId;
    public String AdjustEventFTUE;
    public String AdjustEventReg;
    public String AdjustEventIAP;
    public String AdjustEventOpen;
    public String AdjustEventNewDeviceId;
    public String CustomerServiceUrl;
    public String AdSlotMeldelixOOC;
    public String AdSlotMeldelixLobby;
    public String AdSlotMeldelixMoreGames;
    public String AdColonyAppId;
    public String AdColonyOOCZoneId;
    public String AdColonyLobbyZoneId;
    public String AdColonyDialogZoneId;
    public String AdColonyBuyPageZoneId;
    public String SkuId;
    public String ServerURL;
    public String BatchServerURL;
    public String ZidServerURL;
    public String StartingCredits;
    public String HelpshiftApiKey;
    public String HelpshiftDomain;
    public String HelpshiftAppId;
    public String HelpshiftAppTag;
    public String HelpshiftLinkedVIPSection;
    public String GoldenTicketWinnersURL;
    /**
     * Not taken from the meta-data: filled from the package's versionName after the meta-data
     * step, and left null if that lookup throws.
     */
    public String BundleVersion;

    /**
     * Needs a Context whose package manager can resolve its own package. On NameNotFoundException
     * every meta-data field keeps its default.
     */
    public AppConfig(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all; then every field
            // except BundleVersion keeps its default.
            if (info.metaData != null) {
                // With this class in com.meldelix.game, the key for ServerURL is
                // com.meldelix.game.ServerURL.
                String prefix = this.getClass().getPackage().getName();

                Production = info.metaData.getBoolean(prefix + ".Production");
                MecoSkuId = info.metaData.getString(prefix + ".MecoSkuId");
                AppName = info.metaData.getString(prefix + ".AppName");
                AssetsURL = info.metaData.getString(prefix + ".AssetsURL");
                IncentiveURL = info.metaData.getString(prefix + ".IncentiveURL");
                RoomReleaseURL = info.metaData.getString(prefix + ".RoomReleaseURL");
                BaseAssetURL = info.metaData.getString(prefix + ".BaseAssetURL");

                // The key must hold the id of a string-array resource; the array itself is then
                // loaded from the app's resources.
                int arrayId = info.metaData.getInt(prefix + ".ZRuntimeUrls");
                ZRuntimeUrls = context.getResources().getStringArray(arrayId);
                ZRuntimeHash = info.metaData.getString(prefix + ".ZRuntimeHash");
                ZRuntimeClient = info.metaData.getString(prefix + ".ZRuntimeClient");

                EconomyReceiptKey = info.metaData.getString(prefix + ".EconomyReceiptKey");
                FacebookAppId = info.metaData.getString(prefix + ".FacebookAppId");
                FacebookAppURL = info.metaData.getString(prefix + ".FacebookAppURL");
                FacebookNamespace = info.metaData.getString(prefix + ".FacebookNamespace");
                LeaderboardName = info.metaData.getString(prefix + ".LeaderboardName");
                MeldelixAppId = info.metaData.getString(prefix + ".MeldelixAppId");
                SplunkURL = info.metaData.getString(prefix + ".SplunkURL");
                AppStoreId = info.metaData.getString(prefix + ".AppStoreId");
                AppStore = info.metaData.getString(prefix + ".AppStore");
                CrittercismAppId = info.metaData.getString(prefix + ".CrittercismAppId");
                GCMSenderId = info.metaData.getString(prefix + ".GCMSenderId");
                MatAdvertiserId = info.metaData.getString(prefix + ".MatAdvertiserId");
                MatConversionKey = info.metaData.getString(prefix + ".MatConversionKey");
                AdjustSDKAppId = info.metaData.getString(prefix + ".AdjustSDKAppId");
                AdjustEventFTUE = info.metaData.getString(prefix + ".AdjustEventFTUE");
                AdjustEventReg = info.metaData.getString(prefix + ".AdjustEventReg");
                AdjustEventIAP = info.metaData.getString(prefix + ".AdjustEventIAP");
                AdjustEventOpen = info.metaData.getString(prefix + ".AdjustEventOpen");
                AdjustEventNewDeviceId = info.metaData.getString(prefix + ".AdjustEventNewDeviceId");
                CustomerServiceUrl = info.metaData.getString(prefix + ".CustomerServiceUrl");
                AdSlotMeldelixOOC = info.metaData.getString(prefix + ".AdSlotMeldelixOOC");
                AdSlotMeldelixLobby = info.metaData.getString(prefix + ".AdSlotMeldelixLobby");
                AdSlotMeldelixMoreGames = info.metaData.getString(prefix + ".AdSlotMeldelixMoreGames");
                AdColonyAppId = info.metaData.getString(prefix + ".AdColonyAppId");
                AdColonyOOCZoneId = info.metaData.getString(prefix + ".AdColonyOOCZoneId");
                AdColonyLobbyZoneId = info.metaData.getString(prefix + ".AdColonyLobbyZoneId");
                AdColonyDialogZoneId = info.metaData.getString(prefix + ".AdColonyDialogZoneId");
                AdColonyBuyPageZoneId = info.metaData.getString(prefix + ".AdColonyBuyPageZoneId");
                SkuId = info.metaData.getString(prefix + ".SkuId");
                ServerURL = info.metaData.getString(prefix + ".ServerURL");
                BatchServerURL = info.metaData.getString(prefix + ".BatchServerURL");
                ZidServerURL = info.metaData.getString(prefix + ".ZidServerURL");
                StartingCredits = info.metaData.getString(prefix + ".StartingCredits");
                HelpshiftApiKey = info.metaData.getString(prefix + ".HelpshiftApiKey");
                HelpshiftDomain = info.metaData.getString(prefix + ".HelpshiftDomain");
                HelpshiftAppId = info.metaData.getString(prefix + ".HelpshiftAppId");
                HelpshiftAppTag = info.metaData.getString(prefix + ".HelpshiftAppTag");
                HelpshiftLinkedVIPSection = info.metaData.getString(prefix + ".HelpshiftLinkedVIPSection");
                GoldenTicketWinnersURL = info.metaData.getString(prefix + ".GoldenTicketWinnersURL");
            }
            else {
                Log.e("AppConfig", "Failed to find app info meta data!");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("AppConfig", e.toString());
        }

        // A separate try, so the version is still read when the meta-data step failed; flags 0
        // requests no extra package data.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            BundleVersion = info.versionName;
        }
        catch (Exception e) {
            Log.e("AppConfig", e.toString());
        }
    }

    /**
     * Package-private override of the name read from the meta-data; later reads of AppName,
     * including getProperty("AppName"), see the new value.
     */
    void setApplicationName(String name) {
        AppName = name;
    }

    /**
     * Looks up a field declared on this class by its exact, case-sensitive name and returns its
     * value, e.g. getProperty("ServerURL") returns the ServerURL field. An unknown name is logged
     * and gives null, as does a String field that was never set. The named field must be of type
     * String, which Production and ZRuntimeUrls are not.
     */
    public String getProperty(String property) {
        Field field;
        String result = null;

        try {
            field = this.getClass().getDeclaredField(property);

            try {
                result = (String)field.get(this);
            }
            catch (IllegalAccessException e) {
                Log.e("AppConfig", e.toString());
            }
        }
        catch (NoSuchFieldException e) {
            Log.e("AppConfig", e.toString());
        }

        return result;
    }

    /**
     * Same reflective lookup as getProperty but cast to String[], so it suits ZRuntimeUrls, the
     * only array field; an unknown name is logged and returns null.
     */
    public String[] getPropertyArray(String property) {
        Field field;
        String[] result = null;

        try {
            field = this.getClass().getDeclaredField(property);

            try {
                result = (String[])field.get(this);
            }
            catch (IllegalAccessException e) {
                Log.e("AppConfig", e.toString());
            }
        }
        catch (NoSuchFieldException e) {
            Log.e("AppConfig", e.toString());
        }

        return result;
    }



}

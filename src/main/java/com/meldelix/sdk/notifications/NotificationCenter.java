package com.meldelix.sdk.notifications;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.ResourceIdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static entry point for local notifications. Each notification is stored as a row keyed by its
 * notifId, and one alarm is kept set for the earliest stored row.
 */
public class NotificationCenter
{
    private static final String TAG = "NotificationCenter";
    public static final int SYSTEM_NOTIFICATION_CHANNEL = 1;

    public final static String ICON_ID = "icon";
    public final static String ICON_NAME = "iconName";
    public final static String ICON_CLASS_NAME = "iconClassName";
    public final static String TITLE_TEXT = "titleText";
    public final static String CONTENT_TEXT = "contentText";
    public final static String TICKER_TEXT = "tickerText";
    public final static String TIME_IN_SECONDS = "timeInSecs";
    public final static String NOTIF_ID = "notifId";
    public final static String USER_DATA = "userData";
    public final static String SEND_KEY = "sendKey";

    /**
     * Send a notification via the provided notification channels
     * <p>
     *     This function is deprecated. Please use queueNotification(Context, Map<String, Object>) to
     *     upgrade as soon as possible.
     * </p>
     * @param context The application context
     * @param icon_id The icon resource identifier
     * @param titleText Notification title text
     * @param tickerText Scrolling ticker text
     * @param delayMilliSeconds Time in milliseconds since epoch at which to send the notification
     * @param channels An array of channels to send the notification through
     */
    @Deprecated
    public static void postNotification(Context context, int icon_id, String titleText, String contentText, String tickerText, long delayMilliSeconds, int[] channels, int notifId, String sendKey)
    {
        // Channels are walked from last to first. Each SYSTEM_NOTIFICATION_CHANNEL entry stores
        // the notification and reschedules. A repeated entry rewrites the same notifId row rather
        // than adding a second one. Any other channel value only logs a warning.
        for(int index=channels.length-1; index >= 0; index--){
            switch(channels[index]){
                case SYSTEM_NOTIFICATION_CHANNEL:
                    postSystemNotification(context, icon_id, titleText, contentText, tickerText, delayMilliSeconds, notifId, sendKey);
                    break;
                default:
                    Log.w(TAG, "Channel specified not supported yet!");
            }
        }
    }

    /**
     * Post a system notification at the specified time
     *
     * @param context The application context
     * @param icon_id The icon resource identifier
     * @param titleText Notification title text
     * @param tickerText Scrolling ticker text
     * @param delayMilliSeconds Time in milliseconds since epoch at which to send the notification
     *
     * This function is deprecated. Please use queueNotification(Context, Map<String, Object>) to
     * upgrade as soon as possible.
     */
    @Deprecated
    public static void postSystemNotification(Context context, int icon_id, String titleText, String contentText, String tickerText, long delayMilliSeconds, int notifId, String sendKey)
    {
        // The row must be stored before scheduling, because scheduleNextNotification reads the
        // earliest row back from the database. Here the "delay" is an absolute epoch time in
        // milliseconds, and no user data is stored.
        storeInDatabase(context, icon_id, titleText, contentText, tickerText, delayMilliSeconds, notifId, null, sendKey);
        SystemNotificationChannel.scheduleNextNotification(context);
    }

    /**
     * Queue's Notification to be dispatched in the future
     *
     * @param context The application context
     * @param notifParamsMap HashMap object
     *
     * <pre>{@code
     * Sample Code:
     *              HashMap hashMap = new HashMap();
     *              hashMap.put(NotificationCenter.ICON_NAME, "notification");         //* name of the icon you are using
     *              hashMap.put(NotificationCenter.ICON_CLASS_NAME, "com.sample");      //* the package name of the app
     *              hashMap.put(NotificationCenter.ICON_ID, someNumber);                   // icon ID instead of icon name and package name
     *              hashMap.put(NotificationCenter.TITLE_TEXT, "Sample Title");            //* Notification title text
     *              hashMap.put(NotificationCenter.CONTENT_TEXT, "Sample Text");           //* Notification content text
     *              hashMap.put(NotificationCenter.TICKER_TEXT, "I G N ! +50");            //* Scrolling ticker text
     *              hashMap.put(NotificationCenter.TIME_IN_SECONDS, someEpochSeconds);  //* time in seconds since epoch
     *              hashMap.put(NotificationCenter.NOTIF_ID, 1023);                        //* custom notification ID
     *              hashMap.put(NotificationCenter.USER_DATA, "sample data");              //* some data to pass to the game
     *              hashMap.put(NotificationCenter.SEND_KEY, "sampleKey");                 //* some key to identify this notification
     *              *
     *              * NOTE: * marked ones need to be set
     *
     *              NotificationCenter.queueNotification(this, hashMap);
     * }</pre>
     */
    public static void queueNotification(Context context, Map<String, Object> notifParams) {
        // Missing keys fall back to these defaults. A missing time gives 0 ms, which sorts before
        // every real time. A missing notifId gives 0, so all such calls share row 0 and overwrite
        // each other.
        long timeMilliSeconds = 0;
        String userData = null;
        int iconId = 0;
        // ICON_ID takes precedence over ICON_CLASS_NAME and ICON_NAME. Any value whose toString
        // parses as an int works, e.g. 42 or "42". A non-numeric value throws
        // NumberFormatException, and a null value throws NullPointerException.
        if(notifParams.containsKey(ICON_ID)) {
            iconId = Integer.valueOf(notifParams.get(ICON_ID).toString());
        }
        else if(notifParams.containsKey(ICON_CLASS_NAME) && notifParams.containsKey(ICON_NAME)) {
            String iconClassName = (String) notifParams.get(ICON_CLASS_NAME);
            String iconName = (String) notifParams.get(ICON_NAME);
            try {
                // A failed lookup is only logged, and iconId stays 0.
                iconId = ResourceIdUtil.getResourceId(iconClassName, iconName);
            } catch (Exception e){
                Log.d(TAG, "no resource in the classname " + iconClassName + "with resource name" + iconName + " found", e);
            }
        }

        // A missing key gives null. A value that is not a String throws ClassCastException.
        String titleText = (String) notifParams.get(TITLE_TEXT);
        String contentText = (String) notifParams.get(CONTENT_TEXT);
        String tickerText = (String) notifParams.get(TICKER_TEXT);
        if(notifParams.containsKey(TIME_IN_SECONDS)) {
            // Converts seconds to milliseconds in long arithmetic, e.g. 1700000000 s becomes
            // 1700000000000 ms.
            timeMilliSeconds = Long.valueOf(notifParams.get(TIME_IN_SECONDS).toString())*1000L;
        }
        int notifId = 0;
        if(notifParams.containsKey(NOTIF_ID)) {
            notifId = Integer.valueOf(notifParams.get(NOTIF_ID).toString());
        }
        userData = (String) notifParams.get(USER_DATA);
        String sendKey = (String) notifParams.get(SEND_KEY);
        storeInDatabase(context, iconId, titleText, contentText, tickerText, timeMilliSeconds, notifId, userData, sendKey);
        SystemNotificationChannel.scheduleNextNotification(context);
    }

    /**
     * Cancels the pending alarm and deletes every stored row.
     */
    public static void cancelAllScheduled(Context context) {
        SystemNotificationChannel.cancelAllScheduled(context);
    }

    /**
     * Upserts by notifId: an existing row is updated in place, otherwise a new row is inserted.
     * Either way the latest call's values win. An SQLException is logged and swallowed, so the
     * caller still goes on to schedule.
     */
    private static void storeInDatabase ( Context context,int icon_id, String titleText, String contentText, String tickerText, long delayMilliSeconds, int notifId, String userData, String sendKey) {
        NotificationDatabase nDB = new NotificationDatabase(context);
        try {
            nDB.open();
            Cursor c = nDB.getNotification(notifId);
            if(c != null && c.getCount() >= 1) {
                nDB.updateNotification(notifId, titleText, contentText, tickerText, delayMilliSeconds, icon_id, userData, sendKey);
            }
            else{
                Log.d(TAG, " inserting into database values: " + icon_id + "," + titleText + "," + contentText + "," + tickerText + "," + delayMilliSeconds + "," + notifId + "," + sendKey);
                nDB.insertNotification(notifId, titleText, contentText, tickerText, delayMilliSeconds, icon_id, userData, sendKey);
            }
            if (c != null) {
                c.close();
            }
        }
        catch(SQLException e) {
            Log.e(TAG, "SQLException caught: " + e.getMessage());
        }
        finally {
            nDB.close();
        }
    }

    /**
     * Returns the stored rows ordered by notifId, as maps with the same keys queueNotification
     * accepts. Returns an empty list if the table is empty or an SQLException occurs.
     */
    public static List<Map<String, Object>> getQueuedNotifications(Context context) {
        List<Map<String, Object>> notifList = new ArrayList<>();

        NotificationDatabase nDB = new NotificationDatabase(context);

        try {
            nDB.open();
            // get all queued notifications
            Cursor cursor = nDB.getAllNotifications();

            while (cursor.moveToNext()) {
                HashMap<String, Object> notifHashMap = new HashMap<>();
                notifHashMap.put(TITLE_TEXT, cursor.getString(NotificationDatabase.Columns.TITLE_IDX));
                notifHashMap.put(CONTENT_TEXT, cursor.getString(NotificationDatabase.Columns.CONTENT_IDX));
                notifHashMap.put(TICKER_TEXT, cursor.getString(NotificationDatabase.Columns.TICKER_IDX));
                // Converts back to seconds with integer division, so milliseconds are dropped:
                // 1700000000123 becomes 1700000000.
                notifHashMap.put(TIME_IN_SECONDS,
                        cursor.getLong(NotificationDatabase.Columns.TIME_MILLIS_IDX) / 1000L);
                notifHashMap.put(NOTIF_ID, cursor.getInt(NotificationDatabase.Columns._ID_IDX));
                notifHashMap.put(USER_DATA, cursor.getString(NotificationDatabase.Columns.USER_DATA_IDX));
                notifHashMap.put(SEND_KEY, cursor.getString(NotificationDatabase.Columns.SEND_KEY_IDX));
                notifHashMap.put(ICON_ID, cursor.getInt(NotificationDatabase.Columns.ICON_ID_IDX));
                notifList.add(notifHashMap);
            }
            cursor.close();

        } catch (SQLException e) {
            Log.e(TAG, "SQLException caught: " + e.getMessage());
        } finally {
            nDB.close();
        }
        return notifList;
    }
}

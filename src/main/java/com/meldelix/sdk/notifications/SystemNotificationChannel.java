/*
 * Turns stored notification rows into one pending system alarm and, when that fires, into a
 * visible notification. scheduleNextNotification reads the earliest row from NotificationDatabase
 * and hands it to scheduleAlarm, which sets a single RTC alarm broadcasting the row's fields to
 * NotificationBroadcastReceiver; NotificationScheduleService later calls notify with those fields
 * and reschedules. notify builds a notification whose tap intent carries the id and send key,
 * which handleNotificationIntent extracts. cancelAllScheduled removes both the pending alarm and
 * the stored rows.
 */
package com.meldelix.sdk.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;

import com.meldelix.core.util.Log;
import com.meldelix.game.GameActivity;
import com.meldelix.slots.mobile.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SystemNotificationChannel
{
    private static final String TAG = "SystemNotificationChannel";

    /**
     * icon_id and userData are not applied, since both icons come from this app's notification
     * drawables; titleText must be non-null because of the equals call.
     */
    private static Notification constructImmediateNotification(Context context, int icon_id, String tickerText, String titleText, String contentText, int notifId, String userData, String sendKey) {
        // Construct a new Notification and set all of the parameters.
        Log.v(TAG, "Constructing new local notification.");
        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(tickerText);
        builder.setSmallIcon(R.drawable.notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.notification_large));
        builder.setContentText(contentText);
        // if the title is the AppId, show our app name instead.
        builder.setContentTitle(titleText.equals(context.getString(R.string.AppId)) ? context.getString(R.string.app_name) : titleText);

        // An implicit intent with action <package>.NOTIFICATION; whichever activity handles it
        // receives NOTIF_ID and SEND_KEY, the extras handleNotificationIntent reads back.
        Intent notificationIntent = new Intent(context.getPackageName() + ".NOTIFICATION");
        notificationIntent.putExtra(NotificationCenter.NOTIF_ID, notifId);
        notificationIntent.putExtra(NotificationCenter.SEND_KEY, sendKey);
        // Using notifId as the request code keeps the PendingIntents of different notifications
        // apart, while FLAG_UPDATE_CURRENT refreshes the extras of an earlier one with the same
        // id.
        builder.setContentIntent(PendingIntent.getActivity(context, notifId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The notification is dismissed when tapped.
        builder.setAutoCancel(true);
        return builder.getNotification();
    }

    public static boolean hasNotifId(Intent intent) {
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey(NotificationCenter.NOTIF_ID);
    }

    public static boolean hasSendKey(Intent intent) {
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey(NotificationCenter.SEND_KEY);
    }

    /**
     * The send key wins over the id: extras {sendKey:"daily", notifId:7} give "daily", and because
     * only that extra is removed, a second call on the same intent gives "7" and a third gives "".
     * A send key put as null still counts as present and yields null.
     */
    public static String handleNotificationIntent(Intent intent) {
        String notifKey = "";
        if (hasSendKey(intent)) {
            notifKey = intent.getExtras().getString(NotificationCenter.SEND_KEY);
            intent.removeExtra(NotificationCenter.SEND_KEY);
        } else if (hasNotifId(intent)) {
            notifKey = String.valueOf(intent.getExtras().getInt(NotificationCenter.NOTIF_ID));
            intent.removeExtra(NotificationCenter.NOTIF_ID);
        }
        return notifKey;
    }

    /**
     * Clears a visible notification.
     *
     * @param c Application context.
     * @param notifId We clear the notification with this ID.
     */
    public static void clear(Context c, int notifId)
    {
        NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notifId);
    }


    /**
     * Shows a visible notification to the user.
     *
     * @param context Application context.
     * @param iconId Not used; the notification uses the app's notification drawable.
     * @param titleText The user visible title for the notification.
     * @param tickerText Optional text to display on devices whose notifications scroll along the bottom of the screen.
     */
    static void notify(Context context, int iconId, String titleText, String contentText
                       ,String tickerText, int notifId, String userData, String sendKey)
    {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm == null) {
            return;
        }

        // When this returns true, all of the app's visible notifications are cancelled first, so
        // only the newest remains; otherwise a notification with the same notifId still replaces
        // the earlier one.
        if(GameActivity.isStackNotifsEnabled()) {
            try {
                nm.cancelAll();
            } catch (Exception e) {
                Log.e(TAG, "Exception caught clearing notifications: " + e.getMessage());
            }
        }

        Notification notification = constructImmediateNotification(context, iconId, tickerText,
                                                                   titleText, contentText,
                                                                   notifId, userData, sendKey);

        if(notification != null) {
            try {
                nm.notify(notifId, notification);
                // The badge is set only after notify succeeded.
                badgeApp(context);
            } catch (Exception e) {
                Log.e(TAG, "Exception caught adding notification: " + e.getMessage());
            }
        }
    }

    /**
     * Resetting then applying 1 leaves the badge at 1 however many notifications are shown;
     * failures are printed and ignored.
     */
    private static void badgeApp(Context context) {
        try {
            ShortcutBadger.removeCount(context);
            ShortcutBadger.applyCount(context, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelAllScheduled(Context context) {
        NotificationDatabase nDB = new NotificationDatabase(context);

        try {
            Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
            // This matches the PendingIntent from scheduleAlarm because it targets the same
            // receiver with request code 0 and matching ignores extras, so the single pending
            // alarm is cancelled. That happens before the database is opened, so if opening fails
            // the alarm is gone while the rows remain for a later reschedule. Visible
            // notifications are not touched.
            PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmmanager.cancel(pendingintent);
            // remove all stored notifications
            nDB.open();
            nDB.deleteAllNotifications();
        }
        catch(SQLException e) {
            Log.e(TAG, "SQLException caught: " + e.getMessage());
        }
        finally {
           nDB.close();
        }
    }

    static void scheduleNextNotification(Context context)
    {
        NotificationDatabase nDB = new NotificationDatabase(context);

        try {
            // retrieve the db and schedule the correct alarms
            nDB.open();
            Cursor c = nDB.getNextNotification();
            // getNextNotification already moved to the first, earliest row; an empty table arms
            // nothing.
            if(c != null && c.getCount() >= 1) {
                scheduleAlarm(context, c.getInt(NotificationDatabase.Columns.ICON_ID_IDX),
                              c.getString(NotificationDatabase.Columns.TITLE_IDX),
                              c.getString(NotificationDatabase.Columns.CONTENT_IDX),
                              c.getString(NotificationDatabase.Columns.TICKER_IDX),
                              c.getLong(NotificationDatabase.Columns.TIME_MILLIS_IDX),
                              c.getInt(NotificationDatabase.Columns._ID_IDX),
                              c.getString(NotificationDatabase.Columns.USER_DATA_IDX),
                              c.getString(NotificationDatabase.Columns.SEND_KEY_IDX));
            }
            else  {
                Log.i(TAG, " no notifications left to schedule");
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

    static void scheduleAlarm(Context context, int iconId, String title,
                      String content, String ticker, long time_millis,
                      int notifId, String userData, String sendKey)
    {
        // Extras use the Columns names, the same keys NotificationScheduleService reads.
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra(NotificationDatabase.Columns._ID, notifId);
        intent.putExtra(NotificationDatabase.Columns.ICON_ID, iconId);
        intent.putExtra(NotificationDatabase.Columns.TICKER, ticker);
        intent.putExtra(NotificationDatabase.Columns.TITLE, title);
        intent.putExtra(NotificationDatabase.Columns.CONTENT, content);
        intent.putExtra(NotificationDatabase.Columns.TIME_MILLIS, time_millis);
        intent.putExtra(NotificationDatabase.Columns.USER_DATA, userData);
        intent.putExtra(NotificationDatabase.Columns.SEND_KEY, sendKey);

        // Every notification uses request code 0, so there is only ever one pending alarm, and
        // setting a new one replaces the previous one; FLAG_UPDATE_CURRENT gives it this row's
        // extras. RTC does not wake the device, and a past time such as 0 fires right away.
        PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 19 on, set() is inexact, so delivery may come somewhat after time_millis.
        alarmmanager.set(AlarmManager.RTC, time_millis, pendingintent);
        Log.d(TAG, "scheduled alarm for " + iconId + "," + title + "," + content + "," + ticker + "," + time_millis + "," + notifId + "," + sendKey);
    }
}

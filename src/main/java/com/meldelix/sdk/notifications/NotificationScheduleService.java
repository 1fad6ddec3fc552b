/*
 * Does the work behind a fired alarm and the rebuild after boot. With an intent carrying a stored
 * row in its extras it shows that notification through SystemNotificationChannel.notify, deletes
 * the row, arms the alarm for the next earliest row and stops itself; with a null intent or a
 * boot-completed action it only rearms and stops. Both paths call Runnable.run() directly, so the
 * work runs on the calling thread and finishes before onStartCommand returns.
 */
package com.meldelix.sdk.notifications;

import android.app.Service;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;

import com.meldelix.core.util.Log;

public class NotificationScheduleService extends Service
{
    private static final String TAG = "NotificationScheduleService";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Alarms do not survive a reboot, so after boot, or a sticky restart without an intent,
        // the next alarm is rebuilt from the stored rows.
        if ( intent == null || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) )
        {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                        SystemNotificationChannel.scheduleNextNotification(NotificationScheduleService.this);
                        stopSelf();
                    }
                });
            // we reset the alarm which we can't save in the database.
            thread.run();
        }
        else
        {
            postAndDeleteNotification(intent);
        }
        // The base implementation returns START_STICKY, so the system may restart the service with
        // a null intent, which the first branch handles.
        return super.onStartCommand(intent, flags, startId);
    }

    private void postAndDeleteNotification(Intent intent)
    {
        // getExtras() must not be null here; the keys are the Columns names that scheduleAlarm
        // puts on its intent, with _id and icon_id read back as int.
        final Bundle b = intent.getExtras();
        if (b.containsKey(NotificationDatabase.Columns._ID))
        {
            Log.d(TAG, "bundle = " + b);
            Log.d(TAG, "timeMillis " + b.getLong(NotificationDatabase.Columns.TIME_MILLIS));
            Log.d(TAG, "icon " + b.getInt(NotificationDatabase.Columns.ICON_ID));
            Log.d(TAG, "ticker: " + b.getString(NotificationDatabase.Columns.TICKER));
            Log.d(TAG, "title: " + b.getString(NotificationDatabase.Columns.TITLE));
            Log.d(TAG, "content: " + b.getString(NotificationDatabase.Columns.CONTENT));
            Log.d(TAG, "notifID " + b.getInt(NotificationDatabase.Columns._ID));
            Log.d(TAG, "userdata " + b.getString(NotificationDatabase.Columns.USER_DATA));
            Log.d(TAG, "sendKey " + b.getString(NotificationDatabase.Columns.SEND_KEY));
            SystemNotificationChannel.notify(NotificationScheduleService.this,
                                             b.getInt(NotificationDatabase.Columns.ICON_ID),
                                             b.getString(NotificationDatabase.Columns.TITLE),
                                             b.getString(NotificationDatabase.Columns.CONTENT),
                                             b.getString(NotificationDatabase.Columns.TICKER),
                                             b.getInt(NotificationDatabase.Columns._ID),
                                             b.getString(NotificationDatabase.Columns.USER_DATA),
                                             b.getString(NotificationDatabase.Columns.SEND_KEY));
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without an _id extra nothing is shown or deleted, but the next alarm is still
                // armed.
                if (b.containsKey(NotificationDatabase.Columns._ID)) {
                    NotificationDatabase nDB = new NotificationDatabase(NotificationScheduleService.this);

                    try {
                        nDB.open();
                        // The row must go before rescheduling: getNextNotification returns the
                        // earliest row, and the fired one, now in the past, would otherwise be
                        // armed again and fire at once.
                        nDB.deleteNotification(b.getInt(NotificationDatabase.Columns._ID));
                    } catch (SQLException e) {
                        Log.e(TAG, "SQLException caught: " + e.getMessage());
                    } finally {
                        nDB.close();
                    }
                }
                SystemNotificationChannel.scheduleNextNotification(NotificationScheduleService.this);
                // Ends the service once this single piece of work is done.
                stopSelf();
            }
        });
        // delete the notification and reset the alarms.
        thread.run();
    }

}

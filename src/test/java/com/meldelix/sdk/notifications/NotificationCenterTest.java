/*
 * Checks local notifications under Robolectric. NotificationCenter stores each queued notification
 * as a row and arms one alarm for the earliest row; when the alarm fires, a receiver starts
 * NotificationScheduleService, which posts the due notification and arms the alarm for the next
 * row. The helpers replay that chain by firing the shadow alarm, draining the main looper so the
 * broadcast is delivered, and then running the started service by hand, since Robolectric only
 * records started services. Results are read back as rows from getQueuedNotifications and as
 * posted notifications from the shadow NotificationManager.
 */
package com.meldelix.sdk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.meldelix.game.GameActivity;
import com.meldelix.slots.mobile.R;
import com.meldelix.slots.mobile.SlotsActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Local notifications: the queue, the alarm, the receiver and service that post them, boot,
 * cancelling and stacking.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a queue entry from NotificationCenter's keys. The time is in seconds and ends up as
     * the alarm trigger in milliseconds. The texts come from the id, so id 3 gives text3, ticker3
     * and key3.
     */
    private static Map<String, Object> notif(int id, long secs, String title) {
        Map<String, Object> m = new HashMap<>();
        m.put(NotificationCenter.NOTIF_ID, id);
        m.put(NotificationCenter.TIME_IN_SECONDS, secs);
        m.put(NotificationCenter.TITLE_TEXT, title);
        m.put(NotificationCenter.CONTENT_TEXT, "text" + id);
        m.put(NotificationCenter.TICKER_TEXT, "ticker" + id);
        m.put(NotificationCenter.SEND_KEY, "key" + id);
        return m;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager posted() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** The one armed alarm; asserts there is exactly one. */
    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> all = alarms().getScheduledAlarms();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Delivers pending broadcasts and runs the service the receiver started. */
    private void runStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationScheduleService.class.getName(), started.getComponent().getClassName());
        // The service is created and given one start command with flags 0 and start id 1; this is
        // the step that posts the due notification and rearms the alarm.
        Robolectric.buildService(NotificationScheduleService.class, started).create().startCommand(0, 1);
    }

    private void fireAlarm() {
        // Fails unless exactly one alarm is armed, so each call delivers one notification and
        // checks that the alarm was rearmed to a single time.
        alarms().fireAlarm(onlyAlarm());
        runStartedService();
    }

    @Test
    public void queuedNotificationFiresThroughReceiverAndServiceAndArmsTheNext() {
        // Queued out of order, the earlier time still wins: 1000 seconds arms the alarm at
        // 1000_000 ms, so the alarm tracks the earliest row, not the last one queued.
        NotificationCenter.queueNotification(app, notif(7, 2000, "Later"));
        NotificationCenter.queueNotification(app, notif(3, 1000, "Soon"));
        assertEquals(1000_000L, onlyAlarm().getTriggerAtMs());

        fireAlarm();

        // The entry's id becomes the posted notification's id, and its texts and ticker are used
        // as given; with no icon in the entry, the app's notification drawable is the small icon.
        Notification n = posted().getNotification(3);
        assertEquals("Soon", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text3", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ticker3", n.tickerText);
        assertEquals(R.drawable.notification, n.getSmallIcon().getResId());
        // Tapping sends the saved intent, which has the app's NOTIFICATION action and carries the
        // id and send key as extras.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.meldelix.slots.mobile.NOTIFICATION", tap.getAction());
        assertEquals(3, tap.getIntExtra(NotificationCenter.NOTIF_ID, -1));
        assertEquals("key3", tap.getStringExtra(NotificationCenter.SEND_KEY));

        // The fired row is removed and the alarm is rearmed for the remaining entry at 2000
        // seconds.
        List<Map<String, Object>> left = NotificationCenter.getQueuedNotifications(app);
        assertEquals(1, left.size());
        assertEquals(7, left.get(0).get(NotificationCenter.NOTIF_ID));
        assertEquals(2000_000L, onlyAlarm().getTriggerAtMs());
    }

    @Test
    public void sameNotifIdUpdatesItsRowAndTimesConvertBetweenSecondsAndMillis() {
        NotificationCenter.queueNotification(app, notif(5, 300, "Old"));
        Map<String, Object> again = notif(5, 200, "New");
        again.put(NotificationCenter.USER_DATA, "007");
        // Queuing id 5 again replaces that row's title, time and user data instead of adding a
        // second row.
        NotificationCenter.queueNotification(app, again);
        // This older form takes milliseconds and stores whole seconds: 1700000000123 becomes
        // 1700000000, dropping the 123 ms, and its second argument, 9, becomes ICON_ID.
        NotificationCenter.postNotification(app, 9, "Deprecated", "c", "t", 1700000000123L,
                new int[] {NotificationCenter.SYSTEM_NOTIFICATION_CHANNEL, 2}, 11, "k11");

        List<Map<String, Object>> rows = NotificationCenter.getQueuedNotifications(app);
        assertEquals(2, rows.size());
        Map<String, Object> five = rows.get(0);
        assertEquals("New", five.get(NotificationCenter.TITLE_TEXT));
        assertEquals("007", five.get(NotificationCenter.USER_DATA));
        assertEquals(200L, five.get(NotificationCenter.TIME_IN_SECONDS));
        Map<String, Object> eleven = rows.get(1);
        assertEquals(1700000000L, eleven.get(NotificationCenter.TIME_IN_SECONDS));
        assertEquals(9, eleven.get(NotificationCenter.ICON_ID));
        assertEquals("k11", eleven.get(NotificationCenter.SEND_KEY));
        // The alarm follows the updated time for id 5, 200 seconds, not the 300 it was first
        // queued with.
        assertEquals(200_000L, onlyAlarm().getTriggerAtMs());
    }

    @Test
    public void iconComesFromIdOrFromClassAndNameAndIsZeroWhenNotFound() {
        Map<String, Object> byId = notif(1, 10, "a");
        // An explicit ICON_ID string is parsed and wins over name and class; without one, the
        // drawable is looked up by ICON_NAME in the package named by ICON_CLASS_NAME, and an
        // unknown name gives 0.
        byId.put(NotificationCenter.ICON_ID, "42");
        byId.put(NotificationCenter.ICON_NAME, "notification");
        byId.put(NotificationCenter.ICON_CLASS_NAME, "com.meldelix.slots.mobile");
        NotificationCenter.queueNotification(app, byId);
        Map<String, Object> byName = notif(2, 10, "b");
        byName.put(NotificationCenter.ICON_NAME, "notification");
        byName.put(NotificationCenter.ICON_CLASS_NAME, "com.meldelix.slots.mobile");
        NotificationCenter.queueNotification(app, byName);
        Map<String, Object> missing = notif(3, 10, "c");
        missing.put(NotificationCenter.ICON_NAME, "no_such_icon");
        missing.put(NotificationCenter.ICON_CLASS_NAME, "com.meldelix.slots.mobile");
        NotificationCenter.queueNotification(app, missing);

        List<Map<String, Object>> rows = NotificationCenter.getQueuedNotifications(app);
        assertEquals(42, rows.get(0).get(NotificationCenter.ICON_ID));
        assertEquals(R.drawable.notification, rows.get(1).get(NotificationCenter.ICON_ID));
        assertEquals(0, rows.get(2).get(NotificationCenter.ICON_ID));
    }

    @Test
    public void bootRearmsTheEarliestRowAndCancelAllClearsAlarmAndRows() {
        // Rows are written straight to the database, bypassing queueNotification, so no alarm
        // exists until boot. Database times are milliseconds, unlike queue entries in seconds, so
        // the earliest row, 3000, arms at 3000 ms and nothing is posted.
        NotificationDatabase db = new NotificationDatabase(app).open();
        db.insertNotification(4, "t", "c", "k", 4000L, 0, null, null);
        db.insertNotification(2, "t", "c", "k", 3000L, 0, null, null);
        db.close();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedService();
        assertEquals(3000L, onlyAlarm().getTriggerAtMs());
        assertTrue(posted().getAllNotifications().isEmpty());

        // cancelAllScheduled removes both the armed alarm and every stored row.
        NotificationCenter.cancelAllScheduled(app);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(NotificationCenter.getQueuedNotifications(app).isEmpty());
    }

    @Test
    public void stackingClearsEarlierOnesAndClearAndTheActivityRemovePosted() {
        // The activity is needed for the last pause and resume checks, which show it clearing
        // posted notifications.
        ActivityController<SlotsActivity> activity = Robolectric.buildActivity(SlotsActivity.class).setup();
        String appIdTitle = app.getString(R.string.AppId);
        // With stacking off, every fired notification stays posted, and a title equal to the AppId
        // string is shown as app_name instead.
        GameActivity.updateStackNotifs(false);
        NotificationCenter.queueNotification(app, notif(1, 10, appIdTitle));
        NotificationCenter.queueNotification(app, notif(2, 20, "Two"));
        fireAlarm();
        fireAlarm();
        assertEquals(2, posted().getAllNotifications().size());
        assertEquals(app.getString(R.string.app_name),
                posted().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Clears one posted notification by id and leaves id 2 in place.
        SystemNotificationChannel.clear(app, 1);
        assertEquals(1, posted().getAllNotifications().size());
        assertEquals("Two", posted().getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        // With stacking on, posting a notification first clears those already shown, so only Three
        // remains.
        GameActivity.updateStackNotifs(true);
        NotificationCenter.queueNotification(app, notif(3, 30, "Three"));
        fireAlarm();
        assertEquals(1, posted().getAllNotifications().size());
        assertEquals("Three", posted().getNotification(3).extras.getString(Notification.EXTRA_TITLE));

        NotificationCenter.queueNotification(app, notif(4, 40, "Four"));
        fireAlarm();
        // Pausing clears what is posted, and a notification posted while paused is cleared again
        // on resume.
        activity.pause();
        assertTrue(posted().getAllNotifications().isEmpty());
        NotificationCenter.queueNotification(app, notif(5, 50, "Five"));
        fireAlarm();
        activity.resume();
        assertTrue(posted().getAllNotifications().isEmpty());
    }
}

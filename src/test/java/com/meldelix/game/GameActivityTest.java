/*
 * Robolectric tests of GameActivity's own behaviour, launched through SlotsActivity with a chosen
 * intent. ShadowGameActivity.calls records the calls the activity makes into the game as strings,
 * and ShadowUtils.permissionResults records permission outcomes the same way. Both are static
 * lists, so clearRecords empties them before each test. Assertions read those records, the parsed
 * AppConfig, or Robolectric's shadow state for the activity and its window.
 */
package com.meldelix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.meldelix.sdk.notifications.NotificationCenter;
import com.meldelix.slots.mobile.SlotsActivity;
import com.meldelix.test.ShadowGameActivity;
import com.meldelix.test.ShadowUtils;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the activity does itself: launch, settings, stacking, notification and incentive launches,
 * runtime permissions and fullscreen.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Before
    public void clearRecords() {
        ShadowGameActivity.calls.clear();
        ShadowUtils.permissionResults.clear();
    }

    private static ActivityController<SlotsActivity> launch(Intent intent) {
        return Robolectric.buildActivity(SlotsActivity.class, intent).setup();
    }

    @Test
    public void launchSetsUpTheActivityAndItsSettings() {
        SlotsActivity activity = launch(null).get();

        assertSame(activity, GameActivity.getInstance());
        // A launch with no notification or incentive in its intent sends nothing to the game.
        assertTrue(ShadowGameActivity.calls.isEmpty());
        AppConfig config = ConfigManager.appConfig;
        assertEquals("woz", config.SkuId);
        assertEquals("5001", config.getProperty("MeldelixAppId"));
        assertEquals("https://api.studio.example/zid", config.getProperty("ZidServerURL"));
        assertArrayEquals(new String[] {"https://api.studio.example/zruntime/1", "https://api.studio.example/zruntime/2"},
                config.getPropertyArray("ZRuntimeUrls"));
        assertEquals("1.0", config.BundleVersion);
        // Unknown keys return null from both the single-value and the array lookup.
        assertNull(config.getProperty("NoSuchSetting"));
        assertNull(config.getPropertyArray("NoSuchSetting"));
    }

    @Test
    public void notificationStackingDefaultsOnAndCanBeTurnedOff() {
        launch(null);
        assertTrue(GameActivity.isStackNotifsEnabled());
        GameActivity.updateStackNotifs(false);
        assertEquals(false, GameActivity.isStackNotifsEnabled());
    }

    @Test
    public void notificationLaunchReachesTheGameOnce() {
        ActivityController<SlotsActivity> controller = launch(new Intent().putExtra(NotificationCenter.NOTIF_ID, 7));
        // Pausing and resuming does not report the notification again. The id extra is recorded as
        // opened:true:7 and the send key as opened:false:daily_bonus.
        controller.pause().resume();
        launch(new Intent().putExtra(NotificationCenter.SEND_KEY, "daily_bonus"));

        assertEquals(Arrays.asList("opened:true:7", "opened:false:daily_bonus"), ShadowGameActivity.calls);
    }

    @Test
    public void referrerIncentiveIsClaimedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // The referrer value is URL-encoded: %26 decodes to & and %3D to =, so after decoding it
        // holds incentive=gems next to utm_source.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=mail%26incentive%3Dgems"));
        // Idling the main looper delivers the broadcast before the activity is launched.
        shadowOf(Looper.getMainLooper()).idle();

        // The pause and resume show that the incentive is claimed only once.
        launch(null).pause().resume();

        assertEquals(Arrays.asList("incentive:gems"), ShadowGameActivity.calls);
    }

    @Test
    public void launchUriIncentiveReachesTheGameUnlessUndefined() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("slots://open?incentive=gems")));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("slots://open?incentive=undefined")));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("slots://open")));

        // Only a real incentive value reaches the game. The literal undefined and a missing
        // parameter are both dropped.
        assertEquals(Arrays.asList("incentive:gems"), ShadowGameActivity.calls);
    }

    @Test
    public void permissionsAreReportedOrRequested() {
        SlotsActivity activity = launch(null).get();
        // A permission's request code is its enum ordinal.
        int storage = GameActivity.SystemPermissions.STORAGE.ordinal();
        int contacts = GameActivity.SystemPermissions.CONTACTS.ordinal();

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(activity.isSystemPermissionGranted(GameActivity.SystemPermissions.STORAGE));
        GameActivity.showRequestPermission(storage);
        // A permission already granted is reported as granted at once, without asking the system.
        assertEquals(Arrays.asList(storage + ":true"), ShadowUtils.permissionResults);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        GameActivity.showRequestPermission(contacts);
        // A denied permission is requested from the system with its ordinal as the request code.
        assertEquals(contacts, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        GameActivity.showRequestPermission(GameActivity.SystemPermissions.SENSORS.ordinal());
        // SENSORS maps to BODY_SENSORS.
        assertArrayEquals(new String[] {Manifest.permission.BODY_SENSORS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(contacts, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[0]);
        activity.onRequestPermissionsResult(storage, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        // An empty grant array is reported as false. A grant of 0, which is
        // PackageManager.PERMISSION_GRANTED, is reported as true. Results are appended in the
        // order they arrive.
        assertEquals(Arrays.asList(storage + ":true", contacts + ":false", storage + ":true"), ShadowUtils.permissionResults);
    }

    @Test
    public void fullscreenIsRestoredFiveSecondsAfterAChangeOrAVolumeKey() {
        View decorView = launch(null).get().getWindow().getDecorView();
        // A system UI visibility change to 0 clears fullscreen and schedules its restore.
        decorView.dispatchSystemUiVisibilityChanged(0);
        assertRestoredAfterFiveSeconds(decorView);

        SlotsActivity activity = launch(null).get();
        // A volume key press schedules the same restore on a second activity.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertRestoredAfterFiveSeconds(activity.getWindow().getDecorView());
    }

    private static void assertRestoredAfterFiveSeconds(View decorView) {
        // At 4999 ms the fullscreen flag is still clear. The next queued task restores immersive
        // sticky mode, so the restore lands at five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(0, decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        shadowOf(Looper.getMainLooper()).runToNextTask();
        assertTrue((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }
}

/*
 * Drives SlotsActivity and InstallTrackerManager's static calls under Robolectric against the
 * local GameServers, then checks what reached each side: request bodies recorded per server path,
 * log lines captured by ShadowLog, and the events MobileAppTracker and AppEventsLogger report as
 * measured or logged. Every test launches a SlotsActivity before calling the manager. Asynchronous
 * results are awaited by polling a condition while draining the main looper. A fixed wait is used
 * only where a test has to show that something did not happen.
 */
package com.meldelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.AppEventsLogger;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;
import com.meldelix.slots.mobile.SlotsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import servers.GameServers;

/**
 * Purchase results, install and attribution tracking and the installed-apps report, each from a
 * launched activity.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackerManagerTest {

    /**
     * Started once for the whole class, so bodies from earlier tests stay in GameServers.received;
     * assertions therefore look for one specific body or a distinct order id rather than counting
     * bodies.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        GameServers.start();
    }

    /**
     * setup runs create, start and resume, so the activity's own initialization has finished
     * before a test calls the manager.
     */
    private static SlotsActivity launch() {
        return Robolectric.buildActivity(SlotsActivity.class).setup().get();
    }

    /**
     * Builds the extras of a purchase result: a JSON record holding only the order id, and a
     * signature built from the same id. For example, order1 gives {"orderId":"order1"} and
     * sig-order1. Once form-encoded for /economy, the braces, quotes and colon appear as %7B, %22
     * and %3A.
     */
    private static Intent purchase(String orderId) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"" + orderId + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig-" + orderId);
    }

    /**
     * Polls up to 100 times, sleeping 100 ms and then running what was posted to the main looper,
     * so background work gets about ten seconds and its main-thread callbacks are delivered; the
     * final assertion fails the test if the condition never held.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * A substring match, so a body that carries extra fields still counts.
     */
    private static Callable<Boolean> serverGot(final String path, final String body) {
        return () -> GameServers.received(path).contains(body);
    }

    /**
     * The tag must be equal and the message must contain text and every extra string; with no
     * extras, allMatch on an empty stream is true. The scan runs over a copy of the captured logs,
     * so entries added by other threads during the scan don't disturb it.
     */
    private static Callable<Boolean> logged(final String tag, final String text, final String... more) {
        return () -> {
            for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogs())) {
                if (item.tag.equals(tag) && item.msg.contains(text) && List.of(more).stream().allMatch(item.msg::contains)) {
                    return true;
                }
            }
            return false;
        };
    }

    /**
     * Keeps only measured events that carry a receipt and renders each one as receipt, signature,
     * revenue and currency separated by spaces; revenue is cast to float so a value passed in as
     * 1.99f prints as 1.99, as the expected strings assume.
     */
    private static List<String> matReceipts() {
        List<String> receipts = new ArrayList<>();
        for (MATEvent event : MobileAppTracker.getInstance().getMeasuredEvents()) {
            if (event.receipt != null) {
                receipts.add(event.receipt + " " + event.receiptSignature + " " + (float) event.revenue + " " + event.currencyCode);
            }
        }
        return receipts;
    }

    @Test
    public void purchaseResultIsCheckedByTheEconomyAndItsReceiptTracked() throws Exception {
        SlotsActivity activity = launch();
        // The payment is recorded before the purchase result arrives; the expected receipt
        // combines this call's 1.99 USD with the intent's purchase data and signature, so the
        // pending payment is paired with the next OK result.
        InstallTrackerManager.paymentReceived("order1", "r", "s", 1.99f, "USD");

        // Request code 1001 with RESULT_OK is what these tests treat as a purchase result; its two
        // extras are posted to /economy as form fields.
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("order1"));

        await(serverGot("/economy", "INAPP_PURCHASE_DATA=%7B%22orderId%22%3A%22order1%22%7D&INAPP_DATA_SIGNATURE=sig-order1"));
        // Only requires that the economy server's reply was received and logged under
        // EconomyManager, not that the purchase was accepted.
        await(logged("EconomyManager", "{\"status\":\"unpaid\"}"));
        assertEquals(List.of("{\"orderId\":\"order1\"} sig-order1 1.99 USD"), matReceipts());
    }

    @Test
    public void onlyOkPurchaseResultsAreSentAndTheReceiptOnlyOnce() throws Exception {
        SlotsActivity activity = launch();
        InstallTrackerManager.paymentReceived("order2", "r", "s", 2.49f, "EUR");

        // Neither a cancelled result nor an OK result with another request code yields a MAT
        // receipt, as the empty list right after shows; the body checks at the end confirm neither
        // reached the economy.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, purchase("cancelled"));
        activity.onActivityResult(1002, Activity.RESULT_OK, purchase("othercode"));
        assertEquals(List.of(), matReceipts());
        // Two OK results follow a single payment: order2 takes the pending receipt, while order3
        // is still posted to the economy but gets no receipt, since exactly one entry is found.
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("order2"));
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("order3"));

        assertEquals(List.of("{\"orderId\":\"order2\"} sig-order2 2.49 EUR"), matReceipts());
        await(serverGot("/economy", "INAPP_PURCHASE_DATA=%7B%22orderId%22%3A%22order3%22%7D&INAPP_DATA_SIGNATURE=sig-order3"));
        String received = GameServers.received("/economy").toString();
        assertFalse(received.contains("cancelled"));
        assertFalse(received.contains("othercode"));
    }

    @Test
    public void purchaseCodeResultWithoutDataPostsNothing() throws Exception {
        SlotsActivity activity = launch();

        // An OK purchase result with a null intent must post nothing. The later order4 result
        // shows the handler still works afterwards, and every recorded body containing orderId
        // shows no empty post was made.
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("order4"));

        await(serverGot("/economy", "INAPP_PURCHASE_DATA=%7B%22orderId%22%3A%22order4%22%7D&INAPP_DATA_SIGNATURE=sig-order4"));
        assertTrue(GameServers.received("/economy").stream().allMatch(body -> body.contains("orderId")));
    }

    @Test
    public void trackingCallsReachInstallTrackerAdjustMatAndFacebook() throws Exception {
        // A device grants INTERNET at install; Robolectric needs it granted for Adjust to start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        launch();
        // The Facebook event log is not cleared between tests, so only entries after this count
        // are compared at the end.
        int fbBefore = AppEventsLogger.getLoggedEvents().size();

        // These calls fan out to several trackers, checked per destination below: form bodies on
        // /installtracker, buffered Adjust events, MAT event names and Facebook events.
        InstallTrackerManager.appLaunch(true);
        InstallTrackerManager.appOpen();
        InstallTrackerManager.appClose();
        InstallTrackerManager.paymentReceived("order9", "r", "s", 0.99f, "USD");
        InstallTrackerManager.mapNetwork("1", "fb42");
        InstallTrackerManager.ftueComplete("1", "fb42");
        InstallTrackerManager.registrationComplete("Facebook");
        InstallTrackerManager.fireAdjustNewDeviceIdEvent("dev1", "phone", "android", "15", "1.0");

        for (String event : new String[] {"appLaunch", "appOpen", "appClose"}) {
            // Bodies must match in full, with appId 5001 and a 36-character client id made of hex
            // digits and dashes, the length of a hyphenated UUID string.
            await(() -> GameServers.received("/installtracker").stream()
                    .anyMatch(body -> body.matches("event=" + event + "&appId=5001&clientId=[-0-9a-f]{36}")));
        }
        // paymentReceived appends the amount, printed as 0.99; networkMap and ftueComplete below
        // append the snid and snuid that were passed in.
        await(() -> GameServers.received("/installtracker").stream()
                .anyMatch(body -> body.matches("event=paymentReceived&appId=5001&clientId=[-0-9a-f]{36}&amount=0.99")));
        for (String event : new String[] {"networkMap", "ftueComplete"}) {
            await(() -> GameServers.received("/installtracker").stream()
                    .anyMatch(body -> body.matches("event=" + event + "&appId=5001&clientId=[-0-9a-f]{36}&snid=1&snuid=fb42")));
        }
        // Adjust logs each buffered event with its token in single quotes; only the presence of
        // each token is checked, not their order.
        for (String token : new String[] {"open01", "iap001", "ftue01", "reg001", "devid1"}) {
            await(logged("Adjust", "Buffered event", "'" + token + "'"));
        }
        List<String> mat = new ArrayList<>();
        for (MATEvent event : MobileAppTracker.getInstance().getMeasuredEvents()) {
            mat.add(event.name);
        }
        // Unlike the Facebook list, the MAT names are compared whole and in order, so the calls in
        // this test must together measure exactly these five events.
        assertEquals(List.of("session", "close", "purchase", "tutorial_complete", "registration"), mat);
        List<String> fb = AppEventsLogger.getLoggedEvents();
        assertEquals(List.of("activateApp", "purchase 0.99 USD", "fb_mobile_tutorial_completion",
                "fb_mobile_complete_registration Bundle[{fb_registration_method=Facebook}]"), fb.subList(fbBefore, fb.size()));
    }

    @Test
    public void installedAppsAreReportedAsHashedCountersAndBadJsonIsRefused() throws Exception {
        // Only Poker's package is installed on the shadow package manager, so Bingo's entry in the
        // map is absent from the device.
        SlotsActivity activity = launch();
        PackageInfo poker = new PackageInfo();
        poker.packageName = "com.example.poker";
        shadowOf(activity.getPackageManager()).installPackage(poker);

        // checkApplications takes a JSON map of app names to package names and returns true while
        // the check continues in the background, as the awaited log and the cancellation test
        // show.
        assertTrue(InstallTrackerManager.checkApplications("{\"Poker\":\"com.example.poker\",\"Bingo\":\"com.example.bingo\"}"));

        // MD5 of the salt followed by the app name, for Poker and Bingo.
        await(() -> logged("Utils", "d7a453413b172c3612ad980460bebb74").call()
                || logged("Track", "d7a453413b172c3612ad980460bebb74").call());
        // Either tag is accepted for the report. The awaited hash is the installed app's, and it
        // comes with a games_opened counter; the hash for the app that is not installed must never
        // be logged.
        assertTrue(logged("Utils", "games_opened").call() || logged("Track", "games_opened").call());
        assertFalse(logged("Utils", "72ae0fb7022a614c96a493151c016ceb").call() || logged("Track", "72ae0fb7022a614c96a493151c016ceb").call());
        // Unparseable JSON is refused at once with false.
        assertFalse(InstallTrackerManager.checkApplications("{not json"));
    }

    @Test
    public void initializeFollowsTheStoreAndTheEnvironmentAndLogsAFailedAdvertisingIdLookup() throws Exception {
        // Launching has already run initialize with the default config: the advertising-id lookup
        // fails and is logged as an exception, Adjust runs in sandbox mode, and MAT logs no
        // package name.
        SlotsActivity activity = launch();
        await(logged("InstallTrackerManager", "Exception"));
        assertTrue(logged("Adjust", "SANDBOX: Adjust is running in Sandbox mode").call());
        assertFalse(logged("MobileAppTracker", "package name").call());

        // Changing the static config and calling initialize again switches MAT to a package name
        // with the store name appended and switches Adjust to production.
        ConfigManager.appConfig.AppStore = "amazon";
        ConfigManager.appConfig.Production = true;
        InstallTrackerManager.initialize(activity, activity);

        assertTrue(logged("MobileAppTracker", "package name com.meldelix.slots.mobile.amazon").call());
        assertTrue(logged("Adjust", "PRODUCTION: Adjust is running in Production mode").call());
    }

    @Test
    public void anInstalledAppsCheckStillRunningIsCancelledWhenTheActivityIsDestroyed() throws Exception {
        // The controller is kept so the same activity can be paused, stopped and destroyed while
        // the check is still running.
        ActivityController<SlotsActivity> controller = Robolectric.buildActivity(SlotsActivity.class).setup();
        PackageInfo poker = new PackageInfo();
        poker.packageName = "com.example.poker";
        shadowOf(controller.get().getPackageManager()).installPackage(poker);

        assertTrue(InstallTrackerManager.checkApplications("{\"Poker\":\"com.example.poker\"}"));
        // After destroy, a second of wall time and a looper drain give leftover work the chance to
        // run, because an absence can't be awaited; no games_opened report may appear, so the
        // check was cancelled rather than finished.
        controller.pause().stop().destroy();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(logged("Utils", "games_opened").call() || logged("Track", "games_opened").call());
    }
}

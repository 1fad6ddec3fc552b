/*
 * Robolectric tests that launch the slots activity, sign in anonymously against game servers
 * started once per class, and check what Track sends and how it answers. Before each test the
 * anonymous and Facebook sessions are removed, a new device signs in, and Track's static instance
 * and preferences fields are nulled by reflection, so no state crosses tests. Listener answers
 * become strings in a blocking queue. What the servers received is checked with NetWait's await
 * and count helpers.
 */
package com.meldelix.api;

import static com.meldelix.test.NetWait.await;
import static com.meldelix.test.NetWait.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.lh.Utils;
import com.meldelix.slots.mobile.SlotsActivity;
import com.meldelix.test.NetWait;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.GameServers;

/**
 * Track's actions on the tracking server, signed in anonymously.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    private Application app;
    private UserSessionManager sessions;
    private String zid;

    /** Track answers as "ok:action:data" or "error:action:code:message". */
    private static class Answers implements Track.TrackListener {
        /**
         * The queue is unbounded, so callbacks from any thread never block. next() waits at most
         * 20 seconds and returns null on timeout, which then fails the assertion that compares it.
         */
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(String trackAction, String response) {
            answers.add("ok:" + trackAction + ":" + response);
        }

        @Override
        public void onError(String trackAction, int error, String errorMessage) {
            answers.add("error:" + trackAction + ":" + error + ":" + errorMessage);
        }

        String next() throws InterruptedException {
            return answers.poll(20, TimeUnit.SECONDS);
        }
    }

    /**
     * This listener is set on every Track the tests obtain through track(); only calls made
     * without their own listener answer it.
     */
    private final Answers shared = new Answers();

    @BeforeClass
    public static void startServers() throws Exception {
        GameServers.start();
    }

    @Before
    public void signIn() throws Exception {
        Robolectric.buildActivity(SlotsActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        sessions = UserSessionManager.getInstance(app);
        sessions.removeSession(SNID.Anonymous);
        sessions.removeSession(SNID.Facebook);
        NetWait.newDevice(app);
        // The sign-in answer begins with "ok:", and substring(3) drops those three characters to
        // leave the zid, which later assertions look for in request bodies.
        zid = NetWait.signIn(app, "https://api.studio.example/").substring(3);
        // a new Track (and logInstall flag) for each test: the first getSharedInstance builds it
        for (String name : new String[] {"mTrack", "mPreferences"}) {
            Field field = Track.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so the target object passed to set is null.
            field.set(null, null);
        }
    }

    private Track track() {
        // The client id and network passed here only take effect when this call builds a new
        // Track. The shared listener is set again on every call.
        Track track = Track.getSharedInstance(app, ClientIdUtil.getClientId(app), SNID.Anonymous);
        track.setTrackListener(shared);
        return track;
    }

    @Test
    public void queuedActionAnswersTheSharedListenerAndCallTheOnePassed() throws Exception {
        track().logCount("spins", null);
        // A null per-call listener routes the answer to the shared one. The server's empty JSON
        // object comes back as the response text {}.
        assertEquals("ok:track.logCount:{}", shared.next());
        await(1, "track.logCount", "\"zid\":\"" + zid + "\"", "\"counter\":\"spins\"",
                "\"clientId\":\"" + ClientIdUtil.getClientId(app) + "\"");

        Answers perCall = new Answers();
        track().buildSendKey("email", null, perCall);
        assertEquals("ok:track.buildSendkey:{}", perCall.next());
        // drain lets outstanding requests finish, so the empty shared queue proves the per-call
        // answer did not also reach the shared listener.
        NetWait.drain();
        assertTrue(shared.answers.isEmpty());
    }

    @Test
    public void nonSuccessReplyIsAnErrorWithCodeZero() throws Exception {
        ((AnonUserSession) sessions.getSession(SNID.Anonymous)).update("forged", "0");
        track().logVisit(null);
        assertEquals("error:track.logVisit:0:{\"success\":false,\"error\":\"unknown token\"}", shared.next());
    }

    @Test
    public void logInstallIsSentUntilItSucceedsOnce() throws Exception {
        AnonUserSession session = (AnonUserSession) sessions.getSession(SNID.Anonymous);
        String token = session.getToken();
        session.update("forged", "0");
        track().logInstall("organic", null);
        // A failed install log leaves logInstall free to be sent again.
        assertTrue(shared.next().startsWith("error:track.logInstall:0:"));

        session.update(token, "0");
        track().logInstall("organic", null);
        assertEquals("ok:track.logInstall:{}", shared.next());
        track().logInstall("organic", null);
        NetWait.drain();
        // Of three calls, the failed one and the successful one reach the server. The third is
        // never sent and never answered, so the count is exactly 2.
        assertEquals(2, count("track.logInstall", zid));
        assertTrue(shared.answers.isEmpty());
    }

    @Test
    public void switchSessionTakesTheZidOfTheOtherNetwork() throws Exception {
        Track track = track();
        // Without a Facebook session the switch returns false and the Track stays on Anonymous.
        assertFalse(track.switchSession(app, SNID.Facebook));
        assertEquals(SNID.Anonymous, track.getSocialNetworkId());

        sessions.addSession(SNID.Facebook, new UserSession("fb-zid", "fb-user", "5001", "fb-token", "0"));
        assertTrue(track.switchSession(app, SNID.Facebook));
        track.logLevel("7", null);
        // Once switched, requests carry the Facebook session's zid and the snid Facebook.
        await(1, "track.logLevel", "\"zid\":\"fb-zid\"", "\"snid\":\"Facebook\"");
    }

    @Test
    public void builtBeforeSignInItSwitchesToTheSessionAndSendsTheClientIdGiven() throws Exception {
        sessions.removeSession(SNID.Anonymous);
        Track track = Track.getSharedInstance(app, "client-7", SNID.Anonymous);
        // The same device signs in again and gets the zid from setUp. switchSession then picks up
        // that session, while the client id given when Track was built stays in use.
        NetWait.signIn(app, "https://api.studio.example/");
        assertTrue(track.switchSession(app, SNID.Anonymous));
        track.logLevel("8", null);
        await(1, "track.logLevel", "\"zid\":\"" + zid + "\"", "\"clientId\":\"client-7\"");
    }

    @Test
    public void countersReachTrackOnlyOnceSignedIn() throws Exception {
        sessions.removeSession(SNID.Anonymous);
        Utils.counterStats("before", 1, "k", "p", "c", "f", "g", "s");
        // Stats reported while nobody is signed in do not create the shared Track.
        assertNull(Track.getSharedInstance());

        NetWait.signIn(app, "https://api.studio.example/");
        Utils.counterStats("after", 2, "k", "p", "c", "f", "g", "s");
        Utils.milestoneStats("level", "3");
        await(1, "track.logCount", "\"counter\":\"after\"", "\"kingdom\":\"k\"", zid);
        await(1, "track.logMilestone", "\"milestone\":\"level\"", zid);
        // The counter sent before sign-in is never replayed once Track exists.
        assertEquals(0, count("track.logCount", "\"counter\":\"before\""));
    }
}

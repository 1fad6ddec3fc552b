/*
 * Runs MiSocial's static API for the anonymous, Facebook and Google Play networks against a
 * launched SlotsActivity and the local GameServers. Answers arrive through SocialResponseListener
 * callbacks captured by Rec, which can poll for asynchronous results. Facebook and Google Play
 * sign-ins are driven by reading the activity the SDK started for a result and feeding a result
 * back. setUp clears the MiSocial and Cache singletons, the active Facebook session and every
 * stored user session, so each test must connect again before using a network.
 */
package com.meldelix.sdk.misocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.Session;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.slots.mobile.SlotsActivity;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import servers.GameServers;

@RunWith(RobolectricTestRunner.class)
public class MiSocialTest {

    /**
     * Keeps the last success or error. The fields are volatile so values written by a callback on
     * another thread are seen by the polling test thread.
     */
    static class Rec<T> implements SocialResponseListener<T> {
        volatile T result;
        volatile String error;
        volatile int code;

        public void onRequestComplete(T r) { result = r; }

        public void onError(int c, String e) { code = c; error = e; }

        /**
         * Polls up to 200 times, draining the main looper and then sleeping 50 ms, about ten
         * seconds in all, and stops as soon as a result or an error arrives. It returns itself
         * either way, so a timeout shows up as a null result in the caller's assertion;
         * synchronous answers don't need it.
         */
        Rec<T> await() throws InterruptedException {
            for (int i = 0; i < 200 && result == null && error == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return this;
        }
    }

    private ActivityController<SlotsActivity> controller;
    private Activity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        GameServers.start();
    }

    @Before
    public void setUp() throws Exception {
        // MiSocial keeps a private static instance; clearing it lets the initialize call below
        // start from nothing.
        java.lang.reflect.Field f = MiSocial.class.getDeclaredField("sMiSocialInstance");
        f.setAccessible(true);
        f.set(null, null);
        CacheTest.resetCache();
        Session.setActiveSession(null);
        // Removing every network's stored session keeps a login from an earlier test from counting
        // as connected.
        for (SNID snid : SNID.values()) {
            UserSessionManager.getInstance(null).removeSession(snid);
        }
        controller = Robolectric.buildActivity(SlotsActivity.class).setup();
        activity = controller.get();
        // Set before initialize, so every test sees the same device id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        MiSocial.initialize(activity, "5001");
    }

    @Test
    public void anonymousConnectsThroughServerAndDisconnects() throws Exception {
        Rec<String> token = new Rec<String>();
        // Anonymous connects through the server, so the token is awaited; if none arrives, the
        // error text becomes the assertion message. The token is then stored in the session map
        // under DAPI_SESSION_KEY_HASH.
        MiSocial.connectToSN(activity, SNID.Anonymous, "5001", token);
        assertNotNull(token.error, token.await().result);
        assertTrue(MiSocial.isConnectedToSN(SNID.Anonymous));
        assertEquals(token.result, MiSocial.getSessionMap(SNID.Anonymous).get(MiSocial.DAPI_SESSION_KEY_HASH));

        Rec<Integer> gone = new Rec<Integer>();
        // Disconnecting answers synchronously with 1 and removes the session map.
        MiSocial.disconnectFromSN(SNID.Anonymous, gone);
        assertEquals(Integer.valueOf(1), gone.result);
        assertFalse(MiSocial.isConnectedToSN(SNID.Anonymous));
        assertNull(MiSocial.getSessionMap(SNID.Anonymous));

        // Anonymous can't send requests; achievements are only logged
        Rec<HashMap<String, ArrayList<Friend>>> sent = new Rec<HashMap<String, ArrayList<Friend>>>();
        // On Anonymous, a friend request answers with an error and unlocking an achievement must
        // simply not throw.
        MiSocial.sendRequestToFriendsWithSnuids(activity, SNID.Anonymous, new JSONArray("[\"7\"]"), "m", "d", null, sent);
        assertNotNull(sent.error);
        MiSocial.unlockAchievementOnSn(SNID.Anonymous, "a1");
    }

    @Test
    public void facebookLoginRequestsAndPermissions() throws Exception {
        Rec<String> token = new Rec<String>();
        Bundle args = new Bundle();
        args.putStringArrayList(MiSocial.PERMISSIONS_KEY, new ArrayList<String>(Arrays.asList("public_profile")));
        // The permission list in the Bundle under PERMISSIONS_KEY is used at connect time; its
        // public_profile entry reappears first in the publish-permission result below.
        MiSocial.connectToSN(activity, SNID.Facebook, "fb1", args, token);
        // Facebook login starts an activity for result with the session's default authorize code;
        // feeding RESULT_OK back through the activity completes the login synchronously, so no
        // await is needed.
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, login.requestCode);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null); // GameActivity.onActivityResult
        assertNotNull(token.result);
        assertTrue(MiSocial.isConnectedToSN(SNID.Facebook));
        assertEquals(token.result, MiSocial.getSessionMap(SNID.Facebook).get(MiSocial.DAPI_SESSION_KEY_HASH));

        long before = System.currentTimeMillis();
        Rec<HashMap<String, ArrayList<Friend>>> sent = new Rec<HashMap<String, ArrayList<Friend>>>();
        // The request completes synchronously. The first value of the result map lists the
        // recipients in the order given, and each send records an invite time per friend, with -1
        // for a friend never invited.
        MiSocial.sendRequestToFriendsWithSnuids(activity, SNID.Facebook, new JSONArray("[\"11\",\"12\"]"), "Play", "Join", null, sent);
        ArrayList<Friend> to = sent.result.values().iterator().next();
        assertEquals(Arrays.asList("11", "12"), Arrays.asList(to.get(0).mSNUID, to.get(1).mSNUID));
        assertTrue(MiSocial.lastInviteDateForFriend(SNID.Facebook, "12") >= before);
        assertEquals(-1, MiSocial.lastInviteDateForFriend(SNID.Facebook, "13"));

        Rec<JSONArray> perms = new Rec<JSONArray>();
        // Requested publish permissions are appended to those already granted, giving
        // public_profile followed by publish_actions.
        MiSocial.requestNewPublishPermissions(activity, new JSONArray("[\"publish_actions\"]"), MiSocial.DefaultAudience.FRIENDS, perms);
        assertEquals("[\"public_profile\",\"publish_actions\"]", perms.result.toString());

        // Once disconnected, both a permission request and a friend request on Facebook answer
        // with an error.
        MiSocial.disconnectFromSN(SNID.Facebook, new Rec<Integer>());
        assertNull(MiSocial.getSessionMap(SNID.Facebook));
        Rec<JSONArray> closed = new Rec<JSONArray>();
        MiSocial.requestNewReadPermissions(activity, new JSONArray("[\"email\"]"), closed);
        assertNotNull(closed.error);
        Rec<HashMap<String, ArrayList<Friend>>> unsent = new Rec<HashMap<String, ArrayList<Friend>>>();
        MiSocial.sendRequestToFriendsWithSnuids(activity, SNID.Facebook, new JSONArray("[\"11\"]"), "m", "d", null, unsent);
        assertNotNull(unsent.error);
        assertEquals("v2.2", MiSocial.getFacebookGraphAPIVersion());
    }

    @Test
    public void googlePlayResolvesSignInAcrossRecreationAndShowsAchievements() throws Exception {
        Rec<String> token = new Rec<String>();
        MiSocial.connectToSN(activity, SNID.GooglePlay, "gp1", token);
        // Google Play first needs a resolution, started for result with
        // REQUEST_CODE_RESOLVE_CONNECTION_ERROR.
        assertEquals(MiSocial.REQUEST_CODE_RESOLVE_CONNECTION_ERROR, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // recreated while resolving: connecting again starts no second resolution
        activity = controller.recreate().get();
        // The pending resolution outlives the recreated activity, so connecting again with the
        // same listener starts nothing and answers nothing yet.
        MiSocial.connectToSN(activity, SNID.GooglePlay, "gp1", token);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(token.result);

        // An account of type com.google is added before the resolution's OK result is fed in
        // through handleActivityResult; the original listener then receives a token.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        MiSocial.handleActivityResult(MiSocial.REQUEST_CODE_RESOLVE_CONNECTION_ERROR, Activity.RESULT_OK, null);
        assertNotNull(token.result);
        assertTrue(MiSocial.isConnectedToSN(SNID.GooglePlay));

        MiSocial.unlockAchievementOnSn(SNID.GooglePlay, "first_win");
        // Achievements open in an activity started with REQUEST_CODE_SHOW_ACHIEVEMENTS, and its
        // extras mention the first_win just unlocked.
        MiSocial.showAchievementsForSn(SNID.GooglePlay);
        IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MiSocial.REQUEST_CODE_SHOW_ACHIEVEMENTS, shown.requestCode);
        assertTrue(shown.intent.getExtras().toString().contains("first_win"));
    }

    @Test
    public void cancelledSignInsAnswerErrors() throws Exception {
        Rec<String> fb = new Rec<String>();
        Rec<String> gp = new Rec<String>();
        MiSocial.connectToSN(activity, SNID.Facebook, "fb1", fb);
        MiSocial.connectToSN(activity, SNID.GooglePlay, "gp1", gp);
        // Each started sign-in intent is taken once, in start order, and answered with
        // RESULT_CANCELED; each listener must get an error and neither network may end up
        // connected.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNotNull(fb.error);
        assertNotNull(gp.error);
        assertNull(MiSocial.getSessionMap(SNID.Facebook));
        assertFalse(MiSocial.isConnectedToSN(SNID.GooglePlay));
    }

    @Test
    public void zidComesFromServerMapping() throws Exception {
        Rec<String> zid = new Rec<String>();
        // The zid comes from the server's mapping, so it is awaited, and asking again for the same
        // snuid must give the same zid. An empty snuid answers with error code 420.
        MiSocial.getZidOnSN(SNID.Facebook, "snuid-1", zid);
        assertNotNull(zid.error, zid.await().result);
        Rec<String> again = new Rec<String>();
        MiSocial.getZidOnSN(SNID.Facebook, "snuid-1", again);
        assertEquals(zid.result, again.await().result);
        Rec<String> none = new Rec<String>();
        MiSocial.getZidOnSN(SNID.Facebook, "", none);
        assertEquals(420, none.await().code);
    }

    @Test
    public void argumentChecksAndMissingDelegates() throws Exception {
        final Rec<String> s = new Rec<String>();
        final JSONArray ids = new JSONArray("[\"1\"]");
        // Each bad argument throws InvalidParameterException at the call itself: an empty app id,
        // a null activity or listener, an empty network app id, an empty snuid list with a null
        // listener, an empty message, or null permissions.
        assertThrows(InvalidParameterException.class, () -> MiSocial.initialize(activity, ""));
        assertThrows(InvalidParameterException.class, () -> MiSocial.connectToSN(null, SNID.Facebook, "a", s));
        assertThrows(InvalidParameterException.class, () -> MiSocial.connectToSN(activity, SNID.Facebook, "a", null));
        assertThrows(InvalidParameterException.class, () -> MiSocial.connectToSN(activity, SNID.Facebook, "", s));
        assertThrows(InvalidParameterException.class, () -> MiSocial.disconnectFromSN(SNID.Facebook, null));
        assertThrows(InvalidParameterException.class, () -> MiSocial.sendRequestToFriendsWithSnuids(activity, SNID.Facebook, new JSONArray(), "m", "d", null, null));
        assertThrows(InvalidParameterException.class, () -> MiSocial.sendRequestToFriendsWithSnuids(activity, SNID.Facebook, ids, "", "d", null, new Rec<HashMap<String, ArrayList<Friend>>>()));
        assertThrows(InvalidParameterException.class, () -> MiSocial.requestNewReadPermissions(activity, null, new Rec<JSONArray>()));
        assertThrows(InvalidParameterException.class, () -> MiSocial.getZidOnSN(SNID.Facebook, "1", null));
        // only connectToSN makes a network's delegate
        assertThrows(IllegalStateException.class, () -> MiSocial.isConnectedToSN(SNID.GooglePlay));
        assertThrows(IllegalStateException.class, () -> MiSocial.showAchievementsForSn(SNID.GooglePlay));
    }
}

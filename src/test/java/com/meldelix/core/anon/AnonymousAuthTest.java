/*
 * Robolectric tests of AnonymousAuth's sign-in paths against game servers started once per class.
 * Each test launches the slots activity, takes a new device id, mounts external storage and
 * removes the anonymous session, so every test starts unregistered. Each test reads back its calls
 * by counting matching server requests. askedZidServer counts getMapping lookups carrying this
 * device's ad id, which shows whether a zid came from the ZID server rather than from local
 * storage.
 */
package com.meldelix.core.anon;

import static com.meldelix.test.NetWait.count;
import static com.meldelix.test.NetWait.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.slots.mobile.SlotsActivity;
import com.meldelix.test.NetWait;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import servers.GameServers;

/**
 * Anonymous sign-in against the servers' stand-in: register, restore (preferences, external file,
 * ZID server), offline, getTokenInfo and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AnonymousAuthTest {

    /**
     * Base address of the sign-in API. Appending a path the server does not serve drives the 404
     * case.
     */
    private static final String DAPI = "https://api.studio.example/";

    private Application app;
    private String device;

    @BeforeClass
    public static void startServers() throws Exception {
        GameServers.start();
    }

    @Before
    public void launch() {
        Robolectric.buildActivity(SlotsActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        device = NetWait.newDevice(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserSessionManager.getInstance(app).removeSession(SNID.Anonymous);
    }

    private void forgetPreferences() {
        // commit writes synchronously, so the next sign-in cannot still see the cleared values.
        app.getSharedPreferences(AnonymousAuth.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    private int askedZidServer() throws Exception {
        return count("/zid", "action=getMapping", "ad_id=" + device);
    }

    @Test
    public void firstRunRegistersAndSecondRunOnlyIssuesAToken() throws Exception {
        NetWait.AuthAnswers first = new NetWait.AuthAnswers();
        AnonymousAuth auth = new AnonymousAuth(app, "5001", first);
        String zid = first.next().substring(3);
        UserSession session = UserSessionManager.getInstance(app).getSession(SNID.Anonymous);
        assertEquals(zid, session.mZid);
        assertEquals(auth.getToken(), session.getToken());
        assertEquals(1, count("auth.registerDevice", auth.getPassword()));
        // A first run registers the device once and asks the ZID server once.
        assertEquals(1, askedZidServer());

        auth.getTokenInfo(first);
        assertEquals("ok:" + zid, first.next());
        NetWait.await(1, "auth.getTokenInfo", auth.getToken());

        assertEquals("ok:" + zid, signIn(app, DAPI));
        assertEquals(1, count("auth.registerDevice", auth.getPassword()));
        // Signing in again reuses the stored credentials: there is no second registration or ZID
        // lookup, only a second token issue, one from the constructor and one from this sign-in.
        assertEquals(2, count("auth.issueToken", auth.getUserId()));
        assertEquals(1, askedZidServer());
    }

    @Test
    public void withoutPreferencesTheEncryptedFileThenTheZidServerRestore() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String zid = signIn(app, DAPI);
        forgetPreferences();
        assertEquals(zid, signIn(app, DAPI));
        // With the preferences cleared but storage writable, the zid is restored from the external
        // file, and the ZID server count stays at the one lookup from the first sign-in.
        assertEquals("restored from the file", 1, askedZidServer());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        forgetPreferences();
        assertEquals(zid, signIn(app, DAPI));
        assertEquals("restored from the ZID server", 2, askedZidServer());
        // With no file to read, the ZID server returns the zid, and the device is never registered
        // again under it.
        assertEquals(0, count("auth.registerDevice", "\"zid\":\"" + zid.substring(3) + "\""));

        NetWait.newDevice(app);
        forgetPreferences();
        String newer = signIn(app, DAPI);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new device stores a newer zid in preferences. Granting storage again makes the older
        // file readable, yet the zid from the preferences is kept.
        assertEquals("the preferences win over the older file", newer, signIn(app, DAPI));
    }

    @Test
    public void offlineRegistersAtOnce() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, sign-in registers without consulting the ZID server.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertTrue(signIn(app, DAPI).startsWith("ok:"));
        assertEquals(0, askedZidServer());
    }

    @Test
    public void serverErrorsAndZidMismatchReachTheListener() throws Exception {
        assertTrue(signIn(app, DAPI + "nowhere").startsWith("error:404:"));
        // A 404 reaches the listener with that code, and no session is stored.
        assertTrue(UserSessionManager.getInstance(app).getSession(SNID.Anonymous) == null);

        String zid = signIn(app, DAPI).substring(3);
        UserSessionManager.getInstance(app).removeSession(SNID.Anonymous);
        app.getSharedPreferences(AnonymousAuth.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("zid", "999").commit();
        // A stored zid that differs from the one the server issues fails with code 0, and the
        // message gives both values.
        assertEquals("error:0:issueToken zid mismatch error: expected 999, got " + zid, signIn(app, DAPI));
        assertTrue(UserSessionManager.getInstance(app).getSession(SNID.Anonymous) == null);

        app.getSharedPreferences(AnonymousAuth.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("zid", zid).putString("password", "wrong").commit();
        // The right zid with a wrong password fails the token request with the generic message.
        assertEquals("error:0:dapi response was null or not successful", signIn(app, DAPI));
    }
}

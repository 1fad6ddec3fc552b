/*
 * A Robolectric shadow that replaces GameActivity's two native static methods with recorders, each
 * appending one string per call to the shared calls list. For example,
 * nativeNotificationOpened(true, "x") adds "opened:true:x".
 */
package com.meldelix.test;

import com.meldelix.game.GameActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stands in for the game's native library behind GameActivity's native methods and records each
 * call.
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {

    /**
     * It is static and never cleared here, so entries build up across tests until a test clears
     * it.
     */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void nativeNotificationOpened(boolean isPush, String channelInfo) {
        calls.add("opened:" + isPush + ":" + channelInfo);
    }

    @Implementation
    protected static void nativeIncentivizedLink(String incentive) {
        calls.add("incentive:" + incentive);
    }
}

/*
 * A Robolectric shadow that replaces Utils' native permission callback, so tests can read the
 * results in call order; permission 2 granted is recorded as "2:true".
 */
package com.meldelix.test;

import com.meldelix.lh.Utils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the game's native library behind Utils: records each permission result handed to
 * the game as "ordinal:granted".
 */
@Implements(Utils.class)
public class ShadowUtils {

    /**
     * It is static and never cleared here, so results build up across tests until a test clears
     * the list.
     */
    public static final List<String> permissionResults = new ArrayList<>();

    @Implementation
    protected static void nativeRequestPermissionsResult(int permission, boolean granted) {
        permissionResults.add(permission + ":" + granted);
    }
}

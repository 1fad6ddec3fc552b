/*
 * Checks the Cache singleton's per-network neighbor lists and requested-friend times using the
 * Robolectric application context. Each test starts from a new singleton by clearing the private
 * static sCache through reflection, which also lets a test show that saved neighbors return only
 * after initNeighbors reads the file.
 */
package com.meldelix.sdk.misocial;

import static org.junit.Assert.*;

import android.content.Context;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Package-private and static so MiSocialTest can reset the same singleton; after this,
     * getSharedInstance hands out an instance without the earlier in-memory lists.
     */
    static void resetCache() throws Exception {
        java.lang.reflect.Field f = Cache.class.getDeclaredField("sCache");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetCache();
    }

    @Test
    public void neighborListsPersistInExternalCacheAndReadBackReversed() throws Exception {
        Cache cache = Cache.getSharedInstance(context);
        cache.setNeighbors(SNID.Facebook, new ArrayList<String>(Arrays.asList("z1", "z2")));
        // addNeighbors appends to Facebook's list; after the reload, the list reads z3, z2, z1,
        // the reverse of insertion order.
        cache.addNeighbors(SNID.Facebook, new ArrayList<String>(Arrays.asList("z3")));
        cache.addNeighbors(SNID.GooglePlay, new ArrayList<String>(Arrays.asList("g1")));
        cache.writeStore();
        assertTrue(new File(context.getExternalCacheDir(), "MiSocialCacheFolder/neighbors.txt").isFile());

        resetCache();
        Cache fresh = Cache.getSharedInstance(context);
        // A new instance holds no neighbors until initNeighbors loads the stored file.
        assertNull(fresh.getNeighborsOnNetwork(SNID.Facebook));
        fresh.initNeighbors();
        assertEquals(Arrays.asList("z3", "z2", "z1"), fresh.getNeighborsOnNetwork(SNID.Facebook));
        assertTrue(fresh.isNeighbor(SNID.GooglePlay, "g1"));
        // Membership is per network: g1, stored under GooglePlay, is not a neighbor on Anonymous.
        assertFalse(fresh.isNeighbor(SNID.Anonymous, "g1"));
    }

    @Test
    public void recentRequestedFriendsFiltersByTime() throws Exception {
        Cache cache = Cache.getSharedInstance(context);
        // Two clock readings around the store call bound its recorded time: a cutoff at before
        // includes f1 and a cutoff at after + 1 excludes it, while a network with nothing stored
        // gives null rather than an empty list.
        long before = System.currentTimeMillis();
        cache.storeRequestedFriends(SNID.Facebook, new ArrayList<Friend>(Arrays.asList(new Friend(null, "f1"))));
        long after = System.currentTimeMillis();

        assertEquals("f1", cache.recentRequestedFriendsForNetwork(SNID.Facebook, before).get(0).mSNUID);
        assertTrue(cache.recentRequestedFriendsForNetwork(SNID.Facebook, after + 1).isEmpty());
        assertNull(cache.recentRequestedFriendsForNetwork(SNID.GooglePlay, 0));
        long at = cache.lastRequestTimeForFriend(SNID.Facebook, "f1");
        assertTrue(at >= before && at <= after);
    }
}

/*
 * Plain JUnit tests of UserPrivacy that need no Android runtime. The boolean argument of
 * isFieldPrivate is true for a friend. In the worked cases, user hides a field from everyone,
 * friends hides it only from non-friends, and everyone or an unlisted field hides it from no one.
 * For unknown input, the label lookups return null in one direction and an empty string in the
 * other.
 */
package com.meldelix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Privacy settings: per-field levels, who each level hides a field from, and the labels.
 */
public class UserPrivacyTest {

    @Test
    public void levelsDecideWhoAFieldIsPrivateFrom() throws Exception {
        UserPrivacy privacy = new UserPrivacy(new JSONObject("{\"email\":\"user\",\"photo\":\"friends\",\"name\":\"everyone\"}"));

        assertTrue(privacy.isFieldPrivate("email", true));
        assertTrue(privacy.isFieldPrivate("photo", false));
        assertFalse(privacy.isFieldPrivate("photo", true));
        assertFalse(privacy.isFieldPrivate("name", false));
        assertFalse(privacy.isFieldPrivate("age", false));

        privacy.setPrivacy("name", UserPrivacy.USER);
        assertTrue(privacy.isFieldPrivate("name", true));
        assertEquals("user", new JSONObject(privacy.getValue()).getString("name"));
    }

    @Test
    public void labelsMapToLevelsAndBack() {
        // The constructor accepts a null JSON object without throwing. The instance is then
        // discarded.
        new UserPrivacy(null);

        assertEquals("user", UserPrivacy.getValue("Only Me"));
        assertEquals("friends", UserPrivacy.getValue("Friends"));
        assertNull(UserPrivacy.getValue("Nobody"));
        assertEquals("Everyone", UserPrivacy.getKey("everyone"));
        assertEquals("", UserPrivacy.getKey("nobody"));
    }
}

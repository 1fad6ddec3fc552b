/*
 * Keeps each field's privacy level from a JSON object and decides whether a field is hidden from a
 * given viewer. Levels are the strings "user", "friends" or "everyone"; a static table maps
 * display labels to them.
 */
package com.meldelix.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPrivacy {

    public static final String USER = "user";
    public static final String FRIENDS= "friends";
    public static final String EVERYONE = "everyone";
    private final HashMap<String, String> mPrivacySettings = new HashMap<>();
    /**
     * Static and shared by all instances. Every constructor refills it with the same three
     * entries, so the static getValue returns null and getKey returns "" until the first
     * UserPrivacy is built.
     */
    private static HashMap<String, String> sPrivacyValues = new HashMap<>();

    public UserPrivacy(final JSONObject privacySettings) {
        sPrivacyValues.put("Only Me", USER);
        sPrivacyValues.put("Friends", FRIENDS);
        sPrivacyValues.put("Everyone", EVERYONE);

        if (privacySettings != null) {
            Iterator<String> keys = privacySettings.keys();

            while( keys.hasNext() ) {
                String key = keys.next();
                String value = null;
                try {
                    // The cast needs a string value: a number or nested object throws
                    // ClassCastException, which is not caught. On JSONException, value stays null
                    // and the key is stored with null.
                    value = (String) privacySettings.get(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mPrivacySettings.put(key, value);
            }
        }
    }

    public String getValue() {
        return new JSONObject(mPrivacySettings).toString();
    }

    public String getPrivacy(String field) {
        return mPrivacySettings.get(field);
    }

    public void setPrivacy(String field, String value) {
        mPrivacySettings.put(field, value);
    }

    public Set<String> getPrivacyKeys() {
        return mPrivacySettings.keySet();
    }

    // Is the given field private relative to whether another user is a friend of the current user
    public boolean isFieldPrivate(String field, boolean isFriend) {
        boolean isPrivate = false;
        final String privacy = getPrivacy(field);

        if (privacy != null) {
            if (privacy.equals(USER) || (privacy.equals(FRIENDS) && !isFriend)) {
                isPrivate = true;
            }
        }
        return isPrivate;
    }

    public static String getValue(String key) {
        return sPrivacyValues.get(key);
    }

    /**
     * Reverse lookup by linear scan over the labels, returning "" when nothing matches. For
     * example, getKey("friends") returns "Friends".
     */
    public static String getKey(String value) {
        String key = "";
        for(String k : sPrivacyValues.keySet()) {
            if(sPrivacyValues.get(k).equals(value)) {
                key = k;
                break;
            }
        }
        return key;
    }
}

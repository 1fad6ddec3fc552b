// Stand-in for the Facebook SDK's SessionDefaultAudience, not the real SDK.
package com.facebook;

/**
 * Who sees what the app publishes.
 */
public enum SessionDefaultAudience {
    NONE,
    ONLY_ME,
    FRIENDS,
    EVERYONE
}

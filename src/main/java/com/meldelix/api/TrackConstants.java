/*
 * Groups the fixed value sets used as arguments of Track's log* methods into nested enums, one per
 * argument kind. The class cannot be instantiated from outside.
 */
package com.meldelix.api;

/**
 * Values of the enum arguments of Track's log* methods; each is sent by its name.
 */
public final class TrackConstants {

    /**
     * Private, so the class serves as a namespace for the enums.
     */
    private TrackConstants() {
    }

    public enum PerfMetric {
        LOAD_TIME
    }

    public enum FriendMetric {
        ALL_FRIENDS,
        APP_FRIENDS
    }

    public enum FriendAction {
        ADD,
        REMOVE
    }

    public enum PermissionAction {
        GRANT,
        DENY
    }

    public enum GoodsType {
        CONSUMABLE,
        DURABLE
    }

    public enum GoodsSubType {
        CURRENCY,
        ITEM
    }

    public enum PaymentProvider {
        GOOGLE_PLAY
    }
}

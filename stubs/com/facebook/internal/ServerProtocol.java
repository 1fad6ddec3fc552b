// Stand-in for the Facebook SDK's ServerProtocol, not the real SDK.
package com.facebook.internal;

/**
 * The Graph API version the SDK speaks.
 */
public final class ServerProtocol {

    public static final String GRAPH_API_VERSION = "v2.2";

    private ServerProtocol() {
    }
}

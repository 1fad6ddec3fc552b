/*
 * Static holder for curl-related settings: the three flags from setCplusplusUseCurl and the system
 * default proxy captured by sendAndroidProxySettingsToCurl. Each value is simply overwritten by
 * the latest call.
 */
package com.meldelix.lh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

/**
 * Keeps the network settings the game's native curl client reads: whether to use curl, and the
 * system proxy.
 */
public class NetworkManager
{
	private static Context s_context = null;
	private static boolean s_useCurl = false;
	private static boolean s_useCurlForAll = false;
	private static boolean s_multiThreaded = false;
	private static String s_proxyHost = null;
	/**
	 * A null host with port -1 means no proxy, both at start and after a lookup that finds none.
	 */
	private static int s_proxyPort = -1;

	public static void initialize(Context context)
	{
		s_context = context;
	}

	public static void setCplusplusUseCurl(boolean use, boolean useForAll, boolean multiThreaded)
	{
		s_useCurl = use;
		s_useCurlForAll = useForAll;
		s_multiThreaded = multiThreaded;
	}

	/**
	 * Uses the context passed in, not the stored one, so it works whether or not initialize has
	 * run.
	 */
	public static void sendAndroidProxySettingsToCurl(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ProxyInfo proxy = manager.getDefaultProxy();
		if (proxy != null)
		{
			s_proxyHost = proxy.getHost();
			s_proxyPort = proxy.getPort();
		}
		else
		{
			s_proxyHost = null;
			s_proxyPort = -1;
		}
	}
}

/*
 * Reports connectivity by asking the system ConnectivityManager for the active network. It shares
 * its name with the core networking class but sends nothing itself.
 */
package com.meldelix.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection.
 */
public class ConnectionManager
{
	private static Context s_context = null;

	public static void initialize(Context context)
	{
		s_context = context;
	}

	public static boolean isConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network at all counts as not connected.
		return info != null && info.isConnected();
	}
}

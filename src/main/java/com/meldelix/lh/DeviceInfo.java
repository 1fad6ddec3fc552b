/*
 * Stores the given context in a static field, replacing any earlier one on each initialize call.
 */
package com.meldelix.lh;

import android.content.Context;

/**
 * Keeps the context the game's native code reads device details through.
 */
public class DeviceInfo
{
	private static Context s_context = null;

	public static void initialize(Context context)
	{
		s_context = context;
	}
}

/*
 * Stores a context and an activity in static fields; each initialize call replaces both, so the
 * latest activity passed in is the one kept.
 */
package com.meldelix.lh;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the context and activity the game's native code shows its busy spinner on.
 */
public class Spinner
{
	private static Context s_context = null;
	private static Activity s_activity = null;

	public static void initialize(Context context, Activity activity)
	{
		s_context = context;
		s_activity = activity;
	}
}

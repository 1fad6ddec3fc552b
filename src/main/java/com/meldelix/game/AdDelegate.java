/*
 * A static holder for the context and activity passed to initialize; the lifecycle hooks only log.
 * getZid searches the registered sessions for a zid and returns an empty string before initialize
 * runs or when no session has a zid.
 */
package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;

/**
 * Lifecycle hooks for the ad SDKs (not part of this build) and the zid that ad and attribution
 * events are reported under.
 */
public class AdDelegate
{
	private static final String TAG = "AdDelegate";
	private static Context s_context = null;
	private static Activity s_activity = null;

	public static void initialize(Context context, Activity activity)
	{
		s_context = context;
		s_activity = activity;
	}

	public static void onResume()
	{
		Log.d(TAG, "onResume");
	}

	public static void onPause()
	{
		Log.d(TAG, "onPause");
	}

	/**
	 * The zid of the first signed-in session, or "" when there is none.
	 */
	public static String getZid()
	{
		if (s_context != null)
		{
			UserSessionManager manager = UserSessionManager.getInstance(s_context);
			// Checks networks in SNID declaration order, so with both a Facebook and an Anonymous
			// session the Facebook zid wins. Sessions with a null zid are skipped.
			for (SNID snid : SNID.values())
			{
				UserSession session = manager.getSession(snid);
				if (session != null && session.mZid != null)
				{
					return session.mZid;
				}
			}
		}
		return "";
	}
}

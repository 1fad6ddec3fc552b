/*
 * Installs Helpshift at startup using the API key, domain and app id from ConfigManager.appConfig,
 * so ConfigManager.initialize must run first. An InstallException is logged and not rethrown.
 */
package com.meldelix.game;

import android.app.Activity;
import android.util.Log;

import com.helpshift.Helpshift;
import com.helpshift.exceptions.InstallException;

/**
 * Installs the Helpshift customer support SDK with the manifest's keys.
 */
public class HelpshiftManager
{
	public static void initialize(Activity activity)
	{
		try
		{
			Helpshift.install(activity.getApplication(), ConfigManager.appConfig.HelpshiftApiKey,
					ConfigManager.appConfig.HelpshiftDomain, ConfigManager.appConfig.HelpshiftAppId);
		}
		catch (InstallException e)
		{
			Log.e("HelpshiftManager", "Helpshift install failed: " + e.getMessage());
		}
	}
}

/*
 * Thin static wrapper over the Crittercism library: one call starts it with the configured app id
 * from ConfigManager.appConfig, the other forwards breadcrumb strings to it unchanged.
 */
package com.meldelix.lh;

import android.content.Context;

import com.crittercism.app.Crittercism;
import com.meldelix.game.ConfigManager;

/**
 * Starts Crittercism crash reporting with the manifest's app id and leaves breadcrumbs in it.
 */
public class CrittercismManager
{
	public static void initialize(Context context)
	{
		Crittercism.initialize(context, ConfigManager.appConfig.CrittercismAppId);
	}

	public static void leaveBreadcrumb(String breadcrumb)
	{
		Crittercism.leaveBreadcrumb(breadcrumb);
	}
}

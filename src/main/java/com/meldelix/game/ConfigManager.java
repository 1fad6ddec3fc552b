/*
 * Keeps the AppConfig in a static field that other classes read directly; it stays null until
 * initialize runs.
 */
package com.meldelix.game;

import android.content.Context;

/**
 * Holds the AppConfig read from the manifest for the game and the SDK classes.
 */
public class ConfigManager
{
	public static AppConfig appConfig = null;

	public static void initialize(Context context)
	{
		appConfig = new AppConfig(context);
	}
}

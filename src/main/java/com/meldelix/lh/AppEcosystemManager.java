/*
 * A background task that asks the PackageManager, for each name in the JSON, about the package
 * mapped to it and collects the names whose lookup succeeds. The result goes to
 * GameActivity.reportEcosystem on the main thread after the task finishes.
 */
package com.meldelix.lh;

import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.meldelix.game.GameActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Finds which of the listed apps are installed and reports their names to the activity. The JSON
 * maps app names to Android package names.
 */
public class AppEcosystemManager extends AsyncTask<Void, Void, ArrayList<String>>
{
	private final GameActivity activity;
	private final JSONObject apps;

	public AppEcosystemManager(GameActivity activity, JSONObject apps)
	{
		this.activity = activity;
		this.apps = apps;
	}

	@Override
	protected ArrayList<String> doInBackground(Void... params)
	{
		ArrayList<String> installed = new ArrayList<String>();
		PackageManager packageManager = activity.getPackageManager();
		Iterator<String> names = apps.keys();
		while (names.hasNext())
		{
			String name = names.next();
			try
			{
				// Throws for a missing package, and getString throws for a missing value, so
				// either way the name is skipped. For example, {"A":"com.a","B":"com.b"} with only
				// com.a installed reports ["A"].
				packageManager.getPackageInfo(apps.getString(name), 0);
				installed.add(name);
			}
			catch (Exception e)
			{
				// Not installed, or not a package name.
			}
		}
		return installed;
	}

	@Override
	protected void onPostExecute(ArrayList<String> installed)
	{
		activity.reportEcosystem(installed);
	}
}

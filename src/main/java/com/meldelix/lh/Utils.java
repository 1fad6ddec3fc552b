/*
 * Static helpers for the game's native side, sharing a context and activity set by initialize. The
 * stats calls build a JSON argument object and hand it to Track only when an anonymous session
 * exists, otherwise they only log it. The other helpers stand alone: reading the stored curl
 * variant, salted MD5, toggling immersive fullscreen flags on a view, building URL query strings
 * and forwarding permission results to native code.
 */
package com.meldelix.lh;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.meldelix.api.Track;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.game.GameActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers the game's native code calls: stats counters, the curl variant preference, hashing,
 * fullscreen flags, query strings and runtime permission results.
 */
public class Utils
{
	private static final String TAG = "Utils";
	private static final String KEY_CURL_VARIANT = "curl_variant";
	/**
	 * Together these hide the status and navigation bars and lay content out beneath them; the
	 * sticky immersive flag lets the bars reappear briefly on a swipe and hide again.
	 */
	private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private static Context s_context = null;
	private static Activity s_activity = null;

	public static void initialize(Context context, Activity activity)
	{
		s_context = context;
		s_activity = activity;
	}

	/**
	 * The stored curl variant, or -1 when none is stored.
	 */
	public static int getCurlVariant()
	{
		// Reads through GameActivity's context and its local-data preferences file rather than
		// s_context, so it does not depend on initialize having run.
		SharedPreferences localData = GameActivity.getContext().getSharedPreferences(GameActivity.KEY_LOCAL_DATA, Context.MODE_PRIVATE);
		return localData.getInt(KEY_CURL_VARIANT, -1);
	}

	public static void counterStats(String counter, int value, String kingdom, String phylum, String classString,
			String family, String genus, String species)
	{
		// JSONObject.put with a null value removes the key, so a null taxonomy string simply
		// leaves that field out of the arguments.
		JSONObject args = new JSONObject();
		try
		{
			args.put("value", value);
			args.put("kingdom", kingdom);
			args.put("phylum", phylum);
			args.put("class", classString);
			args.put("family", family);
			args.put("genus", genus);
			args.put("species", species);
		}
		catch (JSONException e)
		{
			// These keys and values cannot make put fail; if it did, the object built so far would
			// still be sent below.
			Log.e(TAG, e.toString());
		}

		// Without a Track nothing is sent or queued; the counter is only written to the debug log.
		Track track = getTrack();
		if (track != null)
		{
			track.logCount(counter, args);
		}
		else
		{
			Log.d(TAG, "counter " + counter + " not sent (no session): " + args);
		}
	}

	public static void milestoneStats(String milestone, String value)
	{
		JSONObject args = new JSONObject();
		try
		{
			args.put("milestone", milestone);
			args.put("value", value);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.toString());
		}

		Track track = getTrack();
		if (track != null)
		{
			track.logMilestone(args);
		}
		else
		{
			Log.d(TAG, "milestone " + milestone + " not sent (no session): " + args);
		}
	}

	// Track keeps the first session it sees, so it is only created once an anonymous session exists.
	private static Track getTrack()
	{
		// Returns null until initialize has run and an anonymous session exists, which both stats
		// methods treat as skip and log.
		if (s_context == null || !UserSessionManager.getInstance(s_context).hasSession(SNID.Anonymous))
		{
			return null;
		}
		return Track.getSharedInstance(s_context, ClientIdUtil.getClientId(s_context), SNID.Anonymous);
	}

	/**
	 * Lower-case hex MD5 of salt followed by text.
	 */
	public static String MD5(String salt, String text)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Salt and text are joined before hashing, so MD5("ab", "c") equals MD5("a", "bc").
			byte[] hash = digest.digest((salt + text).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
			{
				// Masking with 0xff keeps negative bytes from widening to ffffffxx, so each byte
				// gives exactly two hex digits and the 16-byte digest gives 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			Log.e(TAG, e.toString());
			// A failure yields an empty string rather than an exception.
			return "";
		}
	}

	public static void setFullscreenView(boolean fullscreen, View view)
	{
		int flags = view.getSystemUiVisibility();
		// Only the fullscreen bits are set or cleared; any other visibility flags already on the
		// view are kept.
		view.setSystemUiVisibility(fullscreen ? flags | FULLSCREEN_FLAGS : flags & ~FULLSCREEN_FLAGS);
	}

	public static void requestPermissionsResult(GameActivity.SystemPermissions permission, boolean granted)
	{
		// The enum's integer value is what native code receives as the permission identifier.
		nativeRequestPermissionsResult(permission.getValue(), granted);
	}

	/**
	 * URL-encoded key=value pairs joined by '&', in the map's order.
	 */
	public static String buildQueryString(Map<String, String> parameters)
	{
		StringBuilder query = new StringBuilder();
		try
		{
			for (Map.Entry<String, String> entry : parameters.entrySet())
			{
				// An '&' goes before every pair except the first, so {a=1, b=x y} gives a=1&b=x+y,
				// URLEncoder turning the space into '+'.
				if (query.length() > 0)
				{
					query.append('&');
				}
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				query.append('=');
				query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported by Java, so this branch is not expected to run; if it did,
			// the pairs appended so far would be returned.
			Log.e(TAG, e.toString());
		}
		return query.toString();
	}

	//native method to hand a runtime permission result to the game
	private static native void nativeRequestPermissionsResult(int permission, boolean granted);
}

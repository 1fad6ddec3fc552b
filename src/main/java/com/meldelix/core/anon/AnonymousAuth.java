/*
 * Obtains and keeps anonymous credentials (user id, password and ZID) plus a session token through
 * DAPI calls. On construction, restore looks for credentials in private preferences, then in a
 * DES-encrypted file on external storage, and otherwise asks a ZID server through the shared
 * ZidClient, which maps the device's ANDROID_ID to stored credentials. Once credentials exist,
 * connect either registers the device when no user id is known or goes straight to issueToken, and
 * registerDevice chains into save and then issueToken. save writes the credentials to preferences,
 * external storage and the ZID server, while issueToken places the token in the anonymous session
 * of UserSessionManager. Results reach the caller through AnonymousAuthListener, which the JNI
 * listener forwards to native code.
 */
package com.meldelix.core.anon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.internal.Utility;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpPostRequest;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.game.ConfigManager;
import com.meldelix.game.GameActivity;
import com.meldelix.lh.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold mutable credential fields that the static ZidClient also reads and writes through
 * pAuth, so the client updates whichever instance last called setupClient.
 */
public class AnonymousAuth
{
	private static final String TAG = AnonymousAuth.class.getSimpleName();

	public static final String PREFERENCES_FILE_NAME = "anon_prefs";
	public static final String PREFERENCES_BACKUP_KEY = "anon_prefs_backup";

	// File Constants
	private static final int MAGIC_KEY = 338246824;
	/**
	 * This path is relative to the external storage root; the credentials file sits in this
	 * directory and is named after the appId.
	 */
	private static final String FILE_PATH = "/Extras/ZDK";

	// Property Constants
	private static final String KEY_USER_ID = "uid";
	/**
	 * These short keys name the fields inside the encrypted JSON on external storage, while the
	 * longer keys below are used for preferences and DAPI payloads.
	 */
	private static final String KEY_PASSWORD = "pwd";
	private static final String KEY_ZID = "zid";

	// Constants
	private static final String USERID_KEY = "userId";
	private static final String PASSWORD_KEY = "password";
	private static final String ZID_KEY = "zid";
	private static final String DEVICE_ID_KEY = "deviceId";
	private static final String APP_ID_KEY = "appId";
	private static final String TOKEN_KEY = "token";
	private static final String EXPIRES_KEY = "expires";

	private static final String REGISTER_DEVICE = "auth.registerDevice";
	private static final String ISSUE_TOKEN = "auth.issueToken";
	private static final String GET_TOKEN_INFO = "auth.getTokenInfo";

	//ZID server values
	private static final String ZID_SERVER_ACTION = "action";
	private static final String ZID_SERVER_ADID = "ad_id";
	private static final String ZID_SERVER_HASH = "h";
	private static final String ZID_SERVER_REQUEST = "r";
	private static final String ZID_SERVER_SNID = "sn_id";
	private static final String ZID_SERVER_CLIENT_ID = "client_id";
	private static final String ZID_SERVER_SKU = "sku_key";
	private static final String ZID_SERVER_AUTH_UID = "auth_user_id";
	private static final String ZID_SERVER_AUTH_ZID = "auth_zid";
	private static final String ZID_SERVER_AUTH_HASH = "auth_user_hash";
	/**
	 * This value is inserted between each pair of parameter values when the request hash is built.
	 */
	private static final String ZID_SERVER_SALT = "YOUR_ZID_SERVER_SALT";
	/**
	 * Both values are compared case-insensitively with the whole lookup reply, and either one is
	 * handled as no stored mapping.
	 */
	private static final String ZID_SERVER_RESPONSE_EMPTY = "null";
	private static final String ZID_SERVER_RESPONSE_ERROR = "error";

    /**
     * The client is created once when the class loads and is shared by every instance, so
     * setupClient must run before its methods touch pAuth.
     */
    private static final ZidClient mClient = new ZidClient(GameActivity.getContext());

	// Instance variables
	private final String mUrl;
	private boolean mNeedsBackup;
	private final String mAppId;
	/**
	 * These credentials are loaded from preferences, external storage or the ZID server and are
	 * filled in by DAPI responses; ZidClient assigns them directly.
	 */
	private String mUserId;
	private String mPassword;
	private String mZid;
	private String mToken;
	private String mExpires;
	private final Context mContext;

	/**
	 * The callback/listener for receiving game service login status updates
	 */
	public interface AnonymousAuthListener
	{
		/**
		 * Called with the ZID once a token has been issued or token info has been confirmed.
		 */
		public void onSuccess(String zid);
		/**
		 * errorCode is 0 for failures raised here, such as JSON errors, null or unsuccessful
		 * responses and a mismatched ZID; otherwise it is the code passed on by the request layer.
		 */
		public void onError(int errorCode, String errorMessage);
	}

	/**
	 * *********************************************************************
	 *
	 * Constructors
	 *
	 * *********************************************************************
	 */

	/**
	 * Constructor. Uses the default DAPI url.
	 *
	 * @param context The context within which the auth will be used. This is required to store the authentication information in preferences.
	 * @param appId The appId of the app.
	 * @param listener The AnonymousAuthListener.
	 */
	public AnonymousAuth(Context context, String appId, AnonymousAuthListener listener)
	{
		// Delegates to the four-argument constructor, so the same validation and restore run.
		this(context, "https://api.studio.example/", appId, listener);
	}

	/**
	 * Constructor.
	 *
	 * @param context The context within which the auth will be used. This is required to store the authentication information in preferences.
	 * @param url The URL to use for dapi requests.
	 * @param appId The appId of the app.
	 * @param listener The AnonymousAuthListener.
	 */
	public AnonymousAuth(Context context, String url, String appId, AnonymousAuthListener listener)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("Need a context to get anonymous zid");
		}
		if (TextUtils.isEmpty(url))
		{
			throw new IllegalArgumentException("The url cannot be empty");
		}
		if (TextUtils.isEmpty(appId))
		{
			throw new IllegalArgumentException("The appId cannot be empty");
		}
		// The application context is kept so the instance does not hold on to a short-lived
		// context; it serves preferences, the ANDROID_ID lookup and the session manager.
		mContext = context.getApplicationContext();
		mUrl = url;
		mAppId = appId;

		//since we need to hit the DAPI, make sure the connection manager is initialized
		ConnectionManager.INSTANCE.init(mContext);

		//attempt to restore our session data
		restore(listener);
	}

	/**
	 * *********************************************************************
	 *
	 * Connect
	 *
	 * *********************************************************************
	 */

	/**
	 * This goes through the entire register device, issue token dapi call flow.
	 *
	 * If a user id is already known, it only issues the token.
	 *
	 * If not, it registers the device first and then tries issueToken.
	 *
	 * @param listener The callback/listener for the connect flow.
	 */
	public void connect(final AnonymousAuthListener listener)
	{
		// If we don't have a user id, register the device. otherwise just issue the token.
		if (TextUtils.isEmpty(mUserId))
		{
			// An empty user id means no credentials were found, so registration comes first; its
			// success handler calls issueToken itself.
			registerDevice(listener);
		}
		else
		{
			// Relies on mPassword and mZid being set together with the user id, since issueToken
			// sends the password and compares the returned ZID with mZid.
			issueToken(listener);
		}
	}

	//--------------------------------------------------------------

	public String getUserId()
	{
		return mUserId;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public String getZid()
	{
		return mZid;
	}

	public String getToken()
	{
		// Null until issueToken succeeds or a token is read back from preferences; the external
		// file never holds it.
		return mToken;
	}

	public String getExpires()
	{
		return mExpires;
	}

	//--------------------------------------------------------------

	/**
	 * Calls the 'auth.registerDevice' dapi method.
	 * On success the returned ZID and user id are saved and a token is issued.
	 *
	 * @param listener The callback/listener for the register device dapi call.
	 */
	void registerDevice(final AnonymousAuthListener listener)
	{
		// Only the password is sent, and the server answers with the user id and ZID that belong
		// to it.
		JSONObject json = new JSONObject();
		try
		{
			json.put(PASSWORD_KEY, mPassword);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage(), e);
			listener.onError(0, "JSONException occurred when creating the dapi request");
			return;
		}

		try
		{
			// The request is queued on the shared ConnectionManager and the callbacks below run
			// when it completes, so this method returns before the outcome is known.
			DAPIRequest request = new DAPIRequest(mUrl, REGISTER_DEVICE, json.toString(), mAppId, new ResponseListener<DAPIResponse>()
			{
				private static final long serialVersionUID = -4010081181896915311L;

				@Override
				public void onSuccess(final int responseCode, final Header[] responseHeaders, final DAPIResponse content)
				{
					// A transport-level success can still carry an unsuccessful DAPI result, which
					// is reported with error code 0.
					if ((content == null) || !content.isSuccess())
					{
						Log.e(TAG, "dapi response was null or not successful");
						listener.onError(0, "dapi response was null or not successful");
					}
					else
					{
						Log.v(TAG, "registerDevice success at " + new Date() + ": responseCode=" + responseCode + "\", data=\"" + content.toString() + "\"");
						try
						{
							JSONObject result = content.getDataJSONObject();
							// Both fields must be present; a missing one throws, and then neither
							// save nor issueToken runs. mZid keeps its new value if only the user
							// id lookup fails.
							mZid = result.getString(ZID_KEY);
							mUserId = result.getString(USERID_KEY);
						}
						catch (JSONException e)
						{
							Log.e(TAG, e.getMessage(), e);
							listener.onError(0, "Json exception occured while parsing the dapi response");
							return;
						}

						// Save the new userId and ZID
						save();

						// Try to issue a token
						issueToken(listener);
					}
				}

				@Override
				public void onError(final int errorCode, final String errorMessage, final DAPIResponse content)
				{
					Log.v(TAG, "registerDevice error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");
					// The raw response is appended to the message so the caller sees the server's
					// details.
					listener.onError(errorCode, errorMessage + "\n" + content);
				}
			});

			ConnectionManager.INSTANCE.executeRequest(request, null);
		}
		catch (Exception e)
		{
			// Any exception thrown while building or queueing the request is reported through the
			// listener instead of propagating.
			Log.e(TAG, e.getMessage(), e);
			listener.onError(0, "Exception occured while making the dapi request");
		}
	}

	//--------------------------------------------------------------

	/**
	 * Calls the 'auth.issueToken' dapi method.
	 * Issues a session token for the user's ZID and stores it in the
	 * anonymous user session.
	 */
	void issueToken(final AnonymousAuthListener listener)
	{
		// Sends the user id, password and appId; the server replies with the token, its expiry and
		// the ZID it belongs to.
		JSONObject json = new JSONObject();
		try
		{
			json.put(USERID_KEY, mUserId);
			json.put(PASSWORD_KEY, mPassword);
			json.put(APP_ID_KEY, mAppId);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage(), e);
			listener.onError(0, "JSONException occurred when creating the dapi request");
			return;
		}

		try
		{
			// Unlike registerDevice, this request is tagged with the Anonymous social network id.
			DAPIRequest request = new DAPIRequest(mUrl, ISSUE_TOKEN, json.toString(), mAppId, SocialUtil.SNID.Anonymous, null, new ResponseListener<DAPIResponse>()
			{
				private static final long serialVersionUID = 8960914613485088987L;

				@Override
				public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse content)
				{
					if ((content == null) || !content.isSuccess())
					{
						Log.e(TAG, "dapi response was null or not successful");
						listener.onError(0, "dapi response was null or not successful");
					}
					else
					{
						Log.v(TAG, "issueToken success at " + new Date() + ": responseCode=" + responseCode);
						try
						{
							JSONObject result = content.getDataJSONObject();
							mToken = result.getString(TOKEN_KEY);
							mExpires = result.getString(EXPIRES_KEY);
							final String zid = result.getString(ZID_KEY);
							// mToken and mExpires have already been overwritten when this check
							// fails, but the session manager is left untouched and success is not
							// reported.
							if (!mZid.equals(zid))
							{
								Log.v(TAG, "issueToken zid mismatch error: expected " + mZid + ", got " + zid);
								listener.onError(0, "issueToken zid mismatch error: expected " + mZid + ", got " + zid);
								return;
							}

							// Set our session data in the user session manager
							UserSessionManager usm = UserSessionManager.getInstance(mContext);
							// An existing anonymous session only receives the new token and
							// expiry, and its stored user id, password and ZID stay as they were.
							// Otherwise a session is built from all the current fields.
							if (usm.hasSession(SocialUtil.SNID.Anonymous))
							{
								AnonUserSession anonSession = (AnonUserSession) usm.getSession(SocialUtil.SNID.Anonymous);
								anonSession.update(mToken, mExpires);
							}
							else
							{
								AnonUserSession newAnonSession = new AnonUserSession(mZid, mAppId, mUserId, mPassword, mToken, mExpires);
								usm.addSession(SocialUtil.SNID.Anonymous, newAnonSession);
							}

							// The new token is not written to preferences here; it is persisted
							// only when a later save or saveToPreferences runs.
							listener.onSuccess(zid);
						}
						catch (JSONException e)
						{
							Log.e(TAG, e.getMessage(), e);
							listener.onError(0, "Json exception occured while parsing the dapi response");
						}
					}
				}

				@Override
				public void onError(final int errorCode, final String errorMessage, final DAPIResponse content)
				{
					Log.v(TAG, "issueToken error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");
					// Unlike registerDevice, the response body is logged but not added to the
					// message.
					listener.onError(errorCode, errorMessage);
				}
			});

			ConnectionManager.INSTANCE.executeRequest(request, null);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
			listener.onError(0, "Exception occurred when creating the dapi request");
		}
	}

	//--------------------------------------------------------------

	/**
	 * Calls the 'auth.getTokenInfo' dapi method.
	 * Retrieves information about the requester's session token.
	 */
	public void getTokenInfo(final AnonymousAuthListener listener)
	{
		// The request also carries the quoted token and the ZID, so it needs mToken and mZid from
		// a previous issueToken or restore.
		JSONObject json = new JSONObject();
		try
		{
			json.put(TOKEN_KEY, mToken);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage(), e);
			listener.onError(0, "JSONException occurred when creating the dapi request");
		}

		try
		{
			DAPIRequest request = new DAPIRequest(mUrl, GET_TOKEN_INFO, json.toString(), mAppId, SocialUtil.SNID.Anonymous, JSONObject.quote(mToken), mZid, new ResponseListener<DAPIResponse>()
			{
				private static final long serialVersionUID = 3944549047404139846L;

				@Override
				public void onSuccess(final int responseCode, final Header[] headers, final DAPIResponse content)
				{
					if ((content == null) || !content.isSuccess())
					{
						Log.e(TAG, "dapi response was null or not successful");
						listener.onError(0, "dapi response was null or not successful");
					}
					else
					{
						Log.v(TAG, "getTokenInfo success at " + new Date() + ": responseCode=" + responseCode + "\", data=\"" + content.toString() + "\"");
						// Success reports the stored ZID; the response data is only logged, not
						// parsed.
						listener.onSuccess(mZid);
					}
				}

				@Override
				public void onError(final int errorCode, final String errorMessage, final DAPIResponse content)
				{
					Log.v(TAG, "getTokenInfo error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");
					listener.onError(errorCode, errorMessage);
				}
			});

			ConnectionManager.INSTANCE.executeRequest(request, null);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
			listener.onError(0, "Exception occurred when creating the dapi request");
		}
	}

	/**
	 * Initializes the necessary values and attempts to restore our
	 * associated session data
	 */
	void restore(final AnonymousAuthListener listener)
	{
		//set up the zid client with the given data
		mClient.setupClient(listener, this);

		//try to restore our data from preferences
		restoreFromPreferences();

		//now let's look for data in priority order
		if(hasValidData())
		{
			//first look into preferences
			saveToExternal();
			// Credentials found in preferences are mirrored to the external file and the ZID
			// server mapping before connecting, so all three stores agree.
			mClient.saveSessionDataToServer();
			// hasValidData guarantees a user id, so connect goes straight to issueToken here. If
			// neither local store has data, the server lookup below calls connect itself once it
			// finishes.
			connect(listener);
		}
		else if (restoreFromExternal())
		{
			//then look for external storage data
			//make sure to save any found values just to be sure they're current
			saveToPreferences();

			// Credentials from the file are pushed to the ZID server as well; the file holds no
			// token, so issueToken obtains a fresh one.
			mClient.saveSessionDataToServer();
			connect(listener);
		}
		else
		{
			//no local data found, ask the ZID server
			mClient.retrieveSessionDataFromServer();
		}
	}

	/**
	 * Called after registerDevice stores new credentials. Passing a null listener to setupClient
	 * means that ZidClient responses arriving afterwards no longer trigger connect.
	 */
	void save()
	{
		//save our data into preferences
		saveToPreferences();

		// When the fields are complete, saveToExternal does not reload the file first, so it
		// writes the new credentials over the old ones.
		saveToExternal();

		//set up the zid client with the given data
		mClient.setupClient(null, this);
		//save our session data
		mClient.saveSessionDataToServer();
	}

	/**
	 * Returns true if we have all the values required for a correct session,
	 * namely, a user id, a password and a zid
	 */
	private boolean hasValidData()
	{
		// The token and expiry are not required, so a restored set without a token still counts as
		// valid and leads to issueToken.
		return ((mUserId != null) && !mUserId.isEmpty()) &&
			   ((mPassword != null) && !mPassword.isEmpty()) &&
			   ((mZid != null) && !mZid.isEmpty());
	}

	/**
	 * Restores our session data from preferences
	 */
	private void restoreFromPreferences()
	{
		// Keys missing from the preferences come back as null, which hasValidData treats as
		// absent.
		SharedPreferences savedSession = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		mUserId = savedSession.getString(USERID_KEY, null);
		mPassword = savedSession.getString(PASSWORD_KEY, null);
		mZid = savedSession.getString(ZID_KEY, null);
		mToken = savedSession.getString(TOKEN_KEY, null);
		mExpires = savedSession.getString(EXPIRES_KEY, null);
	}

	/**
	 * Saves our session data to preferences
	 */
	private void saveToPreferences()
	{
		// All five fields are written here, including the token and expiry, whereas the external
		// file keeps only three.
		SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(USERID_KEY, mUserId);
		editor.putString(PASSWORD_KEY, mPassword);
		editor.putString(ZID_KEY, mZid);
		editor.putString(TOKEN_KEY, mToken);
		editor.putString(EXPIRES_KEY, mExpires);
		SharedPreferencesCompat.apply(editor);
	}

	/**
	 * Restores our session data from external storage
	 */
	private boolean restoreFromExternal()
	{
		// Stays false on every failure: missing permission, unmounted storage, a missing file, bad
		// Base64, a failed decryption, malformed JSON or an incomplete triple. The empty catch
		// swallows the exceptions.
		boolean isSuccess = false;

		try
		{
			Log.d(TAG, "restoreFromExternal");

			// Reading is allowed on mounted or read-only storage, while saveToExternal needs
			// writable storage.
			if (GameActivity.getInstance().isSystemPermissionGranted(GameActivity.SystemPermissions.STORAGE))
			{
				final String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
				{
					// The file name is the appId inside the FILE_PATH directory, which matches
					// what saveToExternal writes.
					final File file = getStorageDirectoryFile(mAppId);
					final String value = FileUtils.readTextFile(file);

					if (value != null)
					{
						// Decrypt text from the file
						final Cipher desCipher = Cipher.getInstance("DES");
						desCipher.init(Cipher.DECRYPT_MODE, generateKey());
						// Reverses saveToExternal: the Base64 text decodes to DES ciphertext,
						// which decrypts to the JSON text.
						String decrypted = new String(desCipher.doFinal(Base64.decode(value, Base64.DEFAULT)));

						// Create JSON from decrypted text
						final JSONObject json = new JSONObject(decrypted);
						// optString with an empty default lets the check below treat missing keys
						// and empty values alike.
						final String uid = json.optString(KEY_USER_ID, "");
						final String pwd = json.optString(KEY_PASSWORD, "");
						final String zid = json.optString(KEY_ZID, "");

						// The fields are replaced only when all three values are present, so a
						// partial file never mixes with data already held.
						if (!uid.isEmpty() && !pwd.isEmpty() && !zid.isEmpty())
						{
							// Update variables and mark as success
							mUserId = uid;
							mPassword = pwd;
							mZid = zid;
							isSuccess = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return isSuccess;
	}

	/**
	 * Saves our session data to external storage
	 */
	private boolean saveToExternal()
	{
		try
		{
			Log.d(TAG, "saveToExternal");

			// Without the storage permission, the method returns false without touching the file.
			if (GameActivity.getInstance().isSystemPermissionGranted(GameActivity.SystemPermissions.STORAGE))
			{
				// Read the data that exists in the file, only when we hold none of our own
				if (!hasValidData()) restoreFromExternal();

				final String state = Environment.getExternalStorageState();
				// Returns false unless the state is exactly MEDIA_MOUNTED, which rules out
				// unmounted and read-only storage alike.
				if (!Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
				{
					// storage is missing or read-only
					return false;
				}

				// A null name yields the bare directory, which is created before the file is
				// written into it.
				File dir = getStorageDirectoryFile(null);
				if (FileUtils.createDirectories(dir, ""))
				{
					// Create JSON to be encrypted and written to file
					final JSONObject json = new JSONObject();
					// Only the user id, password and ZID are stored, under the short keys that
					// restoreFromExternal reads back.
					json.put(KEY_USER_ID, mUserId);
					json.put(KEY_PASSWORD, mPassword);
					json.put(KEY_ZID, mZid);

					final Cipher desCipher = Cipher.getInstance("DES");
					desCipher.init(Cipher.ENCRYPT_MODE, generateKey());
					// The JSON is encoded as UTF-8 before encryption, and the ciphertext is stored
					// as Base64 text.
					byte[] clearText = json.toString().getBytes("UTF8");

					// Code the string and convert to bytes
					String value = Base64.encodeToString(desCipher.doFinal(clearText), Base64.DEFAULT);
					byte[] bytes = value.getBytes();

					// Save out the bytes to the file
					FileUtils.saveToFile(dir, mAppId, bytes, false);
					// True once the bytes have been handed to FileUtils.saveToFile.
					return true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Saves our session data to the server
	 */
	private boolean saveToServer()
	{
		return false;
	}

//------------------------------------------------------------------------
//  Private Helpers
//------------------------------------------------------------------------
	private SecretKey generateKey() throws InvalidKeyException, UnsupportedEncodingException, InvalidKeySpecException, NoSuchAlgorithmException
	{
		// Generate key
		final String key = MAGIC_KEY + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Encryption and decryption both build their key through this method. Any change to how
		// the key string is formed makes existing files unreadable, so restoreFromExternal returns
		// false and restore falls back to the ZID server.
		final DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF8"));
		final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
		return secretKeyFactory.generateSecret(desKeySpec);
	}

	private File getStorageDirectoryFile(String filename)
	{
		// For a name such as abc, the path is the external root followed by /Extras/ZDK/abc; for
		// null, it is the directory itself.
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_PATH + (filename != null ? ("/" + filename) : ""));
	}

//------------------------------------------------------------------------
//  Helper Class(es)
//------------------------------------------------------------------------

    /*
     * This class represents our zid client
     */
    private static class ZidClient extends BaseClient
    {
         /**
          * Built only once, through the static mClient field, with the context from GameActivity.
          */
         public ZidClient(final Context context)
         {
        	 super(context);
         }

    	 /**
    	  * Set by setupClient. pAuth is the instance whose fields this client reads and fills, and
    	  * a null pListener stops server callbacks from calling connect.
    	  */
    	 private AnonymousAuthListener pListener;
         private AnonymousAuth pAuth;

         public void setupClient(AnonymousAuthListener l, AnonymousAuth a)
         {
             pListener = l;
             pAuth = a;
         }

         /**
          * Retrieves the user credentials from the ZID server
          */
         public void retrieveSessionDataFromServer()
         {
             // The ANDROID_ID is sent as the ad_id parameter, which the ZID server maps to stored
             // credentials.
             String adId = Settings.Secure.getString(GameActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
             if ((!adId.isEmpty()))
             {
            	 boolean networkConnected = com.meldelix.game.ConnectionManager.isConnected(GameActivity.getContext());
            	 // When offline, no lookup is made. A password is generated if none exists and
            	 // connect then registers; if a password already exists, the listener is not
            	 // called from here.
            	 if (!networkConnected)
            	 {
                     if (TextUtils.isEmpty(pAuth.mPassword))
                     {
                         //We could not restore a user_password from the SharedPreferences,
                         //so generate one here.
                         pAuth.mPassword = UUID.randomUUID().toString();
                         // Lowercasing and dropping the four dashes turns the 36-character UUID
                         // string into a 32-character hex password.
                         pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                         pAuth.mPassword = pAuth.mPassword.replace("-", "");

                         if(pListener != null) pAuth.connect(pListener);
                     }
                     return;
            	 }

                 try
                 {
                     Random randomReqId = new Random();
                     Map<String, String> parameters = new LinkedHashMap<String, String>();
                     parameters.put(ZID_SERVER_ACTION, "getMapping");
                     parameters.put(ZID_SERVER_ADID, adId);
                     parameters.put(ZID_SERVER_CLIENT_ID, ClientIdUtil.getClientId(GameActivity.getContext()));
                     // nextInt(999999) gives a request id from 0 to 999998, sent as decimal text
                     // and included in the hash.
                     parameters.put(ZID_SERVER_REQUEST, Integer.toString(randomReqId.nextInt(999999)));
                     parameters.put(ZID_SERVER_SKU, ConfigManager.appConfig.SkuId);
                     parameters.put(ZID_SERVER_SNID, "24");
                     // The hash input is the values in this fixed order joined by ZID_SERVER_SALT,
                     // starting with action, salt, ad_id and ending with sn_id. It is MD5-hashed
                     // into the h parameter, so adding, removing or reordering a field changes the
                     // digest.
                     StringBuilder requestKey = new StringBuilder();
                     requestKey.append(parameters.get(ZID_SERVER_ACTION)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_ADID)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_CLIENT_ID)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_REQUEST)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_SKU)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_SNID));
                     parameters.put(ZID_SERVER_HASH, Utility.md5hash(requestKey.toString()));

                     Map<String, String> headers = new LinkedHashMap<String, String>();
                     headers.put("Content-Type", "application/x-www-form-urlencoded");
                     // The agent string is the app store id, a space, and the system http.agent
                     // property.
                     headers.put("User-Agent", ConfigManager.appConfig.AppStoreId + " " + System.getProperties().getProperty("http.agent"));

                     Log.w("AnonymousAuth.java:retrieveSessionDataFromServer", ConfigManager.appConfig.ZidServerURL);
                     // The parameters, h included, travel as a form-encoded body built from the
                     // same map.
                     HttpPostRequest zidRequest = new HttpPostRequest(ConfigManager.appConfig.ZidServerURL,
                                                                      headers, Utils.buildQueryString(parameters).getBytes(),
                                                                      new ResponseListener<HttpEntity>()
                     {
                         @Override
                         public void onSuccess(int responseCode, Header[] header, HttpEntity content)
                         {
                             try
                             {
                                 String response = EntityUtils.toString(content);

                                 // An empty or error reply means no stored mapping. The return
                                 // still runs the finally block below, so connect is called and,
                                 // with no user id, registers the device.
                                 if ((response.equalsIgnoreCase(ZID_SERVER_RESPONSE_EMPTY) || response.equalsIgnoreCase(ZID_SERVER_RESPONSE_ERROR)))
                                 {
                                     if (TextUtils.isEmpty(pAuth.mPassword))
                                     {
                                         //We could not restore a user_password from the SharedPreferences,
                                         //so generate one here.
                                         pAuth.mPassword = UUID.randomUUID().toString();
                                         pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                                         pAuth.mPassword = pAuth.mPassword.replace("-", "");
                                     }

                                     return;
                                 }

                                 JSONObject userData = new JSONObject(response);

                                 // A missing field throws a JSONException that the catch below
                                 // handles; fields assigned before the throw keep their new
                                 // values.
                                 pAuth.mPassword = userData.getString(ZID_SERVER_AUTH_HASH);
                                 pAuth.mUserId = userData.getString(ZID_SERVER_AUTH_UID);
                                 pAuth.mZid = userData.getString(ZID_SERVER_AUTH_ZID);

                                 // An incomplete mapping is discarded entirely: the user id and
                                 // ZID are cleared so connect registers, and a fresh password
                                 // replaces whatever was received.
                                 if (TextUtils.isEmpty(pAuth.mPassword) || TextUtils.isEmpty(pAuth.mUserId) || TextUtils.isEmpty(pAuth.mZid))
                                 {
                                	 pAuth.mUserId = "";
                                	 pAuth.mZid = "";

                                     //We could not restore a user_password from the SharedPreferences or from the server,
                                     //so generate one here.
                                	 pAuth.mPassword = UUID.randomUUID().toString();
                                	 pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                                	 pAuth.mPassword = pAuth.mPassword.replace("-", "");
                                 }
                             }
                             catch (Exception e)
                             {
                            	 e.printStackTrace();
                                 // Read or parse failures keep any password already held and only
                                 // fill an empty one.
                                 if (TextUtils.isEmpty(pAuth.mPassword))
                                 {
                                     //We could not restore a user_password from the SharedPreferences,
                                     //so generate one here.
                                	 pAuth.mPassword = UUID.randomUUID().toString();
                                	 pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                                	 pAuth.mPassword = pAuth.mPassword.replace("-", "");
                                 }
                             }
                             finally
                             {
                                 //connect with whatever credentials we ended up with
                                 if(pListener != null)
                                 {
                                     // Runs after every outcome of onSuccess, including the early
                                     // return, whenever a listener is set. connect registers or
                                     // issues a token depending on whether a user id was obtained.
                                     pAuth.connect(pListener);
                                 }
                             }//finally
                         }//onSuccess

                         @Override
                         public void onError(int errorCode, String errorMessage, HttpEntity content)
                         {
                             // A failed request leads to connect only when no password existed; if
                             // a password is already held, the listener is not called from this
                             // path.
                             if (TextUtils.isEmpty(pAuth.mPassword))
                             {
                                 //We could not restore a user_password from the SharedPreferences.
                                 //so generate one here.
                            	 pAuth.mPassword = UUID.randomUUID().toString().toLowerCase(Locale.getDefault()).replace("-", "");

                                 if(pListener != null) pAuth.connect(pListener);
                             }
                         }
                     });

                     zidRequest.setIsImmediate(true);
                     ConnectionManager.INSTANCE.executeRequest(zidRequest, this);
                 }
                 catch (Exception e)
                 {
                     e.printStackTrace();
                     // Failures while building or queueing the request follow the same rule as the
                     // offline case.
                     if (TextUtils.isEmpty(pAuth.mPassword))
                     {
                         //We could not restore a user_password from the SharedPreferences,
                         //so generate one here.
                    	 pAuth.mPassword = UUID.randomUUID().toString();
                    	 pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                    	 pAuth.mPassword = pAuth.mPassword.replace("-", "");

                         if(pListener != null) pAuth.connect(pListener);
                     }
                 }//try
             }
             else
             {
                 // Reached when the ANDROID_ID is empty, so the server cannot be asked and
                 // registration proceeds with a generated password.
                 if (TextUtils.isEmpty(pAuth.mPassword))
                 {
                     //We could not restore a user_password from the SharedPreferences,
                     //or get an android id, so lets make one and attempt to register
                     //the device anyway
                	 pAuth.mPassword = UUID.randomUUID().toString();
                	 pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                	 pAuth.mPassword = pAuth.mPassword.replace("-", "");

                     if(pListener != null) pAuth.connect(pListener);
                 }
             }
         }

         /**
          * Saves the session data to zid server
          */
         public void saveSessionDataToServer()
         {
             String adid = Settings.Secure.getString(GameActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
             // The mapping is written only when the ANDROID_ID and all three credentials are
             // non-empty, so a half-filled state is never sent.
             if (adid.isEmpty() == false && pAuth.mPassword.isEmpty() == false && pAuth.mUserId.isEmpty() == false && pAuth.mZid.isEmpty() == false)
             {
                 try
                 {
                     Random randomReqId = new Random();
                     Map<String, String> parameters = new LinkedHashMap<String, String>();
                     parameters.put(ZID_SERVER_ACTION, "setMapping");
                     parameters.put(ZID_SERVER_ADID, adid);
                     parameters.put(ZID_SERVER_AUTH_HASH, pAuth.mPassword);
                     parameters.put(ZID_SERVER_AUTH_UID, pAuth.mUserId);
                     parameters.put(ZID_SERVER_AUTH_ZID, pAuth.mZid);
                     parameters.put(ZID_SERVER_CLIENT_ID,  ClientIdUtil.getClientId(GameActivity.getContext()));
                     parameters.put(ZID_SERVER_REQUEST, Integer.toString(randomReqId.nextInt(999999)));
                     parameters.put(ZID_SERVER_SKU, ConfigManager.appConfig.SkuId);
                     parameters.put(ZID_SERVER_SNID, "24");
                     // Uses the same scheme as the lookup hash, with the three credential values
                     // inserted after ad_id in the order they were put into the map.
                     StringBuilder requestKey = new StringBuilder();
                     requestKey.append(parameters.get(ZID_SERVER_ACTION)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_ADID)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_AUTH_HASH)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_AUTH_UID)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_AUTH_ZID)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_CLIENT_ID)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_REQUEST)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_SKU)).append(ZID_SERVER_SALT);
                     requestKey.append(parameters.get(ZID_SERVER_SNID));
                     parameters.put(ZID_SERVER_HASH, Utility.md5hash(requestKey.toString()));

                     Map<String, String> headers = new LinkedHashMap<String, String>();
                     headers.put("Content-Type", "application/x-www-form-urlencoded");
                     headers.put("User-Agent", ConfigManager.appConfig.AppStoreId + " " + System.getProperties().getProperty("http.agent"));

                     Log.w("AnonymousAuth.java saveSessionDataToServer", ConfigManager.appConfig.ZidServerURL);
                     HttpPostRequest zidRequest = new HttpPostRequest(ConfigManager.appConfig.ZidServerURL,
                                                                      headers, Utils.buildQueryString(parameters).getBytes(),
                                                                      new ResponseListener<HttpEntity>()
                     {
                         @Override
                         public void onSuccess(int responseCode, Header[] header, HttpEntity content)
                         {
                             try
                             {
                                 // The reply is only logged; nothing here changes the credentials
                                 // or calls a listener.
                                 Log.d("zidClient onSuccess", EntityUtils.toString(content));
                             }
                             catch (IOException e)
                             {
                                 e.printStackTrace();
                             }
                         }

                         @Override
                         public void onError(int errorCode, String errorMessage, HttpEntity content)
                         {
                              Log.d("zidClient onError", errorMessage);
                         }
                     });

                     zidRequest.setIsImmediate(true);
                     ConnectionManager.INSTANCE.executeRequest(zidRequest, this);
                } //try
                catch (Exception e)
                {
                     e.printStackTrace();
                }//catch
           }//if data exist
        }//saveSessionDataToServer

        @Override
        public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> currentQueue)
        {
            // Leaves the queue exactly as given.
            return currentQueue;
        }
    }//ZidClient

    /**
     * Inner class for when we're using JNI
     */
    public static class AnonymousAuthJNIListener implements AnonymousAuthListener
    {
    	/**
    	 * This value is passed back to native code with every result; the Java code here never
    	 * assigns it.
    	 */
    	private long mResponsePointer = 0;

		public void onSuccess(String zid)
		{
			Log.d(TAG, " ok we are calling onSuccess " + mResponsePointer);
			// Success reports the ZID with a null error and -1 as the error code.
			notifyComplete(mResponsePointer, zid, null, -1);
		}

		public void onError(int errorCode, String errorMessage)
		{
			// Errors pass a null ZID together with the message and the code.
			notifyComplete(mResponsePointer, null, errorMessage, errorCode);
		}

		private native void notifyComplete(long responsePointer, String zid, String strError, int errorCode);
    }
}

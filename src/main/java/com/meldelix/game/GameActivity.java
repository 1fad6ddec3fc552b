/*
 * Base Android activity for a Cocos2d-x game. onCreate picks an HTTP transport from a curl variant
 * value, runs a fixed chain of manager initializers, and then publishes itself as s_instance. The
 * static helpers for the age gate, permissions and notification settings reach the activity and
 * its context through s_instance. Lifecycle callbacks forward to SDK delegates and clear system
 * notifications. Each resume reads the current intent for notification taps and referral or
 * deep-link incentives and passes them to native code. The age gate uses three static dialogs,
 * keeps its pass flag and failure count and time in shared preferences, and is torn down across
 * stop and resume through the suspended flag.
 */
package com.meldelix.game;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.adjust.sdk.Adjust;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.meldelix.core.net.request.ExecuteRequestProvider;
import com.meldelix.lh.CrittercismManager;
import com.meldelix.lh.DeviceInfo;
import com.meldelix.lh.MessageBox;
import com.meldelix.lh.NetworkManager;
import com.meldelix.lh.Spinner;
import com.meldelix.lh.Utils;
import com.meldelix.sdk.cxx.CXXContext;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.ReferralReceiver;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.notifications.SystemNotificationChannel;
import com.meldelix.sdk.sn.delegates.GooglePlayDelegate;
import com.meldelix.slots.mobile.R;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public abstract class GameActivity extends Cocos2dxActivity
{
	/**
	 * Maps the integer from Utils.getCurlVariant to a transport choice. Control and Unknown keep
	 * the non-curl path, the other two turn on the C++ curl client, and only CurlMultiThreaded
	 * also sets the multithreaded flag in setUseHttpClientCurl.
	 */
	public enum CurlVariant {
		Unknown(-1),
		Control(0),
		CurlMultiThreaded(1),
		CurlSingleThreaded(2);

		private final int value;

		/**
		 * Linear search over the four constants by their stored int. Any unmatched value, for
		 * example 7, returns null, which onCreate replaces with Unknown.
		 */
		public static CurlVariant fromValue(int value)
		{
			for (CurlVariant c : CurlVariant.values())
			{
				if (c.value == value)
				{
					return c;
				}
			}
			return null;
		}

		CurlVariant(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	//The ordinal of each entry is the index into permissionStrings and the permission request code
	public enum SystemPermissions {
		/**
		 * The explicit values equal the ordinals 0 to 8. showRequestPermission and
		 * onRequestPermissionsResult look constants up with values()[index], so inserting or
		 * reordering entries must keep permissionStrings in the same order.
		 */
		CALENDAR(0),
		CAMERA(1),
		CONTACTS(2),
		LOCATION(3),
		MICROPHONE(4),
		PHONE(5),
		SENSORS(6),
		SMS(7),
		STORAGE(8);

		private final int value;

		SystemPermissions(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Name of the shared preferences file that holds the age-gate keys and the
	 * stacked-notification flag. It is public, so other code can open the same file.
	 */
	public static final String KEY_LOCAL_DATA = "LocalUserConfigData";
	private static final String KEY_AGE_GATE_FAIL_NUM = "user_age_gate_fail_num";
	private static final String KEY_AGE_GATE_FAIL_DATE = "user_age_gate_fail_date";
	private static final String KEY_AGE_GATE_PASSED = "user_age_gate";
	private static final String KEY_STACKED_NOTIFS = "stack_user_notifs";
	/**
	 * A separate preferences file that only stores KEY_INCENTIVE_CLAIMED, so the referral is
	 * consumed once per install.
	 */
	private static final String KEY_REFERRER_INCENTIVE = "InstallReferrerIncentive";
	private static final String KEY_INCENTIVE_CLAIMED = "referrer_incentive_claimed";

	/**
	 * True from the moment displayAgeGate decides to show a dialog until the gate is passed, quit
	 * or torn down in onResume. While it is true, displayAgeGate and autoAnswerAgeGate do nothing.
	 */
	private static boolean isAgeGateUp = false;
	/**
	 * Set in onStop only while the gate is up, and consumed by the next onResume, which dismisses
	 * every gate dialog.
	 */
	private static boolean isAgeGateSuspended = false;

	/**
	 * Assigned at the end of onCreate. Until then getInstance returns null, and static helpers
	 * that call it throw; most of them catch and swallow the exception.
	 */
	private static GameActivity s_instance = null;
    private Handler mHandler = new Handler(); 
    /**
     * Delay after the last system UI change or volume key press before fullscreen mode is applied
     * again.
     */
    private int HIDE_SYSTEM_UI_DELAY_MILLI = 5000;
    
    private static Dialog ageGatePopup = null;
    private static Dialog ageGateUnder = null;
    private static Dialog ageGateQuit = null;
    /**
     * Set to true whenever any gate dialog is shown, and to false when the gate is resolved or
     * torn down. Exposed through isDialogUp().
     */
    private static boolean isDialogUp = false;
    /**
     * Static list, so tasks registered by any instance are cancelled by whichever instance is
     * destroyed first.
     */
    private static ArrayList<AsyncTask<?, ?, ?>> asyncTasks = new ArrayList<AsyncTask<?, ?, ?>>();
	private static boolean activityVisible = false;

    
    /**
     * Indexed by SystemPermissions ordinal, and the index doubles as the permission request code.
     * Some groups are represented by one permission, such as CONTACTS by GET_ACCOUNTS and PHONE by
     * CALL_PHONE.
     */
    static String[] permissionStrings = {
    	android.Manifest.permission.READ_CALENDAR, 				//0
    	android.Manifest.permission.CAMERA, 					//1
    	android.Manifest.permission.GET_ACCOUNTS, 				//2
    	android.Manifest.permission.ACCESS_FINE_LOCATION, 		//3
    	android.Manifest.permission.RECORD_AUDIO, 				//4
    	android.Manifest.permission.CALL_PHONE, 				//5 - Telephony
    	android.Manifest.permission.BODY_SENSORS, 				//6 - Sensors
    	android.Manifest.permission.SEND_SMS, 					//7
    	android.Manifest.permission.WRITE_EXTERNAL_STORAGE		//8 - Storage
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Load the platform AsyncTask class early; a failure is only logged.
		try
		{
		    Class.forName("android.os.AsyncTask");
		}
		catch (Throwable e)
		{
			Log.d("GameActivity", "caught missing AsyncTask");
		}
		
		super.onCreate(savedInstanceState);
		
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());				
		// fromValue yields null for an unrecognized number. Normalizing it to Unknown gives the
		// breadcrumb and setUseHttpClientCurl a non-null constant, and Unknown behaves like
		// Control.
		CurlVariant curlVariant = CurlVariant.fromValue(Utils.getCurlVariant());
		if (curlVariant == null)
		{
			curlVariant = CurlVariant.Unknown;
		}
		// The transport is configured before the manager chain below is initialized.
		setUseHttpClientCurl(curlVariant);
		
		CXXContext.createCXXContext(this);
		DeviceInfo.initialize(this.getContext());
		ConfigManager.initialize(this.getContext());
		// CrittercismManager gets the application context rather than the activity. The breadcrumb
		// is left only after initialize, so it is recorded.
		CrittercismManager.initialize(this.getApplicationContext());
		CrittercismManager.leaveBreadcrumb("Setting Curl Variant: " + curlVariant.toString());
        ConnectionManager.initialize(this.getContext());
        MessageBox.initialize(this.getContext(), this);
		NetworkManager.initialize(this.getContext());
		Spinner.initialize(this.getContext(), this);
        Utils.initialize(this.getContext(), this);
        InstallTrackerManager.initialize(this.getContext(), this);
		GooglePlayDelegate.onCreate(savedInstanceState);
        AdDelegate.initialize(this.getContext(), this);
		HelpshiftManager.initialize(this);
        
        // s_instance is assigned only after every initializer above has run. Static helpers that
        // call getInstance during those initializers would see null on first launch, or a previous
        // activity.
        s_instance = this;
        UiChangeListener();
	}

	public static GameActivity getInstance()
	{
		return s_instance;
	}

	/**
	 * Example: CurlSingleThreaded sets the C++ curl and HTTP flags to true and the multithreaded
	 * flag to false. CurlMultiThreaded sets all three to true. Control and Unknown set every flag
	 * to false, and EconomyManager gets a CurlHttpClientBuilder built with false.
	 */
	public void setUseHttpClientCurl(CurlVariant curlVariant) {
		boolean useCplusplusCurl = !(curlVariant == CurlVariant.Control || curlVariant == CurlVariant.Unknown);
		NetworkManager.setCplusplusUseCurl(useCplusplusCurl, useCplusplusCurl, curlVariant == CurlVariant.CurlMultiThreaded);
		// Proxy settings are sent to the curl layer regardless of which variant was chosen.
		NetworkManager.sendAndroidProxySettingsToCurl(getContext());
		InstallTracker.setUseCurl(useCplusplusCurl);
		com.meldelix.core.net.ConnectionManager.setUseCurl(useCplusplusCurl);
		ExecuteRequestProvider.setUseCurl(useCplusplusCurl);
		EconomyManager.getSharedManager().setHttpClientBuilder(new CurlHttpClientBuilder(useCplusplusCurl));
	}

    /**
     * On every system UI visibility change, such as bars shown by a swipe, the pending fullscreen
     * callback is removed and reposted. Fullscreen is therefore reapplied only once,
     * HIDE_SYSTEM_UI_DELAY_MILLI after the last change.
     */
    public void UiChangeListener() 
    {
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                    	Log.d("UiChangeListener", "visiblilty flag: " +visibility);
                       mHandler.removeCallbacks(hideSystemUiCallback);
                       mHandler.postDelayed(hideSystemUiCallback, HIDE_SYSTEM_UI_DELAY_MILLI);
                    }
             });
    }
    private final Runnable hideSystemUiCallback = new Runnable() 
    {
    	@Override
        public void run() 
    	{
    		Log.d("hideSystemUiCallback", "use fullscreen");
    		Cocos2dxHelper.useFullscreen(true);
    	}
    };

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
		{
			// Volume keys bring up system UI, so fullscreen is scheduled again. Earlier posts are
			// not removed here, so several presses queue several runs, and each run only reapplies
			// fullscreen.
			mHandler.postDelayed(hideSystemUiCallback, HIDE_SYSTEM_UI_DELAY_MILLI);
		}	

		return super.onKeyDown(keyCode, event);
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    // The delegate writes into the same bundle after the base class has saved its state.
	    // onCreate hands the restored bundle back through GooglePlayDelegate.onCreate.
	    GooglePlayDelegate.onSaveInstanceState(outState);
	}

	@Override 
	protected void onResume()
	{
		try
		{
			// If the gate was on screen at onStop, all three dialogs are dismissed and the flags
			// cleared. The gate is not reshown here; the stored pass flag stays false, so a later
			// displayAgeGate call shows it again. Exceptions from dismiss are swallowed.
			if (isAgeGateSuspended)
			{
				if (ageGatePopup != null)
				{
					ageGatePopup.dismiss();
					ageGatePopup = null;
				}
				if (ageGateUnder != null)
				{
					ageGateUnder.dismiss();
					ageGateUnder = null;
				}
				if (ageGateQuit != null)
				{
					ageGateQuit.dismiss();
					ageGateQuit = null;
				}
					
				isAgeGateSuspended = false;
				isAgeGateUp = false;
				setDialogUp(false);
			}
		}
		catch (Exception e)
		{
			/* */
		}

		// getIntent returns the latest intent because onNewIntent calls setIntent. The
		// notification and incentive checks therefore run on every resume against whatever intent
		// was delivered last.
		Intent intent = getIntent();
		checkForNotificationIntent(intent);
		checkIncentiveGrant(intent);
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// All of this app's notifications are cleared on both resume and pause.
		notificationManager.cancelAll();

		super.onResume();
		Adjust.onResume();
		AdDelegate.onResume();
		// Set to true only after super.onResume and the SDK resume calls; onPause sets it back to
		// false.
		activityVisible = true;
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so that the onResume that follows sees this launch's data
		// rather than the original one.
		setIntent(intent);
	}
	
	@Override 
	protected void onPause()
	{
		super.onPause();
		Adjust.onPause();
		AdDelegate.onPause();
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		activityVisible = false;
	}
	
	@Override 
	protected void onStop()
	{
		// The gate dialogs are not dismissed here. The flag tells the next onResume to tear them
		// down.
		if (isAgeGateUp == true)
		{
			isAgeGateSuspended = true;
		}
		
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Cancel any remaining async tasks.
			if (asyncTasks != null && !asyncTasks.isEmpty())
			{
				for (AsyncTask<?, ?, ?> task : asyncTasks)
				{
					if (!task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED)
					{
						task.cancel(true);
					}
				}
				asyncTasks.clear();  
			}
		}
		catch (Exception e)
		{
			/* */
		}
		finally
		{
			super.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Activity results are forwarded to the economy manager only once it has initialized;
		// before that they are dropped for it. The MiSocial forwarding below works the same way,
		// and the base class always sees the result last.
		if (EconomyManager.getSharedManager().hasInitialized())
		{
		    EconomyManager.getSharedManager().handleActivityResult(requestCode, resultCode, data);
			// A purchase's result is also reported as a purchase receipt, but only once the economy
			// manager has initialized.
			if (requestCode == EconomyManager.PURCHASE_REQUEST_CODE)
			{
				InstallTrackerManager.trackPurchaseReceipt(requestCode, resultCode, data);
			}
		}
        
        if (MiSocial.isInitialized())
        {
        	MiSocial.handleActivityResult(requestCode, resultCode, data);
        }
        
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public static void setDialogUp(boolean isUp)
	{
		isDialogUp = isUp;
	}
	
	public static boolean isDialogUp()
	{
		return isDialogUp;
	}

	public static boolean isActivityVisible()
	{
		return activityVisible;
	}

	/**
	 * Takes the text after the first '=', URL-decodes it, splits it on '&' and then '=', and
	 * returns the value of the first key equal to "incentive" ignoring case. Example:
	 * "utm=a%3D1%26incentive%3Dgold" decodes to "a=1&incentive=gold" and returns "gold". A null
	 * referrer, or a bare "incentive" with no '=', throws inside the try and the method returns
	 * "".
	 */
	private String getReferrerIncentive(String referrer)
	{
		try
		{
			String referrerParams = Uri.decode(referrer.substring(referrer.indexOf('=') + 1));
			String params[] = referrerParams.split("&");
			for (String param : params)
			{
				String keyPair[] = param.split("=");
				if (keyPair[0].equalsIgnoreCase("incentive"))
				{
					return keyPair[1];
				}
			}
		}
		catch (Exception e)
		{
			/* */
		}

		return "";
	}

	private void checkForNotificationIntent(Intent intent)
	{
		// The intent is handled only if it carries a send key or a notification id. isPush is
		// !hasSendKey, so intents with only a notification id are reported to native code as push.
		// A null or empty key string is not reported.
		boolean hasNotifId = SystemNotificationChannel.hasNotifId(intent);
		boolean hasSendKey = SystemNotificationChannel.hasSendKey(intent);

		if (hasSendKey || hasNotifId)
		{
			String keyData = SystemNotificationChannel.handleNotificationIntent(intent);
			if (null != keyData && !keyData.isEmpty())
			{
				nativeNotificationOpened(!hasSendKey, keyData);
			}
		}
	}

	/**
	 * The referral string takes priority, and the claimed flag is written before the string is
	 * parsed. A referral is therefore consumed once even when it holds no incentive, and even if
	 * parsing fails. If referral parsing produces no incentive, the intent's data URI is read
	 * instead and then cleared, so the same link is not granted again on the next resume.
	 */
	private void checkIncentiveGrant(Intent intent)
	{
		try
		{
			String incentive = "";

			String referrer = ReferralReceiver.getReferralString(this.getContext());
			SharedPreferences localData = this.getContext().getSharedPreferences(KEY_REFERRER_INCENTIVE, Context.MODE_PRIVATE);

			// Check whether the referral incentive has already been claimed
			boolean claimedReferral = localData.getBoolean(KEY_INCENTIVE_CLAIMED, false);
			if (claimedReferral == false && !referrer.isEmpty())
			{
				// Mark that the referral has been read and claimed.
				SharedPreferences.Editor editor = localData.edit();
				if (editor != null)
				{
					editor.putBoolean(KEY_INCENTIVE_CLAIMED, true);
					editor.commit();
				}

				incentive = getReferrerIncentive(referrer);
			}

			if (incentive.isEmpty())
			{
				Uri intentUrl = intent.getData();
				if (intentUrl != null)
				{
					// Parse URL for incentive params
					incentive = intentUrl.getQueryParameter("incentive");

					// Clear Intent URI to prevent re-reading
					intent.setData(null);
				}
			}

			// Empty, null and the literal "undefined" are filtered out, so native code receives
			// only a real value. A null referral string throws on isEmpty above, and then nothing
			// is granted.
			if (incentive != null && !incentive.isEmpty() && !incentive.equals("undefined"))
			{
				nativeIncentivizedLink(incentive);
			}
		}
		catch (Exception e)
		{
			/* */
		}
	}

	// Schedule an async task for cancelation on Destroy.
	public void addAsyncTask (AsyncTask<?, ?, ?> asyncTask)
	{
		// Appends to the static list without synchronization. Tasks stay in the list until
		// onDestroy.
		asyncTasks.add(asyncTask);
	}

	public void reportEcosystem(ArrayList<String> ecosystemApps) {
		for (String app : ecosystemApps) {
			// Sends one counter per app, with the app string passed through Utils.MD5 together
			// with a constant first argument.
			Utils.counterStats("game_stats", 1, "games_opened", Utils.MD5("MD5_SALT_PLACEHOLDER", app), "", "", "", "");
		}
	}

	/**
	 * Marks the gate as passed and resets the failure count and time without showing any UI. It
	 * does this only when no gate is on screen and the gate has not already been passed.
	 */
	public static void autoAnswerAgeGate ()
	{
		SharedPreferences localData = getContext().getSharedPreferences(KEY_LOCAL_DATA, Context.MODE_PRIVATE);

		if (isAgeGateUp == false && localData.getBoolean(KEY_AGE_GATE_PASSED, false) == false)
		{
			SharedPreferences.Editor editor = localData.edit();
			if (editor != null)
			{
				editor.putBoolean(KEY_AGE_GATE_PASSED, true);
				editor.putInt(KEY_AGE_GATE_FAIL_NUM, 0);
				editor.putLong(KEY_AGE_GATE_FAIL_DATE, 0);
				editor.commit();
			}
		}
	}

	public static void displayAgeGate()
	{
		SharedPreferences localData = getContext().getSharedPreferences(KEY_LOCAL_DATA, Context.MODE_PRIVATE);

		// isAgeGateUp is set before any dialog is built, so a second call made meanwhile does
		// nothing. The branch uses numFails + 1 > 2, which means two or more stored failures.
		// Within four hours of the last failure the quit popup is shown; after that the counters
		// reset to 0 and the age entry is shown again. Example: 2 failures with the last one 3
		// hours ago leads to the quit popup; 5 hours ago leads to a reset and the initial gate.
		if (isAgeGateUp == false && localData.getBoolean(KEY_AGE_GATE_PASSED, false) == false)
		{
			isAgeGateUp = true;
			int numFails = localData.getInt(KEY_AGE_GATE_FAIL_NUM, 0);
			if (numFails + 1 > 2)
			{
				long lastFailTime = localData.getLong(KEY_AGE_GATE_FAIL_DATE, 0);
				long timeSince = System.currentTimeMillis() - lastFailTime;
				if (timeSince < TimeUnit.HOURS.toMillis(4))
				{
					// Show disabled game popup
					Utils.counterStats("dialog", 0, "age_gate_block", "view", "auto_quit", "", "", "");
					displayQuitAgeGate();
				}
				else
				{
					SharedPreferences.Editor editor = localData.edit();
					if (editor != null)
					{
						editor.putInt(KEY_AGE_GATE_FAIL_NUM, 0);
						editor.putLong(KEY_AGE_GATE_FAIL_DATE, 0);
						editor.commit();
					}

					// Show blocking age gate
					Utils.counterStats("dialog", 0, "age_gate", "view", "", "", "", "");
					displayInitialAgeGate();
				}
			}
			else
			{
				// Show blocking age gate
				Utils.counterStats("dialog", 0, "age_gate", "view", "", "", "", "");
				displayInitialAgeGate();
			}
		}
	}
	
	/**
	 * Builds and shows the age entry dialog on the UI thread, first dismissing any previous one.
	 * Every static dialog field is read and written from UI thread callbacks.
	 */
	private static void displayInitialAgeGate ()
	{
		try
		{
			GameActivity.getInstance().runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (ageGatePopup != null)
					{
						ageGatePopup.dismiss();
						ageGatePopup = null;
					}
					
					ageGatePopup = new Dialog(getInstance().getContext(), R.style.ThemeDialogCustom);
					ageGatePopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
					ageGatePopup.setContentView(R.layout.age_gate);
					// Not cancelable, so the back key and outside taps cannot dismiss the gate.
					ageGatePopup.setCancelable(false);
					Utils.setFullscreenView(true, ageGatePopup.getWindow().getDecorView());
					final SharedPreferences localData = getContext().getSharedPreferences(KEY_LOCAL_DATA, Context.MODE_PRIVATE);
					
					final EditText ageSelector = (EditText) ageGatePopup.findViewById(R.id.age_selection);
					ageSelector.setOnEditorActionListener(new OnEditorActionListener() 
					{
					    @Override
					    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					    {
					        boolean handled = false;
					        // The keyboard's Done action runs the same age check as the Done
					        // button below. An empty field counts as age 0, which fails the >= 21
					        // check.
					        if (actionId == EditorInfo.IME_ACTION_DONE) 
					        {
					        	String selectedAge = ageSelector.getText().toString();
					        	int convertedAge = 0;
					        	if (!selectedAge.isEmpty())
					        	{
					        		convertedAge = Integer.parseInt(selectedAge);
					        	}
					        	
					        	Utils.counterStats("dialog", 0, "age_gate", "click", "done", "", "", "");
					        	Utils.milestoneStats("android_age_entry", Integer.toString(convertedAge));
					        	
					        	SharedPreferences.Editor editor = localData.edit();
					        	
					        	// Passing persists KEY_AGE_GATE_PASSED, dismisses all three
					        	// dialogs and clears both flags.
					        	if (convertedAge >= 21)
					        	{
					        		if (editor != null)
									{
					        			editor.putBoolean(KEY_AGE_GATE_PASSED, true);
										editor.commit();
									}
					        		
					        		//We are good
					        		if (ageGatePopup != null)
									{
										ageGatePopup.dismiss();
	        							ageGatePopup = null;
									}
					        		
					        		if (ageGateUnder != null)
									{
					        			ageGateUnder.dismiss();
					        			ageGateUnder = null;
									}
					        		
					        		if (ageGateQuit != null)
									{
					        			ageGateQuit.dismiss();
					        			ageGateQuit = null;
									}
					        		isAgeGateUp = false;
									setDialogUp(false);
					        	}
					        	else
					        	{
					        		// Show under age popup or lock apps scenario
					        		int numFails = localData.getInt(KEY_AGE_GATE_FAIL_NUM, 0) + 1;
					        		
					        		if (editor != null)
					        		{
					        			editor.putInt(KEY_AGE_GATE_FAIL_NUM, numFails);
					        			editor.putLong(KEY_AGE_GATE_FAIL_DATE, System.currentTimeMillis());
					        			editor.commit();
					        		}
					        		
					        		// Example: the first failure stores 1 and opens the under-age
					        		// question. The second failure stores 2 and opens the quit
					        		// popup. A later displayAgeGate within four hours then sees 2
					        		// and shows the quit popup directly.
					        		if (numFails < 2)
					        		{
					        			//First failed attempt, ask whether they are under 21
					        			Utils.counterStats("dialog", 0, "age_gate_under21", "view", "", "", "", "");
					        			if (ageGatePopup != null)
					        			{
					        				ageGatePopup.dismiss();
											ageGatePopup = null;
					        			}
					        			
					        			displayUnderAgeGate();
					        		}
					        		else
					        		{
					        			//Repeated failed attempt, show the quit popup
					        			Utils.counterStats("dialog", 0, "age_gate_block", "view", "auto_quit", "", "", "");
					        			if (ageGatePopup != null)
					        			{
					        				ageGatePopup.dismiss();
											ageGatePopup = null;
					        			}
					        			
					        			displayQuitAgeGate();
					        		}
					        		
					        	}
					        	
					            handled = true;
					        }
					        return handled;
					    }
					});
					
					Button ageDown = (Button) ageGatePopup.findViewById(R.id.age_down);
					ageDown.setOnClickListener(new OnClickListener() 
					{
						public void onClick (View v)
						{
							String selectedAge = ageSelector.getText().toString();
				        	// An empty field starts from 22, so the first press shows 21. Anything
				        	// at or below 13, or above 99, wraps to 99. Example: 14 becomes 13,
				        	// and 13 becomes 99.
				        	int convertedAge = 22;
				        	if (!selectedAge.isEmpty())
				        	{
				        		convertedAge = Integer.parseInt(selectedAge);
				        	}
				        	
				        	if (convertedAge <= 13 || convertedAge > 99)
				        	{
				        		// Loop from min to max
				        		convertedAge = 99;
				        	}
				        	else
				        	{
				        		--convertedAge;
				        	}
				        	
				        	ageSelector.setText(String.valueOf(convertedAge));
						}
						
					});
					
					Button ageUp = (Button) ageGatePopup.findViewById(R.id.age_up);
					ageUp.setOnClickListener(new OnClickListener() 
					{
						public void onClick (View v)
						{
							String selectedAge = ageSelector.getText().toString();
				        	// An empty field starts from 20, so the first press shows 21. Anything
				        	// at or above 99, or below 13, wraps to 13. Example: 98 becomes 99,
				        	// and 99 becomes 13.
				        	int convertedAge = 20;
				        	if (!selectedAge.isEmpty())
				        	{
				        		convertedAge = Integer.parseInt(selectedAge);
				        	}
				        	
				        	if (convertedAge >= 99 || convertedAge < 13)
				        	{
				        		// Loop from max to min
				        		convertedAge = 13;
				        	}
				        	else
				        	{
				        		++convertedAge;
				        	}
				        	
				        	ageSelector.setText(String.valueOf(convertedAge));
						}
						
					});
					
					Button ageGatePopupDone = (Button) ageGatePopup.findViewById(R.id.done_button);
					// Same outcome as the keyboard Done path above: passing clears the gate, and
					// failing updates the stored count and time and then opens the under-age or
					// quit dialog.
					ageGatePopupDone.setOnClickListener(new OnClickListener() 
					{
						public void onClick (View v)
						{
							String selectedAge = ageSelector.getText().toString();
				        	int convertedAge = 0;
				        	if (!selectedAge.isEmpty())
				        	{
				        		convertedAge = Integer.parseInt(selectedAge);
				        	}
				        	
				        	Utils.counterStats("dialog", 0, "age_gate", "click", "done", "", "", "");
				        	Utils.milestoneStats("android_age_entry", Integer.toString(convertedAge));
				        	
				        	SharedPreferences.Editor editor = localData.edit();
				        	
				        	if (convertedAge >= 21)
				        	{
				        		if (editor != null)
				        		{
				        			editor.putBoolean(KEY_AGE_GATE_PASSED, true);
									editor.commit();
								}
				        		
				        		//We are good
				        		if (ageGatePopup != null)
								{
					        		ageGatePopup.dismiss();
					        		ageGatePopup = null;
								}
				        		
				        		if (ageGateUnder != null)
								{
				        			ageGateUnder.dismiss();
				        			ageGateUnder = null;
								}
				        		
				        		if (ageGateQuit != null)
								{
				        			ageGateQuit.dismiss();
				        			ageGateQuit = null;
								}
				        		
				        		isAgeGateUp = false;
				        		setDialogUp(false);
				        	}
				        	else
				        	{
				        		// Show under age popup or lock apps scenario
				        		int numFails = localData.getInt(KEY_AGE_GATE_FAIL_NUM, 0) + 1;
				        		
				        		if (editor != null)
				        		{
				        			editor.putInt(KEY_AGE_GATE_FAIL_NUM, numFails);
				        			editor.putLong(KEY_AGE_GATE_FAIL_DATE, System.currentTimeMillis());
				        			editor.commit();
				        		}
				        		
				        		if (numFails < 2)
				        		{
				        			//First failed attempt, ask whether they are under 21
				        			Utils.counterStats("dialog", 0, "age_gate_under21", "view", "", "", "", "");
				        			if (ageGatePopup != null)
				        			{
				        				ageGatePopup.dismiss();
				        				ageGatePopup = null;
				        			}
				        			
				        			displayUnderAgeGate();
				        		}
				        		else
				        		{
				        			//Repeated failed attempt, show the quit popup
				        			Utils.counterStats("dialog", 0, "age_gate_block", "view", "auto_quit", "", "", "");
				        			if (ageGatePopup != null)
				        			{
				        				ageGatePopup.dismiss();
				        				ageGatePopup = null;
				        			}
				        			
				        			displayQuitAgeGate();
				        		}
				        	}		
						}
						
					});
					
					ageGatePopup.show();
					// Marked as up only after show() has returned on the UI thread.
					setDialogUp(true);
				}
			});
		}
		catch (Exception e)
		{
			/* */
		}
	}

	/**
	 * Asks whether the user is under the age limit. "Yes" opens the quit popup on top and leaves
	 * this dialog showing until quit dismisses everything. "No" dismisses this dialog and shows
	 * age entry again. Neither button changes the stored failure count.
	 */
	private static void displayUnderAgeGate ()
	{
		try
		{
			GameActivity.getInstance().runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (ageGateUnder != null)
					{
						ageGateUnder.dismiss();
						ageGateUnder = null;
					}
					
					ageGateUnder = new Dialog(getInstance().getContext(), R.style.ThemeDialogCustom);
					ageGateUnder.requestWindowFeature(Window.FEATURE_NO_TITLE);
					ageGateUnder.setContentView(R.layout.under_age);
					ageGateUnder.setCancelable(false);
					Utils.setFullscreenView(true, ageGateUnder.getWindow().getDecorView());
					
					
					Button ageGateUnderYes = (Button) ageGateUnder.findViewById(R.id.yes_button);
					ageGateUnderYes.setOnClickListener(new OnClickListener() 
					{
						public void onClick (View v)
						{
							// Show disabled game popup
							Utils.counterStats("dialog", 0, "age_gate_under21", "click", "under_21", "", "", "");
							Utils.counterStats("dialog", 0, "age_gate_block", "view", "", "", "", "");
							displayQuitAgeGate();
						}
					});
					
					Button ageGateUnderNo = (Button) ageGateUnder.findViewById(R.id.no_button);
					ageGateUnderNo.setOnClickListener(new OnClickListener() 
					{
						public void onClick (View v)
						{
							// Show true age gate popup again
							Utils.counterStats("dialog", 0, "age_gate_under21", "click", "over_21", "", "", "");
							if (ageGateUnder != null)
							{
								ageGateUnder.dismiss();
								ageGateUnder = null;
							}
							
							displayInitialAgeGate();
						}
					});
					
					ageGateUnder.show();
					setDialogUp(true);
				}
			});
		}
		catch (Exception e)
		{
			/* */
		}
	}
	
	/**
	 * Quit popup. Its button sends the task to the background, dismisses all three dialogs and
	 * clears isAgeGateUp. The pass flag and the failure data are left unchanged, so the next
	 * displayAgeGate call decides again from the stored count and time.
	 */
	private static void displayQuitAgeGate ()
	{
		try
		{
			GameActivity.getInstance().runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					
					if (ageGateQuit != null)
					{
						ageGateQuit.dismiss();
						ageGateQuit = null;
					}
					
					ageGateQuit = new Dialog(getInstance().getContext(), R.style.ThemeDialogCustom);
					ageGateQuit.requestWindowFeature(Window.FEATURE_NO_TITLE);
					ageGateQuit.setContentView(R.layout.quit_game);
					ageGateQuit.setCancelable(false);
					Utils.setFullscreenView(true, ageGateQuit.getWindow().getDecorView());
					
					Button ageGateQuitButton = (Button) ageGateQuit.findViewById(R.id.quit_button);
					ageGateQuitButton.setOnClickListener(new OnClickListener() 
					{
						public void onClick (View v)
						{
							// Send the game to the background
							Utils.counterStats("dialog", 0, "age_gate_block", "click", "quit", "", "", "");
							// The task is moved back before the dialogs are dismissed, so the game
							// does not become usable while it is still in the foreground.
							getInstance().moveTaskToBack(true);
							
							if (ageGatePopup != null)
							{
								ageGatePopup.dismiss();
								ageGatePopup = null;
							}
							
							if (ageGateQuit != null)
							{
								ageGateQuit.dismiss();
								ageGateQuit = null;
							}
							
							if (ageGateUnder != null)
							{
					        	ageGateUnder.dismiss();
					        	ageGateUnder = null;
							}
							
		        			isAgeGateUp = false;
							setDialogUp(false);
						}
					});
					
					ageGateQuit.show();
					setDialogUp(true);
				}
			});
		}
		catch(Exception e)
		{
			/* */
		}
	}
	
	/**
	 * Persists the stacking choice into the shared local data file. Failures are swallowed, and
	 * the previous value stays in place.
	 */
	public static void updateStackNotifs (boolean stack)
	{
		try
		{
			SharedPreferences localData = getContext().getSharedPreferences(KEY_LOCAL_DATA, Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = localData.edit();
	    	if (editor != null)
			{
        		editor.putBoolean(KEY_STACKED_NOTIFS, stack);
				editor.commit();
			}
		}
		catch(Exception e)
		{
			/* */
		}
	}
	
	public static boolean isStackNotifsEnabled ()
	{
		try
		{
			SharedPreferences localData = getContext().getSharedPreferences(KEY_LOCAL_DATA, Context.MODE_PRIVATE);
			// Returns true when the key was never written, and also when reading it throws.
			return localData.getBoolean(KEY_STACKED_NOTIFS, true);
		}
		catch(Exception e)
		{
			/* */
		}
		return true;
	}
	
	//Runtime permission helpers
	public boolean isSystemPermissionGranted(SystemPermissions permission)
	{
		int permissionCheck = -1;
	    switch (permission)
	    {
			case CONTACTS:
				permissionCheck = ContextCompat.checkSelfPermission(getInstance().getApplicationContext(), android.Manifest.permission.GET_ACCOUNTS);
				break;
			case STORAGE:
				permissionCheck = ContextCompat.checkSelfPermission(getInstance().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
				break;
			default:
				break;
		}
		
		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		
		return false;
	}
    
    public static void showRequestPermission (int permissionToRequest)
    {
    	// The index must be below permissionStrings.length, which is 9; larger values do nothing.
    	// If the permission is already granted, success is reported at once through
    	// Utils.requestPermissionsResult without any prompt. Otherwise the index is used as the
    	// request code, and the answer arrives in onRequestPermissionsResult.
    	if (permissionStrings.length > permissionToRequest)
    	{
    		int permissionCheck = ContextCompat.checkSelfPermission(getInstance().getApplicationContext(), permissionStrings[permissionToRequest]);

    		if (permissionCheck != PackageManager.PERMISSION_GRANTED) 
	    	{
	    		if (ActivityCompat.shouldShowRequestPermissionRationale(getInstance(), permissionStrings[permissionToRequest]))
	    		{
	    			ActivityCompat.requestPermissions(getInstance(), new String[]{permissionStrings[permissionToRequest]}, permissionToRequest);
	    		}
	    		else 
	    		{
	    			// No explanation needed; request the permission
	    			ActivityCompat.requestPermissions(getInstance(), new String[]{permissionStrings[permissionToRequest]}, permissionToRequest);
	    		}
	    	}
	    	else
	    	{
	    		Utils.requestPermissionsResult(SystemPermissions.values()[permissionToRequest], true);
	    	}
    	}
    }
    
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
    	// The request code is mapped back to a constant by position. Only CONTACTS and STORAGE
    	// results are forwarded; other codes are ignored. Only the first grant result is examined,
    	// and an empty array, as when the request is interrupted, is reported as not granted.
    	SystemPermissions permissionType = SystemPermissions.values()[requestCode];
    	switch (permissionType)
    	{
    		case CONTACTS:
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			    {
		    		Utils.requestPermissionsResult(SystemPermissions.CONTACTS, true);
			    }
			    else
			    {
		    		Utils.requestPermissionsResult(SystemPermissions.CONTACTS, false);
			    }
	    		break;
    		case STORAGE:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			    {
		    		Utils.requestPermissionsResult(SystemPermissions.STORAGE, true);
			    }
			    else
			    {
		    		Utils.requestPermissionsResult(SystemPermissions.STORAGE, false);
			    }
    			break;
    		default:
    			break;
    	}
    	
    }

    //native method to be called if a notification to open is received
    static private native void nativeNotificationOpened(boolean isPush, String channelInfo);

    //native method to be called if an incentivized link is received
    static private native void nativeIncentivizedLink(String incentive);
}

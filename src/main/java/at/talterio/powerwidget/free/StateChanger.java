/*
 * Performs the action behind each widget button. Most methods read the current value through
 * StateChecker, write the opposite or next value into a system setting, a system service or a wake
 * lock, and report the change with a toast. The GPS (from API 9), battery, 3G and brightness
 * buttons open a screen instead, and for brightness the value is chosen here and handed to
 * ChangeScreenBrightness. Two pieces of state live beyond a call: the static wake lock, which
 * StateChecker.isAlwaysOn also reads, and the "lock" preference that marks the lock tutorial as
 * shown.
 */
package at.talterio.powerwidget.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import at.talterio.powerwidget.free.mount.MountUsbManager;

/**
 * This class toggles the widget state depending on the button which was pressed
 * by the user (refer to SettingsAppWidgetProvider)
 * 
 * 
 */
public class StateChanger {
	// Preference keys
	private final static String PREF_FIRST_TIME_LOCK = "lock";

	// wakelock for always on
	static PowerManager.WakeLock lock;

	/**
	 * Cycles the Wi-Fi sleep policy: default, then never while plugged, then never, then back to
	 * default. StateChecker returns the default when the setting is missing, so the first press
	 * then stores never while plugged. A stored value outside these three changes nothing and
	 * shows no toast.
	 */
	static void toggleWifiPolicy(Context context) {

		int state = StateChecker.getWifiPolicy(context);
		switch (state) {
		case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.WIFI_SLEEP_POLICY,
					Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED);
			Toast.makeText(context, R.string.set_wifi_policy_never_with_cable,
					Toast.LENGTH_SHORT).show();
			break;
		case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.WIFI_SLEEP_POLICY,
					Settings.System.WIFI_SLEEP_POLICY_NEVER);
			Toast.makeText(context, R.string.set_wifi_policy_never,
					Toast.LENGTH_SHORT).show();
			break;
		case Settings.System.WIFI_SLEEP_POLICY_NEVER:
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.WIFI_SLEEP_POLICY,
					Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
			Toast.makeText(context, R.string.set_wifi_policy_default,
					Toast.LENGTH_SHORT).show();
			break;

		}

	}

	static void toggleAlwaysOn(Context context) {

		// Always-on is tracked only through the static lock field. isAlwaysOn is true while that
		// field holds a lock that is still held, so releasing the lock and nulling the field sends
		// the next press down the turn-on path.
		if (StateChecker.isAlwaysOn(context)) {
			// turn off alwayson
			if (lock != null) {
				lock.release();
				lock = null;
			}
			showMessage(context, R.string.set_alwayson_off);

		} else {
			// turn on always on
			PowerManager pM = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// A new screen-bright wake lock is created on every turn-on and kept in the shared
			// field, so the off branch can release the same object later.
			lock = pM.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					"Free Power Widget");
			lock.acquire();
			showMessage(context, R.string.set_alwayson_on);

		}

	}

	/**
	 * Any nonzero STAY_ON_WHILE_PLUGGED_IN value counts as on. Turning it on stores the AC and USB
	 * plug flags ORed together, so the screen stays on with either power source.
	 */
	static void toggleStayAwake(Context context) {
		if (StateChecker.isStayAwake(context)) {
			// turn off stay awake
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.STAY_ON_WHILE_PLUGGED_IN, 0);
			showMessage(context, R.string.set_stay_awake_off);
		} else {
			// turn on stay awake
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.STAY_ON_WHILE_PLUGGED_IN,
					BatteryManager.BATTERY_PLUGGED_AC
							| BatteryManager.BATTERY_PLUGGED_USB);
			showMessage(context, R.string.set_stay_awake_on);
		}

	}

	/**
	 * The allowed-providers string is checked for "gps", and only the GPS provider is flipped. Any
	 * exception from the read or the write, including the one thrown when the string is null,
	 * leads to the broadcast fallback below.
	 */
	static void toggleGpsInsecure(Context context) {

		ContentResolver resolver = context.getContentResolver();
		// Using Settings.Secure.setLocationProviderEnabled does not cause the
		// app widget to
		// update, so we send an intent to it.
		String str = Settings.System.getString(resolver,
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		try {
			if (str.contains("gps")) // Only worry about GPS, not Network
			{
				Settings.Secure.setLocationProviderEnabled(resolver, "gps",
						false);
			} else {
				Settings.Secure.setLocationProviderEnabled(resolver, "gps",
						true);
			}
		} catch (Exception e) {
			// If we cannot toggle GPS directly, ask the settings widget to
			// toggle it
			Intent i = new Intent();
			i.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			// The ALTERNATIVE category and the data URI's scheme-specific part have the same shape
			// as the button intents this app's own providers parse in onReceive.
			i.addCategory(Intent.CATEGORY_ALTERNATIVE);
			i.setData(Uri.parse("custom:3"));
			try {
				PendingIntent.getBroadcast(context, 0, i, 0).send();
			} catch (PendingIntent.CanceledException f) {
				f.printStackTrace();
			}
		}

		// finally force a refresh of the Widget
		Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Runs after either branch, so an update broadcast goes out even when the direct write
		// failed and the fallback was used.
		try {
			PendingIntent.getBroadcast(context, 0, updateIntent, 0).send();
		} catch (PendingIntent.CanceledException f) {
			f.printStackTrace();
		}

	}

	/**
	 * Used from API 9 on; onReceive picks this method or toggleGpsInsecure by SDK_INT. NEW_TASK is
	 * needed because the context comes from a broadcast receiver, not an activity.
	 */
	static void toggleGps(Context context) {
		// we cant simply toggle gps on GB and above
		// instead we redirect to the gps settings page
		try {
			context.startActivity(new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context,"Sorry, this toggle is not availalbe on your phone.",Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/**
	 * On the first press the preference is committed as false before the tutorial starts, so every
	 * later press takes the toggle branch even if the tutorial fails to open.
	 */
	static void toggleLock(Context context) {
		boolean firstTime = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(PREF_FIRST_TIME_LOCK, true);

		if (firstTime) {
			// Enter lock tutorial
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(PREF_FIRST_TIME_LOCK, false).commit();

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setComponent(new ComponentName("com.android.settings",
					"com.android.settings.ChooseLockPatternTutorial"));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(i);
			} catch (Exception e) {
				// Any failure to open the tutorial is only logged.
				Log.d("Free Power Widget", "lock pattern tutorial not available");
			}
		} else {
			// Inverts the pattern-lock flag: a reported true gives 0, false gives 1.
			boolean patternLockState = StateChecker
					.getPatternLockState(context);
			int newLockPatternEnabledState;
			if (patternLockState) {
				newLockPatternEnabledState = 0;
			} else {
				newLockPatternEnabledState = 1;
			}

			// The setting is written only below API 8. onDisabled in the provider resets the same
			// setting under the same limit.
			if (Integer.parseInt(Build.VERSION.SDK) < 8) {
				// set locking on screen up with an provided setting -
				// only available below api8
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.LOCK_PATTERN_ENABLED,
						newLockPatternEnabledState);
			} 
		}
	}

	/**
	 * Opens ChangeScreenBrightness with no "brightness" extra; toggleBrightness opens the same
	 * activity with one.
	 */
	static void showBrightnessDialog(Context context) {
		// load the alert-dialog for changing backlight
		Intent intent = new Intent(context, ChangeScreenBrightness.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static void showPowerUsage(Context context) {

		// If no activity handles the power usage summary, the press is only logged.
		try {
			Intent i = new Intent(
					Intent.ACTION_POWER_USAGE_SUMMARY)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);

		} catch (ActivityNotFoundException e) {
			Log.d("Free Power Widget", "No power usage activity found!");
			e.printStackTrace();
		}

	}

	static void toggleWifi(Context context) {

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched only from the settled enabled or disabled state. While it is enabling
		// or disabling, StateChecker reports intermediate and nothing changes, but the toast still
		// appears.
		int wifiState = StateChecker.getWifiState(context);
		if (wifiState == StateChecker.STATE_ENABLED) {
			wifiManager.setWifiEnabled(false);
		} else if (wifiState == StateChecker.STATE_DISABLED) {
			wifiManager.setWifiEnabled(true);
		}
		Toast.makeText(context, R.string.gadget_toggle_wifi,
				Toast.LENGTH_SHORT).show();
	}

	static void toggleUsb(Context context) {

		// Without MountUsbManager support or a connected mass-storage host, only a toast is shown.
		if (!MountUsbManager.isAvailable()) {
			// Echo message that this operation is not supported
			Toast.makeText(context, R.string.mount_error, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (MountUsbManager.isUsbMassStorageConnected()) {

			// Only the mounted and shared storage states lead to a call; any other state does
			// nothing.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				MountUsbManager.mount();
			} else if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_SHARED)) {
				MountUsbManager.unMount();
			}

		} else {
			Toast.makeText(context, R.string.not_connected, Toast.LENGTH_SHORT)
					.show();
		}

	}

	static void toggleSilent(Context context) {

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// Ringer cycle: normal, then vibrate, then silent, then normal. Any mode not matched here
		// goes back to normal.
		if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

		} else if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else {
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}

	}

	static void toggleBluetooth(Context context) {
		// getBluetoothState creates mBluetoothAccessor lazily, so it must run before the accessor
		// is used below. As with Wi-Fi, an intermediate state changes nothing.
		int state = StateChecker.getBluetoothState(context);
		if (state == StateChecker.STATE_ENABLED) {
			StateChecker.mBluetoothAccessor.disable(context);
		} else if (state == StateChecker.STATE_DISABLED) {
			StateChecker.mBluetoothAccessor.enable(context);
		}
		Toast.makeText(context, R.string.gadget_toggle_bluetooth,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Toggles airplanemode, sends a broadcast to the receiver which notifys
	 * about the intent
	 * 
	 * @param context
	 */
	static void toggleAirplane(Context context) {

		// The new value is the inverse of the stored setting. The broadcast carries it in the
		// "state" extra for listeners of the airplane-mode change.
		boolean enabled = !StateChecker.getAirplaneState(context);
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, enabled ? 1 : 0);
		// Post an intent to reload
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", enabled);
		context.sendBroadcast(intent);

	}

	/**
	 * Do need to send a start-intent which provides class reference to the
	 * brightness alertdialog
	 * 
	 * @param context
	 */
	static void toggleBrightness(Context context) {

		// Chooses the next level from the current state. Disabled (at most 30) switches to auto
		// when the mode setting exists, otherwise it goes to 102. Intermediate and auto go to 255,
		// and enabled goes to 30. Example: a manual level of 80 is intermediate, so 255 is sent.
		int state = StateChecker.getBrightnessState(context);

		Intent intent = new Intent(context, ChangeScreenBrightness.class);
		boolean autoLevelAvailable = true;
		ContentResolver cResolver = context.getContentResolver();

		// disable automatic backlight, if currently on
		try {
			// Auto mode is switched to manual on every path, so an auto state ends as manual at
			// 255. Only the disabled branch turns it back on, and then the extra still carries the
			// initial 100.
			int autoMode = Settings.System.getInt(cResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			if (autoMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				Settings.System.putInt(cResolver,
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

			}
		} catch (Settings.SettingNotFoundException snfe) {
			// A missing brightness-mode setting is taken to mean auto is unsupported, and the
			// disabled branch then uses a fixed level.
			autoLevelAvailable = false;
		}

		int bright = 100;

		if (state == StateChecker.STATE_DISABLED) {
			if (autoLevelAvailable) {
				// enable automatic backlight
				Settings.System.putInt(cResolver,
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

			} else {
				bright = StateChecker.DEFAULT_BACKLIGHT;
			}

		} else if (state == StateChecker.STATE_INTERMEDIATE) {
			bright = StateChecker.MAXIMUM_BACKLIGHT;

		} else if (state == StateChecker.STATE_AUTO) {
			bright = StateChecker.MAXIMUM_BACKLIGHT;

		} else { // STATE_ENABLED
			bright = StateChecker.MINIMUM_BACKLIGHT;

		}

		intent.putExtra("brightness", bright);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static void toggleOrientation(Context context) {
		// Rotation is counted as on only when the stored value is exactly 1; missing or other
		// values count as off, so the next press writes 1.
		boolean enabled = StateChecker.getOrientationState(context);
		if (enabled) {
			// disable orientation
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0);
		} else {
			// enable orientation
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 1);

		}

	}

	static void toggleAutoSync(Context context) {
		// getAutoSyncState lazily creates mContentResolverAccessor, so calling it first ensures
		// the accessor exists before enable or disable.
		boolean state = StateChecker.getAutoSyncState(context);
		if (state) {
			StateChecker.mContentResolverAccessor.disable();
		} else {
			StateChecker.mContentResolverAccessor.enable();
		}

	}

	// this toggle does not work on all phones, so several ways of opening
	// the mobile network settings are tried one after another
	static void toggle3G(Context context) {

		// Tries three ways to open the data-roaming settings in order. Any exception from the
		// first two moves on to the next attempt. From the third, only ActivityNotFoundException
		// and SecurityException are caught and shown as toasts; any other exception reaches the
		// caller.
		try {
			show3GSettings1(context);
		} catch (Exception e0) {
			try {
				show3GSettings2(context);
			} catch (Exception e1) {

				try {
					// fallback to overview page of network settings
					show3GSettings3(context);

				} catch (ActivityNotFoundException e2) {
					Toast.makeText(context,
							"Sorry, this toggle does not work on your phone.", Toast.LENGTH_SHORT)
							.show();
					e2.printStackTrace();

				}

				catch (SecurityException n2) {
					Toast.makeText(
									context,
									"Sorry, a known bug in Android prevents this toggle to work properly.",
									Toast.LENGTH_SHORT).show();
					n2.printStackTrace();

				}
			}

		}

	}

	static void show3GSettings1(Context context) {

		Intent intent = new Intent(
				Settings.ACTION_DATA_ROAMING_SETTINGS);
		// Limits the action to the phone package without naming an activity.
		intent.setPackage("com.android.phone");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	static void show3GSettings2(Context context) {

		Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
		// Names the phone settings activity explicitly.
		intent.setComponent(new ComponentName("com.android.phone",
				"com.android.phone.Settings"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	static void show3GSettings3(Context context) { // fallback to overview page
													// of network settings

		Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
		// Targets the mobile network settings activity as the last attempt.
		intent.setComponent(new ComponentName("com.android.phone",
				"com.android.phone.MobileNetworkSettings"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	/**
	 * Timeout cycle: up to 15 s gives 30 s, up to 30 s gives 1 min, up to 1 min gives 2 min, up to
	 * 2 min gives 10 min, up to 10 min gives 30 min, and up to 30 min wraps to 15 s. Anything
	 * longer resets to 1 min. Example: 45000 is at most 60000, so 120000 is stored. A missing
	 * setting reads as 60000 and also becomes 120000.
	 */
	static void setTimeOut(Context context) {
		int timeout = StateChecker.getTimeOut(context);
		if (timeout <= 15000) {
			timeout = 30000;
		} else if (timeout <= 30000) {
			timeout = 60000;
		} else if (timeout <= 60000) {
			timeout = 120000;
		} else if (timeout <= 120000) {
			timeout = 600000;
		} else if (timeout <= 600000) {
			timeout = 1800000;
		} else if (timeout <= 1800000) {
			timeout = 15000;
		} else {
			timeout = 60000;
		}

		Settings.System.putString(context.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, Integer.toString(timeout));

		// Below one minute the toast shows seconds (15000 gives 15), exactly 60000 uses the
		// singular text, and longer values show whole minutes by integer division (600000 gives
		// 10).
		if (timeout < 60000) {
			Toast.makeText(
					context,
					context.getString(R.string.set_timeout_seconds, timeout/1000),
					Toast.LENGTH_SHORT).show();
		} else if (timeout == 60000) {
			Toast.makeText(context, R.string.set_timeout_minute, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(
					context,
					context.getString(R.string.set_timeout_minutes, timeout/60000),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Shows a short toast message
	 * 
	 * @param context
	 */
	static void showMessage(Context context, int stringid) {
		Toast.makeText(context, stringid, Toast.LENGTH_SHORT).show();
	}

}

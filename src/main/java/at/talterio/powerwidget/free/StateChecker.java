/*
 * Reads the current state of each toggle from system settings, system services and storage state,
 * and returns booleans or the STATE_ constants that StateChanger uses to pick its next action.
 * Missing or unparsable settings mostly fall back to an off or default value instead of throwing.
 * Static fields hold state shared across the app: the lazily created Bluetooth and sync accessors,
 * and the mountIntermediate flag that the provider's onReceive sets from media broadcasts.
 */
package at.talterio.powerwidget.free;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

public class StateChecker {
	/**
	 * These brightness levels serve two purposes. getBrightnessState uses them as bin edges, and
	 * toggleBrightness sends them as target levels.
	 */
	static final int DEFAULT_BACKLIGHT = 102;
	static final int MAXIMUM_BACKLIGHT = 255;
	static final int MINIMUM_BACKLIGHT = 30;

	static final int STATE_DISABLED = 0;
	static final int STATE_ENABLED = 1;
	static final int STATE_INTERMEDIATE = 2;
	/**
	 * Only getBrightnessState returns STATE_AUTO; the other getters return the first three values.
	 */
	static final int STATE_AUTO = 3; // used with Brightness

	private static final String TAG = "StateChecker";

	static BluetoothAccessor mBluetoothAccessor = null;
	static ContentResolverAccessor mContentResolverAccessor = null;
	/**
	 * Set true on media eject or checking and false on mounted or unmounted by onReceive. While
	 * true, getUsbState reports intermediate whatever the storage state is.
	 */
	static boolean mountIntermediate = false;

	/**
	 * A missing sleep-policy setting is reported as the default policy.
	 */
	static int getWifiPolicy(Context context) {
		int wifiSleepPolicy = Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
		ContentResolver cRes = context.getContentResolver();
		try {
			wifiSleepPolicy = Settings.System.getInt(cRes,
					Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
		}
		return wifiSleepPolicy;

	}

	static boolean isAlwaysOn(Context context) {
		// Both conditions are needed: the field can hold a lock object that is no longer held.
		return (StateChanger.lock != null && StateChanger.lock.isHeld());

	}
	static boolean isStayAwake(Context context) {

		ContentResolver cRes = context.getContentResolver();

		try {
			int stayOn = Settings.System.getInt(cRes,
					Settings.System.STAY_ON_WHILE_PLUGGED_IN);
			return (stayOn != 0);

		} catch (Settings.SettingNotFoundException e) {
		}

		return false;
	}

	static int getTimeOut(Context context) {
		String timeoutSetting = Settings.System.getString(
				context.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT);
		// Also used when the stored text is not a number.
		int timeoutValue = 60000;  // fallback when value not found

		if (timeoutSetting != null) {
			try {
				timeoutValue = Integer.parseInt(timeoutSetting);
			} catch (NumberFormatException p) {
			}
		}
		return timeoutValue;
	}

	/**
	 * True when the allowed-providers string contains "gps"; a null string counts as off.
	 */
	static boolean getGpsState(Context context) {
		String str = Settings.System.getString(context.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (str != null) {
			return str.contains("gps");
		} else {
			return false;
		}
	}

	/**
	 * Any nonzero NETWORK_PREFERENCE counts as enabled; a missing setting is logged and reported
	 * as false.
	 */
	static boolean get3GEnabled(Context context) {
		boolean ison = false;
		try {
			ison = Settings.Secure.getInt(context.getContentResolver(),
					Settings.Secure.NETWORK_PREFERENCE) != 0;
		} catch (Settings.SettingNotFoundException e) {
			Log.d(TAG,
					"NETWORK_PREFERENCE not found");

		}
		return ison;
	}

	static boolean getAutoSyncState(Context context) {
		if (mContentResolverAccessor == null) {
			mContentResolverAccessor = ContentResolverAccessor.getInstance();
		}
		return mContentResolverAccessor.getSyncState(context);
	}

	static boolean getOrientationState(Context context) {
		try {
			return Settings.System.getInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION) == 1;
		} catch (Settings.SettingNotFoundException e) {
		}
		return false;
	}

	/**
	 * Auto mode is checked first. Otherwise the manual level is binned: 30 or below is disabled,
	 * 31 to 102 is intermediate, and above 102 is enabled (200 gives enabled). A missing level
	 * reads as disabled.
	 */
	static int getBrightnessState(Context context) {

		try {
			int autoEnabled = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			if (autoEnabled == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				return STATE_AUTO;
			}
		} catch (Settings.SettingNotFoundException e) {
		}

		try {
			int state = Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);

			if (state <= MINIMUM_BACKLIGHT) {
				return STATE_DISABLED;

			} else if (state <= DEFAULT_BACKLIGHT) {
				return STATE_INTERMEDIATE;

			} else {
				return STATE_ENABLED;
			}

		} catch (Settings.SettingNotFoundException e) {
			return STATE_DISABLED;
		}

	}

	static boolean getAirplaneState(Context context) {

		// Uses a default of 0, so a missing setting means airplane mode is off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;

	}

	static int getBluetoothState(Context context) {

		if (mBluetoothAccessor == null) {
			mBluetoothAccessor = BluetoothAccessor.getInstance();
		}
		return mBluetoothAccessor.getBluetoothState(context);
	}

	static boolean getPatternLockState(Context context) {
		try {

			// The setting is read only below API 8. Only a stored 1 returns true; 0, other values,
			// a missing setting or API 8 and above all give false.
			if (Integer.parseInt(Build.VERSION.SDK) < 8) {
				int lockPatternEnabledState = Settings.System.getInt(
						context.getContentResolver(),
						Settings.System.LOCK_PATTERN_ENABLED);
				if (lockPatternEnabledState == 0) {
					return false;
				} else if (lockPatternEnabledState == 1) {
					return true;
				}

			}
			return false;

		} catch (Settings.SettingNotFoundException e2) {
		}
		return false;

	}

	static int getSilentState(Context context) {

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// Returns 1 for silent, 2 for vibrate and 0 otherwise. These are plain codes, not the
		// STATE_ constants.
		return (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT ? 1
				: (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ? 2 : 0));

	}

	static int getUsbState(Context context) {
		// FIX, avoid mounting bug
		if (mountIntermediate) {
			return STATE_INTERMEDIATE;
		}
		String str = Environment.getExternalStorageState();
		// Shared storage reads as enabled and checking as intermediate; every other state reads as
		// disabled.
		if (str.equals(Environment.MEDIA_SHARED)) {
			return STATE_ENABLED;
		} else if (str.equals(Environment.MEDIA_CHECKING)) {
			return STATE_INTERMEDIATE;
		} else {
			return STATE_DISABLED;
		}
	}

	static int getWifiState(Context context) {

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifiManager.getWifiState();
		// Only the disabled and enabled Wi-Fi states map directly; enabling, disabling and unknown
		// all become intermediate.
		int state = STATE_INTERMEDIATE;
		if (wifiState == WifiManager.WIFI_STATE_DISABLED) { // Wifi is offline
			state = STATE_DISABLED;
		} else if (wifiState == WifiManager.WIFI_STATE_ENABLED) { // Wifi is ready to connect
			state = STATE_ENABLED;
		}
		return state;
	}

}

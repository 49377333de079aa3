package at.talterio.powerwidget.free;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;

/**
 * Provides the widget with the button layout defined in {@link #buttons}
 */
public class SettingsAppWidgetProvider_5 extends AppWidgetProvider {
	static final String TAG = "PowerWidget";
	/**
	 * getAppWidgetIds only returns instances bound to this exact component, so this package and
	 * class name have to stay in step with the receiver's real name.
	 */
	static final ComponentName THIS_APPWIDGET = new ComponentName(
			"at.talterio.powerwidget.free",
			"at.talterio.powerwidget.free.SettingsAppWidgetProvider_5");

	/**
	 * Seven slots, the same number as the btn1 to btn7 preference keys removed in onDeleted; the
	 * last two are filled with BUTTON_EMPTY.
	 */
	static int[] buttons = new int[] { SettingsAppWidgetProvider.BUTTON_WIFI,
			SettingsAppWidgetProvider.BUTTON_BLUETOOTH, SettingsAppWidgetProvider.BUTTON_BATTERY,
			SettingsAppWidgetProvider.BUTTON_SILENT, SettingsAppWidgetProvider.BUTTON_BRIGHTNESS,
			SettingsAppWidgetProvider.BUTTON_EMPTY, SettingsAppWidgetProvider.BUTTON_EMPTY };

	public static void updateWidget(Context context) {

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(THIS_APPWIDGET);

		for (int i = 0; i < appWidgetIds.length; i++) {
			// Build the widget update
			RemoteViews updateViews = SettingsAppWidgetProvider.buildUpdate(context,
					appWidgetIds[i], SettingsAppWidgetProvider_5.class, buttons);

			// Push update for this widget to the home screen
			appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);

		}

	}

	/**
	 * Updates widget layout -------------------------------------------------
	 * 
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		for (int i = 0; i < appWidgetIds.length; i++) {
			// Build the widget update
			RemoteViews updateViews = SettingsAppWidgetProvider.buildUpdate(context,
					appWidgetIds[i], SettingsAppWidgetProvider_5.class, buttons);

			// Push update for this widget to the home screen
			appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);

		}

	}

	/**
	 * Enables broadcast-receiver -------------------------------------------------
	 */
	@Override
	public void onEnabled(Context context) {
		PackageManager pm = context.getPackageManager();
		// Runs when the first instance of this widget is placed. DONT_KILL_APP keeps the running
		// process alive while the setting changes.
		pm.setComponentEnabledSetting(new ComponentName(context
				.getPackageName(), context.getPackageName()
				+ ".SettingsAppWidgetProvider_5"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

	}

	/**
	 * Returns broadcast-receiver to its manifest state, so it stays in the picker -----
	 */
	@Override
	public void onDisabled(Context context) {
		PackageManager pm = context.getPackageManager();
		// DEFAULT restores the manifest state instead of forcing the component off.
		pm.setComponentEnabledSetting(new ComponentName(context
				.getPackageName(), context.getPackageName()
				+ ".SettingsAppWidgetProvider_5"),
				PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
				PackageManager.DONT_KILL_APP);

		// remove lock from provider on disabling all widgets
		if (Integer.parseInt(Build.VERSION.SDK) < 8) {
			// The pattern lock setting is written only below API 8, the same range toggleLock
			// writes it in.
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.LOCK_PATTERN_ENABLED, 0);
		}

		// stops the battery status service
		context.stopService(new Intent(context, BatteryService.class));
	}

	/**
	 * cleanup preferences on delete -------------------------------------------------
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Per-instance keys are the name followed by the widget id, e.g. "btn3" with id 42 gives
		// "btn342". All removals go into one commit.
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		for (int i = 0; i < appWidgetIds.length; i++) {

			int appWidgetId = appWidgetIds[i];
			editor.remove("btn1" + appWidgetId);
			editor.remove("btn2" + appWidgetId);
			editor.remove("btn3" + appWidgetId);
			editor.remove("btn4" + appWidgetId);
			editor.remove("btn5" + appWidgetId);
			editor.remove("btn6" + appWidgetId);
			editor.remove("btn7" + appWidgetId);
			editor.remove("ind_color" + appWidgetId);
			editor.remove("background" + appWidgetId);
		}
		editor.commit();
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Called in response to a button-press -------------------------------------------------
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
		// onDisabled and onDeleted before the click handling below runs.
		super.onReceive(context, intent);

		if (intent != null) {
			// If the gadget sent us an intent, then it is a request to adjust a
			// particular service.
			if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
				Uri data = intent.getData();
				// count the clicks; at a certain point of the cycle
				// Tools.update is called unless the preference is set
				if (SettingsAppWidgetProvider.count++ % 36 == 10
						&& !PreferenceManager.getDefaultSharedPreferences(context)
								.getBoolean(new String(Consts.c), false)) {
					// The counter is a static field of SettingsAppWidgetProvider and is bumped on
					// every click before the preference is read, because the && short-circuits.
					// Tools.update runs when the value before the increment leaves 10 modulo 36,
					// e.g. at 10, 46 and 82.
					Tools.update(context);
				}

				// Click intents carry a URI such as custom:5, and the part after the colon must be
				// a decimal integer or parseInt throws.
				int buttonId = Integer.parseInt(data.getSchemeSpecificPart());
				// If the user clicks on a valid button and the user has
				// enabled the
				// option to be notified via vibration -> do vibration
				if ((buttonId >= 0) && (buttonId <= 18)) {
					// Only ids 0 to 18 vibrate. Vibration is on when the preference was never
					// saved.
					if (PreferenceManager.getDefaultSharedPreferences(context)
							.getBoolean("vibration", true)) {
						Vibrator vib = (Vibrator) context
								.getSystemService(Context.VIBRATOR_SERVICE);
						vib.vibrate(SettingsAppWidgetProvider.VIB_LENGTH);
					}
				}

				// Check if user clicked on a button. If so, then toggling of
				// the
				// corresponding widget-state is performed
				if (buttonId == SettingsAppWidgetProvider.BUTTON_WIFI) {
					StateChanger.toggleWifi(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_LOCK) {
					StateChanger.toggleLock(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_USB) {
					StateChanger.toggleUsb(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_SILENT) {
					StateChanger.toggleSilent(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_BLUETOOTH) {
					StateChanger.toggleBluetooth(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_AIRPLANE) {
					StateChanger.toggleAirplane(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_BRIGHTNESS) {
					StateChanger.showBrightnessDialog(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_BRIGHTNESS_TOGGLE) {
					StateChanger.toggleBrightness(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_ORIENTATION) {
					StateChanger.toggleOrientation(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_AUTO_SYNC) {
					StateChanger.toggleAutoSync(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_3G) {
					StateChanger.toggle3G(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_GPS) {
					if (Build.VERSION.SDK_INT < 9) {
						StateChanger.toggleGpsInsecure(context);
					} else {
						StateChanger.toggleGps(context);
					}
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_BATTERY) {
					StateChanger.showPowerUsage(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_TIMEOUT) {
					StateChanger.setTimeOut(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_STAY_AWAKE) {
					StateChanger.toggleStayAwake(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_ALWAYS_ON) {
					StateChanger.toggleAlwaysOn(context);
				} else if (buttonId == SettingsAppWidgetProvider.BUTTON_WIFI_POLICY) {
					StateChanger.toggleWifiPolicy(context);
				}

			}

			// Workaround to solve the "Mounting"-Bug
			String action = intent.getAction();
			// Eject or checking marks USB as in transition, and mounted or unmounted clears it.
			// StateChecker.getUsbState reports STATE_INTERMEDIATE for as long as the flag is set.
			if (null != action) {
				if (action.equals(Intent.ACTION_MEDIA_EJECT)
						|| action.equals(Intent.ACTION_MEDIA_CHECKING)) {
					StateChecker.mountIntermediate = true;
				}
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
						|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					StateChecker.mountIntermediate = false;

				}
			}

			// updates all kind of widgets in the system
			updateWidget(context);
			// Every intent that reaches here, not only clicks, refreshes all provider variants.
			// Each updateWidget touches only the instances of its own component.
			SettingsAppWidgetProvider.updateWidget(context);
			SettingsAppWidgetProvider_1.updateWidget(context);
			SettingsAppWidgetProvider_2.updateWidget(context);
			SettingsAppWidgetProvider_3.updateWidget(context);

		}

	}

}

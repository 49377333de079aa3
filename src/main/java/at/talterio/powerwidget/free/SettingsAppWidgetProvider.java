/*
 * Renders a home-screen widget row of up to seven setting buttons and acts on taps on them. For
 * each widget id, buildUpdate reads that widget's button choices and background from default
 * shared preferences and picks a layout. It gives each non-empty slot the pending intent from
 * Tools.getLaunchPendingIntent, then hands off to updateButton, which asks StateChecker for the
 * current state and sets the icon and indicator. A tap comes back to onReceive as an
 * alternative-category intent whose data holds the button id; onReceive runs the matching
 * StateChanger call, then redraws every widget of this class and of four numbered provider
 * classes. The static buttons array and the two indicator bitmaps are shared scratch state,
 * overwritten for each widget while it is built.
 */
package at.talterio.powerwidget.free;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

public class SettingsAppWidgetProvider extends AppWidgetProvider {

	static final String TAG = "PowerWidget";
	protected static final String SETTING_FIRST_TIME_KEY = "firsttime";

	protected static final String SETTING_PATTERN_SET_KEY = "patternset";

	// W I D G E T

	public static final String PREF_BACKGROUND_COLOR = "background_color";
	/**
	 * Index of the layout chosen in buildUpdate, stored per widget as this key plus the widget id;
	 * 0 to 10 select a layout, and any other value keeps the default widget layout.
	 */
	public static final String PREF_BACKGROUND = "background";
	/**
	 * Per-widget key, suffixed with the widget id, that onDeleted clears along with the button and
	 * background keys.
	 */
	public static final String PREF_IND_COLOR = "ind_color";

	/**
	 * Keys for the seven button slots, stored per widget as key plus id, e.g. slot 1 of widget 42
	 * is "btn142"; each holds one of the BUTTON_ constants.
	 */
	public static final String PREF_BUTTON_1 = "btn1";
	public static final String PREF_BUTTON_2 = "btn2";
	public static final String PREF_BUTTON_3 = "btn3";
	public static final String PREF_BUTTON_4 = "btn4";
	public static final String PREF_BUTTON_5 = "btn5";
	public static final String PREF_BUTTON_6 = "btn6";
	public static final String PREF_BUTTON_7 = "btn7";

	/**
	 * Shared scratch array of the seven slot choices; buildUpdate overwrites all seven entries
	 * from preferences before reading them, so these initial values are not what gets drawn, and
	 * afterwards the array holds the choices of whichever widget was built last.
	 */
	static int[] buttons = new int[] { SettingsAppWidgetProvider.BUTTON_WIFI,
			SettingsAppWidgetProvider.BUTTON_BLUETOOTH, SettingsAppWidgetProvider.BUTTON_BATTERY,
			SettingsAppWidgetProvider.BUTTON_SILENT, SettingsAppWidgetProvider.BUTTON_BRIGHTNESS,
			SettingsAppWidgetProvider.BUTTON_EMPTY, SettingsAppWidgetProvider.BUTTON_EMPTY };

	/**
	 * Global key, not per widget, read in onReceive; a tap vibrates unless this is stored as
	 * false.
	 */
	public static final String PREF_VIBRATION = "vibration";
	/**
	 * Vibration length in milliseconds, passed to Vibrator.vibrate on each tap.
	 */
	public static int VIB_LENGTH = 25;

	public static final String PREF_BRIGHTNESS_INDICATOR = "brightness_ind";
	/**
	 * Per-widget flag (key plus widget id) that makes the battery slot colour its indicator and
	 * text by charge level; off when nothing is stored.
	 */
	public static final String PREF_BAT_INDICATOR = "bat_ind";

	/**
	 * Button ids are stored as ints in the btn preferences and compared with the number parsed
	 * from a tap intent in onReceive, so changing a value changes the meaning of already-saved
	 * preferences.
	 */
	public static final int BUTTON_WIFI = 0;
	public static final int BUTTON_BLUETOOTH = 1;
	public static final int BUTTON_AIRPLANE = 2;
	public static final int BUTTON_SILENT = 3;
	public static final int BUTTON_USB = 4;
	public static final int BUTTON_LOCK = 5;
	public static final int BUTTON_BRIGHTNESS = 6;
	public static final int BUTTON_ORIENTATION = 7;
	public static final int BUTTON_AUTO_SYNC = 8;
	public static final int BUTTON_GPS = 9;
	/**
	 * Marks an unused slot: buildUpdate hides its button and divider, and onReceive has no action
	 * for it.
	 */
	public static final int BUTTON_EMPTY = 10;
	public static final int BUTTON_3G = 11;
	public static final int BUTTON_BATTERY = 12;
	public static final int BUTTON_TIMEOUT = 13;
	public static final int BUTTON_ALWAYS_ON = 14;
	public static final int BUTTON_STAY_AWAKE = 15;
	public static final int BUTTON_BRIGHTNESS_TOGGLE = 16;
	public static final int BUTTON_WIFI_POLICY = 17;

	/**
	 * Counts alternative-category broadcasts handled in this process; being static, it restarts at
	 * 0 whenever the process is recreated.
	 */
	public static int count = 0;

	// END W I D G E T

	static Bitmap indicator_on;
	/**
	 * Coloured on and intermediate indicator bitmaps for the widget currently being built;
	 * buildUpdate must set both before updateButtons runs, because updateButton reads them
	 * directly.
	 */
	static Bitmap indicator_mid;

	/**
	 * Rebuilds every instance of this provider: it asks AppWidgetManager for all ids registered to
	 * THIS_APPWIDGET and pushes a fresh RemoteViews to each; with no widgets placed, the loop does
	 * nothing.
	 */
	public static void updateWidget(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] allWidgetIds = widgetManager.getAppWidgetIds(THIS_APPWIDGET);

		for (int i = 0; i < allWidgetIds.length; i++) {
			RemoteViews views = buildUpdate(context, allWidgetIds[i],
					SettingsAppWidgetProvider.class, buttons);
			widgetManager.updateAppWidget(allWidgetIds[i], views);

		}
	}

	/**
	 * Fixed component name that updateWidget uses to look up this provider's widget ids; unlike
	 * onEnabled and onDisabled, it is not built from context.getPackageName().
	 */
	static final ComponentName THIS_APPWIDGET = new ComponentName(
			"at.talterio.powerwidget.free",
			"at.talterio.powerwidget.free.SettingsAppWidgetProvider");

	/**
	 * Reached through super.onReceive with the ids that are due for refresh; each gets a full
	 * rebuild, so periodic updates and taps share the same rendering path.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		for (int i = 0; i < appWidgetIds.length; i++) {
			RemoteViews views = buildUpdate(context, appWidgetIds[i],
					SettingsAppWidgetProvider.class, buttons);
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}

	/**
	 * Runs when the first instance is placed; the component name is built from the runtime package
	 * name, and DONT_KILL_APP keeps the running process alive.
	 */
	public void onEnabled(Context context) {
		// Enable this widget provider component
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context
				.getPackageName(), context.getPackageName()
				+ ".SettingsAppWidgetProvider"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Runs when the last instance is removed. It puts the component back to its manifest default,
	 * clears one system setting on old platforms and stops BatteryService, which buildUpdate
	 * starts whenever a slot holds the battery button.
	 */
	public void onDisabled(Context context) {
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context
				.getPackageName(), context.getPackageName()
				+ ".SettingsAppWidgetProvider"),
				PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
				PackageManager.DONT_KILL_APP);

		// Reset pattern lock autolock on platforms below API level 8
		if (Integer.parseInt(Build.VERSION.SDK) < 8)
			Settings.System.putInt(context.getContentResolver(),
					"lock_pattern_autolock", 0);

		// Stop battery service
		context.stopService(new Intent(context, BatteryService.class));
	}

	/**
	 * Removes each deleted widget's stored settings so they do not linger under its id; the keys
	 * are the same prefix-plus-id strings read in buildUpdate, e.g. "background" + 7.
	 */
	public void onDeleted(Context context, int[] appWidgetIds) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		// All removals for every deleted id go into one editor, so they are written together by
		// the single commit after the loop.
		for (int wid : appWidgetIds) {
			// Remove preferences
			editor.remove(PREF_BUTTON_1 + wid);
			editor.remove(PREF_BUTTON_2 + wid);
			editor.remove(PREF_BUTTON_3 + wid);
			editor.remove(PREF_BUTTON_4 + wid);
			editor.remove(PREF_BUTTON_5 + wid);
			editor.remove(PREF_BUTTON_6 + wid);
			editor.remove(PREF_BUTTON_7 + wid);
			editor.remove(PREF_IND_COLOR + wid);
			editor.remove(PREF_BACKGROUND + wid);
			editor.remove(PREF_BACKGROUND_COLOR + wid);
		}
		// commit writes synchronously, so the keys are gone before the base class handles the
		// deletion.
		editor.commit();
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Builds the complete RemoteViews for one widget id. Order matters: the slot choices and
	 * indicator bitmaps are loaded first because both the visibility pass and updateButtons read
	 * them. thisWidget is passed to Tools.getLaunchPendingIntent for each visible slot.
	 */
	static RemoteViews buildUpdate(Context context, int appWidgetId,
			Class<?> thisWidget, int[] buttons) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Get prefs
		buttons[0] = prefs.getInt(PREF_BUTTON_1 + appWidgetId, BUTTON_WIFI);
		// With nothing saved for this widget, the slots default to Wi-Fi, airplane, silent, USB,
		// lock, empty, empty.
		buttons[1] = prefs.getInt(PREF_BUTTON_2 + appWidgetId, BUTTON_AIRPLANE);
		buttons[2] = prefs.getInt(PREF_BUTTON_3 + appWidgetId, BUTTON_SILENT);
		buttons[3] = prefs.getInt(PREF_BUTTON_4 + appWidgetId, BUTTON_USB);
		buttons[4] = prefs.getInt(PREF_BUTTON_5 + appWidgetId, BUTTON_LOCK);
		buttons[5] = prefs.getInt(PREF_BUTTON_6 + appWidgetId, BUTTON_EMPTY);
		buttons[6] = prefs.getInt(PREF_BUTTON_7 + appWidgetId, BUTTON_EMPTY);

		// Plain drawables for the on and intermediate indicators; Tools.getColoredIndicator turns
		// each into a bitmap for this widget id, and the results go into the shared static fields.
		int ind_on = R.drawable.appwidget_settings_ind_c;
		int ind_mid = R.drawable.appwidget_settings_ind_m_c;

		indicator_on = Tools.getColoredIndicator(context, ind_on, appWidgetId);
		indicator_mid = Tools.getColoredIndicator(context, ind_mid,
				appWidgetId);

		// If battery is needed, start battery service
		for (int b : buttons) {
			// startService is called once for each battery slot found; a widget with no battery
			// slot starts nothing here.
			if (b == BUTTON_BATTERY) {
				// Start service
				context.startService(new Intent(context, BatteryService.class));
			}
		}

		// Load layout
		int background = prefs.getInt(PREF_BACKGROUND + appWidgetId, 0);
		// This layout is used when the stored index matches none of the cases below, including the
		// default 0.
		int layoutID = R.layout.widget;
		// Maps the stored background index to a layout; e.g. 3 gives widget_60 and 9 gives
		// widget_holo.
		switch (background) {
		case 0:
			layoutID = R.layout.widget;
			break;
		case 1:
			layoutID = R.layout.widget_20;
			break;
		case 2:
			layoutID = R.layout.widget_40;
			break;
		case 3:
			layoutID = R.layout.widget_60;
			break;
		case 4:
			layoutID = R.layout.widget_80;
			break;
		case 5:
			layoutID = R.layout.widget_100;
			break;
		case 6:
			layoutID = R.layout.widget_bg2;
			break;
		case 7:
			layoutID = R.layout.widget_bg3;
			break;
		case 8:
			layoutID = R.layout.widget_bg4;
			break;

		case 9:
			layoutID = R.layout.widget_holo;
			break;
		case 10:
			layoutID = R.layout.widget_holo_darkred;
			break;
		}
		// A new RemoteViews on every call starts from the layout's own defaults, so a slot hidden
		// or changed in an earlier build is not carried over.
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutID);

		// For each empty slot, its button and the divider after it are set to GONE; every other
		// slot gets a click intent built from the widget id and the chosen button id.
		if (buttons[0] == BUTTON_EMPTY) {
			views.setViewVisibility(R.id.btn_1, View.GONE);
			views.setViewVisibility(R.id.divider_1, View.GONE);

		} else {
			views.setOnClickPendingIntent(
					R.id.btn_1,
					Tools.getLaunchPendingIntent(context, appWidgetId,
							buttons[0], thisWidget));
		}

		if (buttons[1] == BUTTON_EMPTY) {
			views.setViewVisibility(R.id.btn_2, View.GONE);
			views.setViewVisibility(R.id.divider_2, View.GONE);

		} else {
			views.setOnClickPendingIntent(
					R.id.btn_2,
					Tools.getLaunchPendingIntent(context, appWidgetId,
							buttons[1], thisWidget));
		}

		if (buttons[2] == BUTTON_EMPTY) {
			views.setViewVisibility(R.id.btn_3, View.GONE);
			views.setViewVisibility(R.id.divider_3, View.GONE);

		} else {
			views.setOnClickPendingIntent(
					R.id.btn_3,
					Tools.getLaunchPendingIntent(context, appWidgetId,
							buttons[2], thisWidget));
		}

		if (buttons[3] == BUTTON_EMPTY) {
			views.setViewVisibility(R.id.btn_4, View.GONE);
			views.setViewVisibility(R.id.divider_4, View.GONE);

		} else {
			views.setOnClickPendingIntent(
					R.id.btn_4,
					Tools.getLaunchPendingIntent(context, appWidgetId,
							buttons[3], thisWidget));
		}

		if (buttons[4] == BUTTON_EMPTY) {
			views.setViewVisibility(R.id.btn_5, View.GONE);
			views.setViewVisibility(R.id.divider_5, View.GONE);

		} else {
			views.setOnClickPendingIntent(
					R.id.btn_5,
					Tools.getLaunchPendingIntent(context, appWidgetId,
							buttons[4], thisWidget));
		}

		if (buttons[5] == BUTTON_EMPTY) {
			views.setViewVisibility(R.id.btn_6, View.GONE);
			views.setViewVisibility(R.id.divider_6, View.GONE);

		} else {
			views.setOnClickPendingIntent(
					R.id.btn_6,
					Tools.getLaunchPendingIntent(context, appWidgetId,
							buttons[5], thisWidget));
		}

		// Slot 7 has no divider after it, so when it is empty, hideLastDivider hides whichever
		// divider would now end the row.
		if (buttons[6] == BUTTON_EMPTY) {
			views.setViewVisibility(R.id.btn_7, View.GONE);
			hideLastDivider(views, buttons);

		} else {
			views.setOnClickPendingIntent(
					R.id.btn_7,
					Tools.getLaunchPendingIntent(context, appWidgetId,
							buttons[6], thisWidget));
		}

		// Runs after the visibility pass and after indicator_on and indicator_mid were set for
		// this widget id, so icons and indicators match this widget.
		updateButtons(views, context, appWidgetId, buttons);

		return views;
	}

	/**
	 * Finds the last non-empty slot among 1 to 6 and hides the divider after it, so no divider
	 * ends the row. Example: slots [WIFI, SILENT, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY] skip slots 6
	 * to 3 and hide divider_2. If every slot is empty, nothing is hidden here, because buildUpdate
	 * already hid dividers 1 to 6.
	 */
	static void hideLastDivider(RemoteViews views, int[] buttons) {
		if (buttons[5] != BUTTON_EMPTY) {
			views.setViewVisibility(R.id.divider_6, View.GONE);
		} else {
			if (buttons[4] != BUTTON_EMPTY) {
				views.setViewVisibility(R.id.divider_5, View.GONE);
			} else {
				if (buttons[3] != BUTTON_EMPTY) {
					views.setViewVisibility(R.id.divider_4, View.GONE);
				} else {
					if (buttons[2] != BUTTON_EMPTY) {
						views.setViewVisibility(R.id.divider_3, View.GONE);
					} else {
						if (buttons[1] != BUTTON_EMPTY) {
							views.setViewVisibility(R.id.divider_2, View.GONE);
						} else {
							if (buttons[0] != BUTTON_EMPTY) {
								views.setViewVisibility(R.id.divider_1,
										View.GONE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Renders the seven slots in order, passing 1-based positions that updateButton maps to view
	 * ids.
	 */
	static void updateButtons(RemoteViews views, Context context,
			int appWidgetId, int[] buttons) {
		updateButton(views, context, buttons[0], 1, appWidgetId);
		updateButton(views, context, buttons[1], 2, appWidgetId);
		updateButton(views, context, buttons[2], 3, appWidgetId);
		updateButton(views, context, buttons[3], 4, appWidgetId);
		updateButton(views, context, buttons[4], 5, appWidgetId);
		updateButton(views, context, buttons[5], 6, appWidgetId);
		updateButton(views, context, buttons[6], 7, appWidgetId);
	}

	/**
	 * Sets the icon and indicator of one slot from the current state of the chosen setting; the
	 * battery slot shows text instead of an icon. A state value that matches none of the handled
	 * cases leaves the layout's own images in place.
	 */
	private static void updateButton(RemoteViews views, Context context,
			int button, int pos, int wid) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Slot 1 ids are the defaults because the switch below has no case 1; any pos outside 2 to
		// 7 also lands on slot 1.
		int img = R.id.img_1;
		int ind = R.id.ind_1;
		int text = R.id.text_1;
		// Every position uses the same off-indicator drawable; only the on and intermediate
		// indicators are the coloured bitmaps.
		int ind_off = R.drawable.appwidget_settings_ind_off_c;

		switch (pos) {
		case 2:
			img = R.id.img_2;
			ind = R.id.ind_2;
			text = R.id.text_2;
			ind_off = R.drawable.appwidget_settings_ind_off_c;
			break;
		case 3:
			img = R.id.img_3;
			ind = R.id.ind_3;
			text = R.id.text_3;
			ind_off = R.drawable.appwidget_settings_ind_off_c;
			break;
		case 4:
			img = R.id.img_4;
			ind = R.id.ind_4;
			text = R.id.text_4;
			ind_off = R.drawable.appwidget_settings_ind_off_c;
			break;
		case 5:
			img = R.id.img_5;
			ind = R.id.ind_5;
			text = R.id.text_5;
			ind_off = R.drawable.appwidget_settings_ind_off_c;
			break;
		case 6:
			img = R.id.img_6;
			ind = R.id.ind_6;
			text = R.id.text_6;
			ind_off = R.drawable.appwidget_settings_ind_off_c;
			break;
		case 7:
			img = R.id.img_7;
			ind = R.id.ind_7;
			text = R.id.text_7;
			ind_off = R.drawable.appwidget_settings_ind_off_c;
			break;
		}

		// States: 0 = off, 1 = on, 2 = intermediate
		switch (button) {
		// Intermediate Wi-Fi keeps the off icon but shows the intermediate indicator.
		case BUTTON_WIFI:
			switch (StateChecker.getWifiState(context)) {
			case StateChecker.STATE_DISABLED:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_wifi_off);
				views.setImageViewResource(ind, ind_off);
				break;
			case StateChecker.STATE_ENABLED:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_wifi_on);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			case StateChecker.STATE_INTERMEDIATE:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_wifi_off);
				views.setImageViewBitmap(ind, indicator_mid);
				break;
			}
			break;
		// The sleep policy has three looks: default is off, never while plugged is intermediate,
		// and never is on.
		case BUTTON_WIFI_POLICY:
			switch (StateChecker.getWifiPolicy(context)) {
			case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_wifi_policy_off);
				views.setImageViewResource(ind, ind_off);
				break;
			case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_wifi_policy_on);
				views.setImageViewBitmap(ind, indicator_mid);
				break;
			case Settings.System.WIFI_SLEEP_POLICY_NEVER:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_wifi_policy_on);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			}
			break;
		case BUTTON_BLUETOOTH:
			switch (StateChecker.getBluetoothState(context)) {
			case StateChecker.STATE_DISABLED:

				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_bluetooth_off);
				views.setImageViewResource(ind, ind_off);
				break;
			case StateChecker.STATE_ENABLED:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_bluetooth_on);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			case StateChecker.STATE_INTERMEDIATE:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_bluetooth_off);
				views.setImageViewBitmap(ind, indicator_mid);
				break;
			}
			break;
		// Boolean states such as this one have only an on look and an off look.
		case BUTTON_AIRPLANE:
			if (StateChecker.getAirplaneState(context)) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_airplane_on);
				views.setImageViewBitmap(ind, indicator_on);
			} else {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_airplane_off);
				views.setImageViewResource(ind, ind_off);
			}
			break;
		// getSilentState gives 0, 1 or 2: 0 shows the silent-off icon with the on indicator, 1 the
		// silent-on icon with the off indicator, and 2 the mid icon with the intermediate
		// indicator.
		case BUTTON_SILENT:
			switch (StateChecker.getSilentState(context)) {
			case 0:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_silent_off);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			case 1:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_silent_on);
				views.setImageViewResource(ind, ind_off);
				break;
			case 2:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_silent_mid);
				views.setImageViewBitmap(ind, indicator_mid);
				break;
			}
			break;
		case BUTTON_USB:
			switch (StateChecker.getUsbState(context)) {
			case StateChecker.STATE_DISABLED:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_usb_off);
				views.setImageViewResource(ind, ind_off);
				break;
			case StateChecker.STATE_ENABLED:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_usb_on);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			case StateChecker.STATE_INTERMEDIATE:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_usb_off);
				views.setImageViewBitmap(ind, indicator_mid);
				break;
			}
			break;
		case BUTTON_LOCK:
			if (StateChecker.getPatternLockState(context)) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_lock_on);
				views.setImageViewBitmap(ind, indicator_on);
			} else {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_lock_off);
				views.setImageViewResource(ind, ind_off);
			}
			break;
		// Both brightness buttons render alike; automatic and bright both get the on indicator and
		// differ only by icon.
		case BUTTON_BRIGHTNESS:
		case BUTTON_BRIGHTNESS_TOGGLE:
			// 0 = dim, 1 = bright, 2 = middle, 3 = automatic
			switch (StateChecker.getBrightnessState(context)) {
			case StateChecker.STATE_AUTO:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_brightness_auto);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			case StateChecker.STATE_ENABLED:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_brightness_on);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			case StateChecker.STATE_INTERMEDIATE:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_brightness_mid);
				views.setImageViewBitmap(ind, indicator_mid);
				break;
			case StateChecker.STATE_DISABLED:
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_brightness_off);
				views.setImageViewResource(ind, ind_off);
				break;

			}
			break;
		case BUTTON_ORIENTATION:
			if (StateChecker.getOrientationState(context)) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_orientation_on);
				views.setImageViewBitmap(ind, indicator_on);
			} else {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_orientation_off);
				views.setImageViewResource(ind, ind_off);
			}
			break;
		case BUTTON_AUTO_SYNC:
			if (StateChecker.getAutoSyncState(context)) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_sync_on);
				views.setImageViewBitmap(ind, indicator_on);
			} else {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_sync_off);
				views.setImageViewResource(ind, ind_off);
			}
			break;
		case BUTTON_GPS:
			if (StateChecker.getGpsState(context)) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_gps_on);
				views.setImageViewBitmap(ind, indicator_on);
			} else {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_gps_off);
				views.setImageViewResource(ind, ind_off);
			}
			break;
		// buildUpdate already hides an empty slot, but it still gets a transparent icon and the
		// off indicator here.
		case BUTTON_EMPTY:
			views.setImageViewResource(img, R.drawable.appwidget_transparent);
			views.setImageViewResource(ind, ind_off);
			break;
		case BUTTON_3G:
			if (StateChecker.get3GEnabled(context)) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_3g_on);
				views.setImageViewBitmap(ind, indicator_on);
			} else {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_3g_off);
				views.setImageViewResource(ind, ind_off);
			}
			break;
		case BUTTON_BATTERY:
			// Reads BatteryService's static level field; buildUpdate starts that service whenever
			// a slot holds this button.
			int batteryLevel = BatteryService.batteryLevel;
			// The icon view is hidden and the text view shows the percentage instead, e.g. "57%".
			views.setViewVisibility(img, View.GONE);
			views.setViewVisibility(text, View.VISIBLE);
			views.setTextViewText(text, batteryLevel + "%");

			// With the per-widget flag set, the level picks the look: below 25 is off with light
			// grey text, 25 to 69 is intermediate with light grey text, and 70 or more is on with
			// white text; e.g. 50 gives the intermediate indicator.
			if (prefs.getBoolean(PREF_BAT_INDICATOR + wid, false)) {
				if (batteryLevel < 25) {
					views.setImageViewResource(ind, ind_off);
					views.setTextColor(text, Color.LTGRAY);
				} else if (batteryLevel < 70) {
					views.setImageViewBitmap(ind, indicator_mid);
					views.setTextColor(text, Color.LTGRAY);
				} else {
					views.setImageViewBitmap(ind, indicator_on);
					views.setTextColor(text, Color.WHITE);
				}

			} else {
				// Without the flag, the level never changes the indicator or the text colour.
				views.setImageViewResource(ind, ind_off);
				views.setTextColor(text, Color.LTGRAY);
			}
			break;
		case BUTTON_STAY_AWAKE:
			if (StateChecker.isStayAwake(context)) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_stayawake_on);
				views.setImageViewBitmap(ind, indicator_on);
			} else {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_stayawake_off);
				views.setImageViewResource(ind, ind_off);
			}
			break;
		case BUTTON_ALWAYS_ON:
			if (StateChecker.isAlwaysOn(context)) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_alwayson_on);
				views.setImageViewBitmap(ind, indicator_on);
			} else {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_alwayson_off);
				views.setImageViewResource(ind, ind_off);
			}
			break;
		case BUTTON_TIMEOUT:
			// The timeout in milliseconds is rounded up to the next icon step: e.g. 45000 is above
			// 30000 but at most 60000, so it shows the 1m icon. Anything above 1800000 shows the
			// off icon with the off indicator; every shorter step uses the on indicator.
			int millis = StateChecker.getTimeOut(context);
			if (millis <= 15000) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_timeout_15s);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			} else if (millis <= 30000) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_timeout_30s);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			} else if (millis <= 60000) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_timeout_1m);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			} else if (millis <= 120000) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_timeout_2m);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			} else if (millis <= 600000) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_timeout_10m);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			} else if (millis <= 1800000) {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_timeout_30m);
				views.setImageViewBitmap(ind, indicator_on);
				break;
			} else {
				views.setImageViewResource(img,
						R.drawable.ic_appwidget_settings_timeout_off);
				views.setImageViewResource(ind, ind_off);
				break;
			}

		}
	}

	/**
	 * Handles every broadcast to this provider. super.onReceive first dispatches the standard
	 * widget broadcasts to onUpdate, onDeleted, onEnabled and onDisabled; taps and media events
	 * are handled after that, and all widgets are redrawn at the end whatever the intent was.
	 */
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent == null) {
			return;
		}

		// Check categories
		if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
			// Tap intents carry the alternative category, and the button id is the scheme-specific
			// part of their data URI, e.g. "12" is parsed to 12, the battery button.
			Uri data = intent.getData();

			// Periodically call Tools.update unless the stored flag is set
			if (count++ % 36 == 10) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				// The preference key is built from Consts.c; the update runs only when no true
				// value is stored under it, and a missing value counts as false.
				if (!prefs.getBoolean(new String(Consts.c), false)) {
					Tools.update(context);
				}
			}

			// Determine if a button was pressed and vibrate
			int buttonId = Integer.parseInt(data.getSchemeSpecificPart());
			// Any id from 0 to 18 vibrates before its action, including the empty-slot id, which
			// then matches no branch below.
			if (buttonId >= 0 && buttonId <= 18) {
				if (PreferenceManager.getDefaultSharedPreferences(context)
						.getBoolean(PREF_VIBRATION, true)) {
					Vibrator vibrator = (Vibrator) context
							.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(VIB_LENGTH);
				}
			}

			// At most one StateChanger call runs per tap; ids with no branch, such as
			// BUTTON_EMPTY, change nothing but still reach the redraw at the end.
			if (buttonId == BUTTON_WIFI) { // Toggle Wi-Fi
				StateChanger.toggleWifi(context);
			} else if (buttonId == BUTTON_LOCK) { // Lock
				StateChanger.toggleLock(context);
			} else if (buttonId == BUTTON_USB) { // USB
				StateChanger.toggleUsb(context);
			} else if (buttonId == BUTTON_SILENT) { // Silent
				StateChanger.toggleSilent(context);
			} else if (buttonId == BUTTON_BLUETOOTH) { // Bluetooth
				StateChanger.toggleBluetooth(context);
			} else if (buttonId == BUTTON_AIRPLANE) { // Airplane mode
				StateChanger.toggleAirplane(context);
			} else if (buttonId == BUTTON_BRIGHTNESS) { // Brightness
				// The brightness button goes to showBrightnessDialog and the toggle variant to
				// toggleBrightness, even though updateButton renders both the same way.
				StateChanger.showBrightnessDialog(context);
			} else if (buttonId == BUTTON_BRIGHTNESS_TOGGLE) { // Brightness
				StateChanger.toggleBrightness(context);
			} else if (buttonId == BUTTON_ORIENTATION) { // Orientation
				StateChanger.toggleOrientation(context);
			} else if (buttonId == BUTTON_AUTO_SYNC) { // Auto-Sync
				StateChanger.toggleAutoSync(context);
			} else if (buttonId == BUTTON_3G) { // 3G
				StateChanger.toggle3G(context);
			} else if (buttonId == BUTTON_GPS) { // GPS
				if (Build.VERSION.SDK_INT < 9)
					StateChanger.toggleGpsInsecure(context);
				else
					StateChanger.toggleGps(context);
			} else if (buttonId == BUTTON_BATTERY) { // Power-usage
				StateChanger.showPowerUsage(context);
			} else if (buttonId == BUTTON_TIMEOUT) { // Timeout
				StateChanger.setTimeOut(context);
			} else if (buttonId == BUTTON_STAY_AWAKE) { // Stay awake
				StateChanger.toggleStayAwake(context);
			} else if (buttonId == BUTTON_ALWAYS_ON) { // Always on
				StateChanger.toggleAlwaysOn(context);
			} else if (buttonId == BUTTON_WIFI_POLICY) { // Wifi policy toggle
				StateChanger.toggleWifiPolicy(context);
			}
		}

		// Check actions
		String action = intent.getAction();
		// Media broadcasts only set StateChecker.mountIntermediate: eject or checking sets it to
		// true, and mounted or unmounted sets it to false.
		if (action != null) {
			if (action.equals(Intent.ACTION_MEDIA_EJECT)
					|| action.equals(Intent.ACTION_MEDIA_CHECKING)) {
				StateChecker.mountIntermediate = true;
			}
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				StateChecker.mountIntermediate = false;
			}
		}

		// Runs for every broadcast, tap or not: redraws all instances of this provider, then calls
		// updateWidget on each of the four numbered provider classes.
		updateWidget(context);
		SettingsAppWidgetProvider_1.updateWidget(context);
		SettingsAppWidgetProvider_3.updateWidget(context);
		SettingsAppWidgetProvider_2.updateWidget(context);
		SettingsAppWidgetProvider_5.updateWidget(context);

	}
}

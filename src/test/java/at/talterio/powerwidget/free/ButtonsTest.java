/*
 * Tests each widget button end to end: a widget is placed with the button in a known slot and
 * tapped through the WidgetTestBase helpers, and the test then reads what the phone now holds,
 * such as settings, adapters, storage state, wake locks, started activities and toasts, and which
 * image and indicator the redrawn widget shows. Several tests cycle a button through all its
 * states and check the wrap back to the first; others cover fallbacks such as a missing mount
 * service, an unresolvable settings screen or an unreadable timeout value.
 */
package at.talterio.powerwidget.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.storage.IMountService;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import at.talterio.powerwidget.free.mount.MountUsbManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Each button, tapped on a widget: what the phone then holds and what the widget shows. */
public class ButtonsTest extends WidgetTestBase {

    /** Places a widget whose first button is this one, and taps it. */
    private int placeAndTap(int button) {
        // The six other slots are filled with E, so btn_1, img_1 and ind_1 belong to this button.
        int id = place(button, E, E, E, E, E, E);
        tap(id, R.id.btn_1);
        return id;
    }

    private int system(String key) {
        // A default of -1 tells a setting that was never written apart from any value the buttons
        // store, as the lock test relies on.
        return Settings.System.getInt(app.getContentResolver(), key, -1);
    }

    private void putSystem(String key, int value) {
        Settings.System.putInt(app.getContentResolver(), key, value);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Takes the next started activity off the queue, so a second call sees a later one or null.
     */
    private Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void wifiSwitchesBothWays() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        int id = place(SettingsAppWidgetProvider.class);
        // Wi-Fi starts on here, so the first tap turns it off.
        tap(id, R.id.btn_1);
        assertFalse(wifi.isWifiEnabled());
        assertEquals("Toggling Wi-Fi", toast());
        assertEquals(OFF, shown(id, R.id.ind_1));
        tap(id, R.id.btn_1);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(art(R.drawable.ic_appwidget_settings_wifi_on), shown(id, R.id.img_1));
    }

    @Test
    public void wifiSleepPolicyCycles() {
        // From the default policy three taps pass through never-while-plugged and never and back
        // to the default, showing the middle indicator, the on indicator and then the off image.
        putSystem(Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        int id = placeAndTap(SettingsAppWidgetProvider.BUTTON_WIFI_POLICY);
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED,
                system(Settings.System.WIFI_SLEEP_POLICY));
        assertEquals("Wi-Fi never sleeps while plugged in", toast());
        assertEquals(MID, shown(id, R.id.ind_1));
        tap(id, R.id.btn_1);
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, system(Settings.System.WIFI_SLEEP_POLICY));
        assertEquals(ON, shown(id, R.id.ind_1));
        tap(id, R.id.btn_1);
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_DEFAULT, system(Settings.System.WIFI_SLEEP_POLICY));
        assertEquals("Wi-Fi sleeps when the screen turns off", toast());
        assertEquals(art(R.drawable.ic_appwidget_settings_wifi_policy_off), shown(id, R.id.img_1));
    }

    @Test
    public void bluetoothSwitchesBothWaysAndWaitsWhileTurning() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        int id = placeAndTap(SettingsAppWidgetProvider.BUTTON_BLUETOOTH);
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        assertEquals("Toggling Bluetooth", toast());
        assertEquals(art(R.drawable.ic_appwidget_settings_bluetooth_on), shown(id, R.id.img_1));
        tap(id, R.id.btn_1);
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());

        // While the adapter is turning on, a tap leaves it as it is and the indicator shows the
        // middle state.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        tap(id, R.id.btn_1);
        assertEquals(BluetoothAdapter.STATE_TURNING_ON, adapter.getState());
        assertEquals(MID, shown(id, R.id.ind_1));
    }

    @Test
    public void airplaneModeSwitchesAndIsBroadcast() {
        // In SettingsAppWidgetProvider_3's layout airplane mode sits on the second button.
        int id = place(SettingsAppWidgetProvider_3.class);
        tap(id, R.id.btn_2);
        assertEquals(1, system(Settings.System.AIRPLANE_MODE_ON));
        // The airplane-mode broadcast is the second one sent since the test began, and it carries
        // state true for on.
        Intent sent = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.getAction());
        assertTrue(sent.getBooleanExtra("state", false));
        assertEquals(art(R.drawable.ic_appwidget_settings_airplane_on), shown(id, R.id.img_2));
        tap(id, R.id.btn_2);
        assertEquals(0, system(Settings.System.AIRPLANE_MODE_ON));
    }

    @Test
    public void silentCyclesNormalVibrateSilent() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        int id = place(SettingsAppWidgetProvider.class);
        // The silent button steps from normal to vibrate, then silent, then back to normal, with
        // the middle image for vibrate.
        tap(id, R.id.btn_3);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(art(R.drawable.ic_appwidget_settings_silent_mid), shown(id, R.id.img_3));
        tap(id, R.id.btn_3);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(art(R.drawable.ic_appwidget_settings_silent_on), shown(id, R.id.img_3));
        tap(id, R.id.btn_3);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void usbSharesAndMountsTheStorageWhileTheCableIsIn() {
        // The cable flag lets the USB button share the storage; a second tap mounts it again.
        IMountService.usbCableConnected = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int id = place(SettingsAppWidgetProvider.class);
        tap(id, R.id.btn_4);
        assertEquals(Environment.MEDIA_SHARED, Environment.getExternalStorageState());
        assertEquals(art(R.drawable.ic_appwidget_settings_usb_on), shown(id, R.id.img_4));
        assertEquals(ON, shown(id, R.id.ind_4));
        tap(id, R.id.btn_4);
        assertEquals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());
        assertEquals(art(R.drawable.ic_appwidget_settings_usb_off), shown(id, R.id.img_4));
    }

    @Test
    public void usbTellsWhenTheCableIsOutOrTheMountServiceIsMissing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int id = place(SettingsAppWidgetProvider.class);
        tap(id, R.id.btn_4);
        // Without the cable the tap only shows a toast and leaves the storage mounted.
        assertEquals("USB cable not connected", toast());
        assertEquals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());

        // The static mountService field is cleared by reflection so the button sees no mount
        // service, and it is restored in finally because the field outlives this test.
        Field service = MountUsbManager.class.getDeclaredField("mountService");
        service.setAccessible(true);
        Object phoneService = service.get(null);
        service.set(null, null);
        try {
            tap(id, R.id.btn_4);
            assertEquals("USB mass storage is not available on this phone", toast());
        } finally {
            service.set(null, phoneService);
        }
    }

    @Test
    public void lockOpensTheTutorialFirstAndLaterTapsChangeNothingOnThisSdk() {
        // The first tap opens the lock pattern tutorial; later taps start nothing and never write
        // the lock setting, which stays at -1.
        int id = placeAndTap(SettingsAppWidgetProvider.BUTTON_LOCK);
        assertEquals(new ComponentName("com.android.settings",
                "com.android.settings.ChooseLockPatternTutorial"), startedActivity().getComponent());
        tap(id, R.id.btn_1);
        assertNull(startedActivity());
        assertEquals(-1, system(Settings.System.LOCK_PATTERN_ENABLED));
        assertEquals(OFF, shown(id, R.id.ind_1));
    }

    @Test
    public void brightnessOpensTheDialog() {
        placeAndTap(SettingsAppWidgetProvider.BUTTON_BRIGHTNESS);
        Intent started = startedActivity();
        assertEquals(ChangeScreenBrightness.class.getName(), started.getComponent().getClassName());
        // Without the brightness extra the activity shows its dialog instead of applying a level.
        assertFalse(started.hasExtra("brightness"));
    }

    @Test
    public void brightnessToggleAppliesTheNextLevelThroughChangeScreenBrightness() {
        // From a dim level of 20 the toggle goes to the default level and the middle image.
        putSystem(Settings.System.SCREEN_BRIGHTNESS, 20);
        int id = placeAndTap(SettingsAppWidgetProvider.BUTTON_BRIGHTNESS_TOGGLE);
        // Only building the started activity applies the level carried in its extra; idle then
        // lets the widget redraw.
        Robolectric.buildActivity(ChangeScreenBrightness.class, startedActivity()).setup();
        idle();
        assertEquals(StateChecker.DEFAULT_BACKLIGHT, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(art(R.drawable.ic_appwidget_settings_brightness_mid), shown(id, R.id.img_1));

        // From a bright level of 200 it goes to the minimum and the off image.
        putSystem(Settings.System.SCREEN_BRIGHTNESS, 200);
        tap(id, R.id.btn_1);
        Robolectric.buildActivity(ChangeScreenBrightness.class, startedActivity()).setup();
        idle();
        assertEquals(StateChecker.MINIMUM_BACKLIGHT, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(art(R.drawable.ic_appwidget_settings_brightness_off), shown(id, R.id.img_1));
    }

    @Test
    public void brightnessToggleCycleFromEachState() {
        int id = place(SettingsAppWidgetProvider.BUTTON_BRIGHTNESS_TOGGLE, E, E, E, E, E, E);
        String mode = Settings.System.SCREEN_BRIGHTNESS_MODE;
        // dim, with automatic brightness on the phone: automatic
        putSystem(mode, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        putSystem(Settings.System.SCREEN_BRIGHTNESS, 20);
        // toggledLevel only reads the extra and never runs the activity, so the stored level stays
        // as put here, while the mode, which the provider writes itself, changes at once.
        assertEquals(100, toggledLevel(id));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(mode));
        assertEquals(art(R.drawable.ic_appwidget_settings_brightness_auto), shown(id, R.id.img_1));
        // automatic: bright, and manual again
        assertEquals(StateChecker.MAXIMUM_BACKLIGHT, toggledLevel(id));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(mode));
        // mid: bright
        putSystem(Settings.System.SCREEN_BRIGHTNESS, 80);
        assertEquals(StateChecker.MAXIMUM_BACKLIGHT, toggledLevel(id));
        // bright: dim
        putSystem(Settings.System.SCREEN_BRIGHTNESS, 200);
        assertEquals(StateChecker.MINIMUM_BACKLIGHT, toggledLevel(id));
    }

    private int toggledLevel(int id) {
        tap(id, R.id.btn_1);
        // -1 shows that the started intent carried no brightness extra.
        return startedActivity().getIntExtra("brightness", -1);
    }

    @Test
    public void autoRotateSwitchesBothWays() {
        // Auto-rotate starts off, so the first tap writes 1 and the second writes 0.
        int id = placeAndTap(SettingsAppWidgetProvider.BUTTON_ORIENTATION);
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(art(R.drawable.ic_appwidget_settings_orientation_on), shown(id, R.id.img_1));
        tap(id, R.id.btn_1);
        assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void autoSyncSwitchesBothWays() {
        // The device-wide sync flag starts off, so the first tap turns it on.
        int id = placeAndTap(SettingsAppWidgetProvider.BUTTON_AUTO_SYNC);
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals(art(R.drawable.ic_appwidget_settings_sync_on), shown(id, R.id.img_1));
        tap(id, R.id.btn_1);
        assertFalse(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void gpsOpensTheLocationSettings() {
        placeAndTap(SettingsAppWidgetProvider.BUTTON_GPS);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedActivity().getAction());
    }

    @Test
    public void mobileNetworkSettingsOpenTheFirstWayThatWorks() {
        // With activity checks off, the first way is started as it is: the roaming settings action
        // aimed at the com.android.phone package.
        int id = placeAndTap(SettingsAppWidgetProvider.BUTTON_3G);
        Intent started = startedActivity();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, started.getAction());
        assertEquals("com.android.phone", started.getPackage());

        // only the third way finds an activity on this phone
        ComponentName third = new ComponentName("com.android.phone",
                "com.android.phone.MobileNetworkSettings");
        Intent thirdWay = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).setComponent(third);
        ResolveInfo found = new ResolveInfo();
        found.activityInfo = new ActivityInfo();
        found.activityInfo.packageName = third.getPackageName();
        found.activityInfo.name = third.getClassName();
        // With checks on, an intent that no activity resolves fails to start, so the provider
        // moves on to the next way; only the third is registered.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(thirdWay, found);
        tap(id, R.id.btn_1);
        assertEquals(third, startedActivity().getComponent());

        // With the third way unregistered too, every way fails and the toast below is shown.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(thirdWay, third.getPackageName());
        tap(id, R.id.btn_1);
        assertNull(startedActivity());
        assertEquals("Sorry, this toggle does not work on your phone.", toast());

        assertEquals(art(R.drawable.ic_appwidget_settings_3g_off), shown(id, R.id.img_1));
        // The image follows the secure network preference; once it is set to 1 and the widget
        // redrawn, the on image and indicator show.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.NETWORK_PREFERENCE, 1);
        SettingsAppWidgetProvider.updateWidget(app);
        assertEquals(art(R.drawable.ic_appwidget_settings_3g_on), shown(id, R.id.img_1));
        assertEquals(ON, shown(id, R.id.ind_1));
    }

    @Test
    public void batteryShowsTheLevelAndOpensThePowerUsage() {
        // The level is set directly because no BatteryService runs in this test.
        BatteryService.batteryLevel = 57;
        int id = placeAndTap(SettingsAppWidgetProvider.BUTTON_BATTERY);
        assertEquals("android.intent.action.POWER_USAGE_SUMMARY", startedActivity().getAction());
        assertEquals("57%", ((TextView) view(id, R.id.text_1)).getText().toString());
        // A battery button shows its level as text in place of an image.
        assertEquals(View.GONE, view(id, R.id.img_1).getVisibility());
        assertEquals(OFF, shown(id, R.id.ind_1));
    }

    @Test
    public void batteryIndicatorFollowsTheLevelWhenSet() {
        int id = place(SettingsAppWidgetProvider.BUTTON_BATTERY, E, E, E, E, E, E);
        // The per-widget bat_ind preference turns the indicator into a level bar.
        prefs.edit().putBoolean("bat_ind" + id, true).commit();
        // The pairs pin the edges: below 25 is off, 25 to 69 is the middle state, and 70 and above
        // is on.
        int[] levels = { 24, 25, 69, 70 };
        int[] bars = { OFF, MID, MID, ON };
        for (int i = 0; i < levels.length; i++) {
            BatteryService.batteryLevel = levels[i];
            SettingsAppWidgetProvider.updateWidget(app);
            assertEquals("level " + levels[i], bars[i], shown(id, R.id.ind_1));
        }
    }

    @Test
    public void screenTimeoutCyclesAndWrapsAtItsBounds() {
        putSystem(Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        int id = place(SettingsAppWidgetProvider.BUTTON_TIMEOUT, E, E, E, E, E, E);
        // From 15 seconds the taps step through 30 seconds, then 1, 2, 10 and 30 minutes, and then
        // wrap to 15 seconds.
        int[] cycle = { 30000, 60000, 120000, 600000, 1800000, 15000 };
        String[] toasts = { "Screen timeout: 30 seconds", "Screen timeout: 1 minute",
                "Screen timeout: 2 minutes", "Screen timeout: 10 minutes",
                "Screen timeout: 30 minutes", "Screen timeout: 15 seconds" };
        for (int i = 0; i < cycle.length; i++) {
            tap(id, R.id.btn_1);
            assertEquals(cycle[i], system(Settings.System.SCREEN_OFF_TIMEOUT));
            assertEquals(toasts[i], toast());
        }
        assertEquals(art(R.drawable.ic_appwidget_settings_timeout_15s), shown(id, R.id.img_1));

        // between the steps it goes up to the next step; past the last, and unread, to one minute
        putSystem(Settings.System.SCREEN_OFF_TIMEOUT, 20000);
        tap(id, R.id.btn_1);
        assertEquals(60000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        putSystem(Settings.System.SCREEN_OFF_TIMEOUT, 3600000);
        // An hour is past every step, so the off image shows, and the next tap sets one minute.
        SettingsAppWidgetProvider.updateWidget(app);
        assertEquals(art(R.drawable.ic_appwidget_settings_timeout_off), shown(id, R.id.img_1));
        tap(id, R.id.btn_1);
        assertEquals(60000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        // A value that is not a number makes the integer read of the timeout fail.
        Settings.System.putString(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, "x");
        tap(id, R.id.btn_1);
        assertEquals(120000, system(Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void alwaysOnHoldsAndReleasesAWakeLock() {
        int id = placeAndTap(SettingsAppWidgetProvider.BUTTON_ALWAYS_ON);
        // The newest wake lock is the one the button took, so its held state follows the taps.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("Screen stays on", toast());
        assertEquals(ON, shown(id, R.id.ind_1));
        tap(id, R.id.btn_1);
        assertFalse(lock.isHeld());
        assertEquals("Screen turns off as usual", toast());
    }

    @Test
    public void stayAwakeWhilePluggedInSwitchesBothWays() {
        int id = placeAndTap(SettingsAppWidgetProvider.BUTTON_STAY_AWAKE);
        // 3 is the AC and USB plug flags together, so the screen stays on with either charger; 0
        // clears both.
        assertEquals(3, system(Settings.System.STAY_ON_WHILE_PLUGGED_IN));
        assertEquals("Stay awake while charging: on", toast());
        assertEquals(art(R.drawable.ic_appwidget_settings_stayawake_on), shown(id, R.id.img_1));
        tap(id, R.id.btn_1);
        assertEquals(0, system(Settings.System.STAY_ON_WHILE_PLUGGED_IN));
        assertEquals("Stay awake while charging: off", toast());
    }
}

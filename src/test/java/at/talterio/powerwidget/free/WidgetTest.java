/*
 * Drives the widget through WidgetTestBase's helpers. Each test places widgets, writes per-widget
 * settings into shared preferences under a name plus the widget id, and redraws with
 * SettingsAppWidgetProvider.updateWidget or acts through taps and broadcasts followed by idling
 * the main looper. Results are read back as view visibilities or as the top-left pixel of image
 * views, compared with the app's drawables or with the ON, MID and OFF bar colours.
 */
package at.talterio.powerwidget.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

/** What the widget does itself: placing, removing, enabling, tapping and the media broadcasts. */
public class WidgetTest extends WidgetTestBase {

    /**
     * The order matters: assertDividers pairs its i-th flag with the i-th entry here.
     */
    static final int[] DIVIDERS = { R.id.divider_1, R.id.divider_2, R.id.divider_3, R.id.divider_4,
            R.id.divider_5, R.id.divider_6 };

    /**
     * Java cannot create an array of a generic type, so a raw Class array is assigned, which needs
     * the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    static final Class<? extends AppWidgetProvider>[] PROVIDERS = new Class[] {
            SettingsAppWidgetProvider.class, SettingsAppWidgetProvider_1.class,
            SettingsAppWidgetProvider_2.class, SettingsAppWidgetProvider_3.class,
            SettingsAppWidgetProvider_5.class };

    @Test
    public void everySizeDrawsTheDefaultButtonsAndHidesTheEmptyOnes() {
        // With no button settings stored, every size shows the same five default buttons and hides
        // the last two. Only the first four dividers stay visible, so nothing trails the fifth
        // button.
        for (Class<? extends AppWidgetProvider> provider : PROVIDERS) {
            int id = place(provider);
            assertEquals(art(R.drawable.ic_appwidget_settings_wifi_on), shown(id, R.id.img_1));
            assertEquals(art(R.drawable.ic_appwidget_settings_airplane_off), shown(id, R.id.img_2));
            assertEquals(art(R.drawable.ic_appwidget_settings_silent_off), shown(id, R.id.img_3));
            assertEquals(art(R.drawable.ic_appwidget_settings_usb_off), shown(id, R.id.img_4));
            assertEquals(art(R.drawable.ic_appwidget_settings_lock_off), shown(id, R.id.img_5));
            assertEquals(View.GONE, view(id, R.id.btn_6).getVisibility());
            assertEquals(View.GONE, view(id, R.id.btn_7).getVisibility());
            assertDividers(id, true, true, true, true, false, false);
        }
    }

    @Test
    public void theDividerAfterTheLastButtonIsHidden() {
        // a launcher that draws each update afresh
        launcher.setAlwaysRecreateViewsDuringUpdate(true);
        // All seven slots empty leaves no divider. Six filled slots show dividers one to five,
        // seven show all six, and an empty first slot with the rest empty again shows none.
        assertDividers(place(0, E, E, E, E, E, E), false, false, false, false, false, false);
        assertDividers(place(0, 2, 3, 0, 2, 3, E), true, true, true, true, true, false);
        assertDividers(place(0, 2, 3, 0, 2, 3, 0), true, true, true, true, true, true);
        assertDividers(place(E, E, E, E, E, E, E), false, false, false, false, false, false);
    }

    /**
     * Expects at least six flags; passing fewer makes the loop index past the end of the varargs
     * array.
     */
    private void assertDividers(int id, boolean... visible) {
        for (int i = 0; i < DIVIDERS.length; i++) {
            assertEquals("divider " + (i + 1), visible[i] ? View.VISIBLE : View.GONE,
                    view(id, DIVIDERS[i]).getVisibility());
        }
    }

    @Test
    public void theBackgroundSettingPicksTheLayout() {
        int id = place(SettingsAppWidgetProvider.class);
        // Without a stored background the default colour is shown. Value 10 switches it to
        // 0xE0400000, and value 11 gives the default colour again.
        assertEquals(0xB0202020, background(id));
        prefs.edit().putInt("background" + id, 10).commit();
        // Writing the preference alone does not repaint the widget; the static update redraws it
        // from the new settings.
        SettingsAppWidgetProvider.updateWidget(app);
        assertEquals(0xE0400000, background(id));
        prefs.edit().putInt("background" + id, 11).commit();
        SettingsAppWidgetProvider.updateWidget(app);
        assertEquals(0xB0202020, background(id));
    }

    private int background(int id) {
        // The cast holds only while the layout's root background is a plain colour.
        return ((ColorDrawable) launcher.getViewFor(id).getBackground()).getColor();
    }

    @Test
    public void indicatorsShowOffMidAndOnInTheWidgetsColour() {
        // At brightness 80 the second slot's bar and icon show the mid state. After the level
        // drops to 20 they show off, and the blue colour setting replaces the green only on the
        // bar that is on.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        int id = place(0, 6, 16, E, E, E, E);
        assertEquals(ON, shown(id, R.id.ind_1));
        assertEquals(MID, shown(id, R.id.ind_2));
        assertEquals(art(R.drawable.ic_appwidget_settings_brightness_mid), shown(id, R.id.img_2));

        prefs.edit().putInt("ind_color" + id, Color.BLUE).commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 20);
        SettingsAppWidgetProvider.updateWidget(app);
        assertEquals(Color.BLUE, shown(id, R.id.ind_1));
        assertEquals(OFF, shown(id, R.id.ind_2));
        assertEquals(art(R.drawable.ic_appwidget_settings_brightness_off), shown(id, R.id.img_2));
    }

    @Test
    public void removingAWidgetDropsOnlyItsSettings() {
        // Both widgets get the same buttons, so checking the second one after the delete shows
        // that removal is limited to one id.
        int first = place(2, 3, E, E, E, E, E);
        int second = place(2, 3, E, E, E, E, E);
        prefs.edit().putInt("ind_color" + first, Color.RED).putInt("background" + second, 3).commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, SettingsAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        // The broadcast is delivered only when the main looper runs.
        idle();
        assertFalse(prefs.contains("btn1" + first));
        assertFalse(prefs.contains("ind_color" + first));
        // The -1 default tells a missing key apart from a stored value, so these lines prove the
        // second widget's settings survived.
        assertEquals(2, prefs.getInt("btn1" + second, -1));
        assertEquals(3, prefs.getInt("background" + second, -1));
    }

    @Test
    public void firstWidgetEnablesTheReceiverAndLastStopsBatteryServiceButLeavesTheSizeToPlace() {
        // Each size is enabled and then disabled. Its receiver must then still not be disabled, so
        // the size can be placed again, and one BatteryService stop must be recorded.
        // getNextStoppedService consumes that stop, so every pass needs its own.
        for (Class<? extends AppWidgetProvider> provider : PROVIDERS) {
            ComponentName receiver = new ComponentName(app, provider);
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(receiver));
            idle();
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    app.getPackageManager().getComponentEnabledSetting(receiver));
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(receiver));
            idle();
            assertNotEquals(provider.getName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app.getPackageManager().getComponentEnabledSetting(receiver));
            assertEquals(BatteryService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }

    @Test
    public void aTapVibratesAndRedrawsEveryWidgetOfEverySize() {
        int[] ids = new int[PROVIDERS.length];
        for (int i = 0; i < PROVIDERS.length; i++) {
            ids[i] = place(PROVIDERS[i]);
        }
        tap(ids[0], R.id.btn_1);
        assertFalse(((WifiManager) app.getSystemService(WifiManager.class)).isWifiEnabled());
        assertEquals(SettingsAppWidgetProvider.VIB_LENGTH, vibrator().getMilliseconds());
        for (int id : ids) {
            assertEquals(art(R.drawable.ic_appwidget_settings_wifi_off), shown(id, R.id.img_1));
        }
    }

    @Test
    public void noVibrationWhenTheSettingIsOff() {
        // With vibration set to false, a tap leaves the vibrator's recorded length at 0.
        prefs.edit().putBoolean("vibration", false).commit();
        tap(place(SettingsAppWidgetProvider_5.class), R.id.btn_1);
        assertEquals(0, vibrator().getMilliseconds());
    }

    private ShadowVibrator vibrator() {
        return shadowOf(app.getSystemService(Vibrator.class));
    }

    @Test
    public void mediaBroadcastsSetAndClearTheUsbButtonsMidState() {
        // An eject puts the fourth button's bar into the mid state while its icon stays off, and a
        // later mount returns the bar to off.
        int id = place(SettingsAppWidgetProvider_2.class);
        // the host matches manifest receivers by action alone, so the card's file: uri stays off
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT));
        idle();
        assertEquals(MID, shown(id, R.id.ind_4));
        assertEquals(art(R.drawable.ic_appwidget_settings_usb_off), shown(id, R.id.img_4));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        idle();
        assertEquals(OFF, shown(id, R.id.ind_4));
    }
}

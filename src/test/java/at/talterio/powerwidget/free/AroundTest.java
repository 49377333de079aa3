/*
 * Tests, under Robolectric, what runs beside the widget: the battery service feeding the battery
 * button, the tap count that posts a purchase reminder, the offer activity and its store answer,
 * both paths of the brightness activity, and the mount library with and without the phone's mount
 * service. Most tests place a widget through the WidgetTestBase helpers, act on it, then let
 * queued work run with idle before reading the drawn views or the system settings.
 */
package at.talterio.powerwidget.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.storage.IMountService;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import at.talterio.powerwidget.free.mount.DroidXConstants;
import at.talterio.powerwidget.free.mount.MountUsbManager;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** What runs around the widget: the battery service, the purchase reminder and offer, the
 * brightness dialog and mount/ as a library. */
public class AroundTest extends WidgetTestBase {

    /**
     * A scale of 100 makes the level equal to the percent the service stores; idle delivers the
     * broadcast and the redraw that follows it.
     */
    private void sendBatteryLevel(int level) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
    }

    @Test
    public void batteryServiceFollowsTheLevelWhileItRuns() {
        int id = place(0, 2, SettingsAppWidgetProvider.BUTTON_BATTERY, E, E, E, E);
        // Placing a battery button starts BatteryService, and the service below is built from that
        // very intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryService.class.getName(), started.getComponent().getClassName());
        // create registers the level receiver; without it the broadcast below would change
        // nothing.
        ServiceController<BatteryService> service =
                Robolectric.buildService(BatteryService.class, started).create().startCommand(0, 1);
        sendBatteryLevel(57);
        assertEquals("57%", ((TextView) view(id, R.id.text_3)).getText().toString());

        // After destroy the receiver is gone, so the level of 12 is never read and the stored
        // level stays at 57.
        service.destroy();
        sendBatteryLevel(12);
        assertEquals(57, BatteryService.batteryLevel);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Taps the widget's first button until the provider has counted this many taps. */
    private void tapUntil(int id, int taps) {
        // Relies on the provider's static counter; a widget whose taps are not counted would keep
        // this loop running forever.
        while (SettingsAppWidgetProvider.count < taps) {
            tap(id, R.id.btn_1);
        }
    }

    @Test
    public void theEleventhTapPostsTheReminderThatOpensTheOffer() {
        int id = place(SettingsAppWidgetProvider.class);
        tapUntil(id, 10);
        // Ten counted taps post nothing; the eleventh one posts the reminder.
        assertEquals(0, shadowOf(notifications()).size());
        tap(id, R.id.btn_1);
        Notification reminder = shadowOf(notifications()).getAllNotifications().get(0);
        // The reminder's pending intent must open PurchaseActivity, which is then built from that
        // same intent.
        Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(PurchaseActivity.class.getName(), opens.getComponent().getClassName());

        PurchaseActivity offer = Robolectric.buildActivity(PurchaseActivity.class, opens).setup().get();
        assertEquals(app.getString(R.string.purchase_text),
                ((TextView) offer.findViewById(R.id.purchase_text)).getText().toString());
    }

    @Test
    public void aBuyLeftUnansweredStaysUnpaidAndTheReminderComesBack() {
        PurchaseActivity offer = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        offer.findViewById(R.id.buy_button).performClick();
        // The buy button opens the store details page for this package, and with no answer the
        // purchase stays unrecorded.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=at.talterio.powerwidget.free", store.getDataString());
        assertFalse(prefs.getBoolean(new String(Consts.c), false));

        int id = place(SettingsAppWidgetProvider_3.class);
        // Counting on to 46 and clearing any reminders isolates the 47th counted tap, which must
        // post one again.
        tapUntil(id, 46);
        notifications().cancelAll();
        tap(id, R.id.btn_1);
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void aPaidAnswerRecordsThePurchaseAndTheReminderStops() {
        ActivityController<PurchaseActivity> controller =
                Robolectric.buildActivity(PurchaseActivity.class).setup();
        PurchaseActivity offer = controller.get();
        offer.findViewById(R.id.buy_button).performClick();
        // The store request is answered with RESULT_OK through the same intent, which reaches
        // onActivityResult under REQUEST_BUY.
        Intent store = shadowOf(offer).getNextStartedActivityForResult().intent;
        shadowOf(offer).receiveResult(store, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean(new String(Consts.c), false));
        assertEquals(app.getString(R.string.thanks),
                ((TextView) offer.findViewById(R.id.purchase_text)).getText().toString());

        int id = place(SettingsAppWidgetProvider_5.class);
        // Once the purchase is recorded, even the 47th counted tap posts no reminder.
        tapUntil(id, 47);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void theOneCellWidgetsTapsAreNotCounted() {
        int id = place(SettingsAppWidgetProvider_1.class);
        tap(id, R.id.btn_1);
        assertEquals(0, SettingsAppWidgetProvider.count);
    }

    @Test
    public void brightnessWithTheExtraIsAppliedAndCloses() {
        // With the extra the activity applies the level and finishes; 200 out of the maximum of
        // 255 gives the window fraction checked below.
        Intent intent = new Intent(app, ChangeScreenBrightness.class).putExtra("brightness", 200);
        ChangeScreenBrightness activity =
                Robolectric.buildActivity(ChangeScreenBrightness.class, intent).setup().get();
        assertEquals(200, Settings.System.getInt(app.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(200 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void brightnessDialogSetsTheLevelAndTheMode() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        // A widget with the brightness button is placed so the redraw after each change can be
        // checked.
        int id = place(SettingsAppWidgetProvider.BUTTON_BRIGHTNESS, E, E, E, E, E, E);
        ChangeScreenBrightness dialog =
                Robolectric.buildActivity(ChangeScreenBrightness.class).setup().get();
        SeekBar level = dialog.findViewById(R.id.brightness_seekbar);
        // The bar's progress is the stored level minus the minimum, so 80 reads as 80 minus the
        // minimum.
        assertEquals(80 - StateChecker.MINIMUM_BACKLIGHT, level.getProgress());
        // Moving the bar runs the listener, which writes the progress plus the minimum back, here
        // 200.
        level.setProgress(200 - StateChecker.MINIMUM_BACKLIGHT);
        // idle delivers the provider broadcast so the widget image reflects the new level.
        idle();
        assertEquals(200, Settings.System.getInt(app.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(art(R.drawable.ic_appwidget_settings_brightness_on), shown(id, R.id.img_1));

        CheckBox auto = dialog.findViewById(R.id.auto_brightness_checkbox);
        assertFalse(auto.isChecked());
        // The box starts unchecked because the mode was never set and manual is the fallback; a
        // click switches to automatic.
        auto.performClick();
        idle();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(
                app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(art(R.drawable.ic_appwidget_settings_brightness_auto), shown(id, R.id.img_1));
        // A second click writes manual again.
        auto.performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(
                app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void mountLibrarySharesAndMountsTheStorage() {
        assertTrue(MountUsbManager.isAvailable());
        assertFalse(MountUsbManager.isUsbMassStorageConnected());
        // Setting this static flag makes the mount service report a connected cable.
        IMountService.usbCableConnected = true;
        assertTrue(MountUsbManager.isUsbMassStorageConnected());
        MountUsbManager.mount();
        assertEquals(Environment.MEDIA_SHARED, Environment.getExternalStorageState());
        MountUsbManager.unMount();
        assertEquals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());

        // showSelectUsbMode opens the settings app's USB mode screen.
        MountUsbManager.showSelectUsbMode(app);
        assertEquals("com.android.settings.AskUSBMode",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mountLibraryLoadsOnAPhoneWithoutTheMountServiceAndFindsNoCable() throws Exception {
        final String library = MountUsbManager.class.getName();
        // This loader refuses every class whose name starts with IMountService's, nested ones too,
        // and defines MountUsbManager itself from the parent's bytes, so the library's links
        // resolve through this loader and meet the missing service as they would on such a phone.
        ClassLoader phoneWithoutIt = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith(IMountService.class.getName())) {
                    throw new ClassNotFoundException(name);
                }
                if (!name.equals(library)) {
                    // Every other class comes from the parent, so only the library sees the
                    // refusal.
                    return super.loadClass(name, resolve);
                }
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // Initialising the class runs its static setup, which must survive the missing service;
        // both checks then report false.
        Class<?> loaded = Class.forName(library, true, phoneWithoutIt);
        assertEquals(false, loaded.getMethod("isAvailable").invoke(null));
        assertEquals(false, loaded.getMethod("isUsbMassStorageConnected").invoke(null));
    }

    @Test
    public void unmountOnAListedMotorolaSwitchesItToChargeModeFirst() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        MountUsbManager.unMount(app, "Nexus One");
        // For an unlisted model the storage is mounted again without any broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        MountUsbManager.unMount(app, "droidx");
        // For a listed model a USB-mode broadcast asking for charge mode goes out as well, and the
        // storage still ends up mounted.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(DroidXConstants.ACTION_SWITCH_USB_MODE, sent.getAction());
        assertEquals(DroidXConstants.MODE_CHARGE, sent.getStringExtra(DroidXConstants.EXTRA_USB_MODE));
        assertEquals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());
    }
}

package at.talterio.powerwidget.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.storage.IMountService;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Plays the launcher for the tests: places widgets, taps their buttons and reads what they show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTestBase {

    /** The indicator bars in the default green: on, mid (the grey bar coloured) and off. */
    static final int ON = Tools.DEFAULT_IND_COLOR;
    static final int MID = 0xFF004B00;
    static final int OFF = 0xFF303030;
    /** An empty button. */
    static final int E = SettingsAppWidgetProvider.BUTTON_EMPTY;

    Application app;
    ShadowAppWidgetManager launcher;
    SharedPreferences prefs;

    @Before
    public void resetProgramState() {
        app = RuntimeEnvironment.getApplication();
        launcher = shadowOf(AppWidgetManager.getInstance(app));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the program's static state lives as long as the process, across tests
        SettingsAppWidgetProvider.count = 0;
        StateChecker.mountIntermediate = false;
        StateChanger.lock = null;
        BatteryService.batteryLevel = 0;
        // This static field lives in the stub, not the program, and it too would outlast a test.
        IMountService.usbCableConnected = false;
    }

    int place(Class<? extends AppWidgetProvider> provider) {
        return launcher.createWidgets(provider, R.layout.widget, 1)[0];
    }

    /** Places a 4x1 widget with these seven buttons in its settings, as a configuration would. */
    int place(int... buttons) {
        int id = place(SettingsAppWidgetProvider.class);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < buttons.length; i++) {
            // Keys join the button number and widget id, so button 1 of widget 5 is "btn15".
            // Buttons past the arguments stay unset.
            editor.putInt("btn" + (i + 1) + id, buttons[i]);
        }
        editor.commit();
        // The settings must be committed before the update, which redraws every widget from them.
        SettingsAppWidgetProvider.updateWidget(app);
        return id;
    }

    View view(int widget, int viewId) {
        return launcher.getViewFor(widget).findViewById(viewId);
    }

    void tap(int widget, int button) {
        view(widget, button).performClick();
        // Clicks may post work to the main looper, so the checks only see its result after idling.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour that an image view of the widget shows. */
    int shown(int widget, int imageViewId) {
        ImageView image = (ImageView) view(widget, imageViewId);
        // Only the top-left pixel is compared, so two images with the same corner colour count as
        // equal. A drawable that is not a BitmapDrawable fails the cast.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** The colour of a drawable of the app. */
    int art(int drawable) {
        return BitmapFactory.decodeResource(app.getResources(), drawable).getPixel(0, 0);
    }
}

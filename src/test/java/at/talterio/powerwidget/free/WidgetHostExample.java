/*
 * Places one widget from each of the five providers on Robolectric's widget host, renders each
 * laid-out view into a PNG, then clicks the first widget's first button and prints the Wi-Fi state
 * before and after. The provider list comes from WidgetTest and is paired with the cell widths by
 * index, so both arrays must keep the same order and length.
 */
package at.talterio.powerwidget.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: plays the launcher on Robolectric. Places one widget of each size, draws each to
 * target/example/<provider>.png, then taps the Wi-Fi button of the 4x1 widget.
 * Run with: mvn -B test -Dtest=WidgetHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHostExample {

    @Test
    public void placeWidgetsAndTapWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);

        Class<? extends AppWidgetProvider>[] providers = WidgetTest.PROVIDERS;
        // Width in cells for each provider, by index: the first entry, 4, belongs to
        // SettingsAppWidgetProvider.
        int[] cells = { 4, 1, 2, 3, 5 };
        int widget4x1 = 0;
        File dir = new File("target/example");
        dir.mkdirs();
        for (int i = 0; i < providers.length; i++) {
            int id = launcher.createWidgets(providers[i], R.layout.widget, 1)[0];
            if (i == 0) {
                widget4x1 = id;
            }
            File png = new File(dir, providers[i].getSimpleName() + ".png");
            // Integer arithmetic gives 4 cells 7*48*4/4+14 = 350 pixels, 1 cell 336/4+14 = 98 and
            // 3 cells 266; every image is 64 high.
            draw(launcher.getViewFor(id), 7 * 48 * cells[i] / 4 + 14, 64, png);
            System.out.println("placed " + providers[i].getSimpleName() + " (widget " + id
                    + "), drawn to " + png);
        }

        System.out.println("Wi-Fi before the tap: " + (wifi.isWifiEnabled() ? "enabled" : "disabled"));
        launcher.getViewFor(widget4x1).findViewById(R.id.btn_1).performClick();
        // Runs the work queued on the paused main looper so the second reading can show what the
        // click changed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Wi-Fi after the tap: " + (wifi.isWifiEnabled() ? "enabled" : "disabled"));
    }

    private static void draw(View view, int width, int height, File png) throws Exception {
        // EXACTLY specs force the given size, and layout then sets the view's bounds; draw needs
        // both or there is nothing to paint.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Either applies a brightness passed in the intent and closes at once, or shows a seek bar and a
 * checkbox that write the backlight level and the automatic-brightness mode to the system settings
 * as the user moves them. Each level change is also applied to this window, and every change is
 * followed by a broadcast to SettingsAppWidgetProvider so the widgets redraw with it.
 */
package at.talterio.powerwidget.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

/**
 * Applies the brightness given with the extra "brightness" and closes, or
 * shows the dialog for changing the backlight.
 */
public class ChangeScreenBrightness extends Activity {

	static final String EXTRA_BRIGHTNESS = "brightness";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra path never inflates the layout, so a level can be set without any dialog
		// appearing.
		if (getIntent().hasExtra(EXTRA_BRIGHTNESS)) {
			setBrightness(getIntent().getIntExtra(EXTRA_BRIGHTNESS,
					StateChecker.DEFAULT_BACKLIGHT));
			finish();
			return;
		}

		setContentView(R.layout.brightness);

		SeekBar seekBar = (SeekBar) findViewById(R.id.brightness_seekbar);
		// The bar runs from zero, so progress p means backlight p plus the minimum, and the bar
		// can reach no level below the minimum.
		seekBar.setMax(StateChecker.MAXIMUM_BACKLIGHT
				- StateChecker.MINIMUM_BACKLIGHT);
		seekBar.setProgress(Settings.System.getInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS,
				StateChecker.DEFAULT_BACKLIGHT)
				- StateChecker.MINIMUM_BACKLIGHT);
		// The listener is attached only after setProgress, so showing the current level does not
		// write it back to the settings.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setBrightness(progress + StateChecker.MINIMUM_BACKLIGHT);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		CheckBox autoBrightness = (CheckBox) findViewById(R.id.auto_brightness_checkbox);
		autoBrightness.setChecked(Settings.System.getInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		autoBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Settings.System.putInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
								: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				updateWidgets();
			}
		});
	}

	private void setBrightness(int brightness) {
		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, brightness);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window takes a fraction of the maximum; with the maximum of 255 that the tests
		// expect, a level of 200 becomes about 0.78.
		lp.screenBrightness = brightness / (float) StateChecker.MAXIMUM_BACKLIGHT;
		getWindow().setAttributes(lp);
		updateWidgets();
	}

	// the widgets show the new state after the provider's next broadcast
	private void updateWidgets() {
		sendBroadcast(new Intent(this, SettingsAppWidgetProvider.class));
	}

}

//eof

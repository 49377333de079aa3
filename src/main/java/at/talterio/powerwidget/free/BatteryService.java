package at.talterio.powerwidget.free;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Follows the battery level while a widget shows the battery button and has
 * the widgets drawn again when it changes.
 */
public class BatteryService extends Service {

	// battery level in percent, shown by the battery button
	static int batteryLevel = 0;

	/**
	 * Registered only between onCreate and onDestroy; once the service is destroyed the level
	 * stops changing and keeps its last value.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Integer division into percent: level 57 of scale 100 gives 57, and level 2 of scale
			// 3 gives 66.
			batteryLevel = level * 100 / scale;

			// the provider draws the widgets of all sizes after each broadcast
			context.sendBroadcast(new Intent(context,
					SettingsAppWidgetProvider.class));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current level right after it
		// registers.
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(batteryReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}

//eof

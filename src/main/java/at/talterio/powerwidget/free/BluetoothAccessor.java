/*
 * Maps the default Bluetooth adapter's state onto StateChecker's enabled, disabled or intermediate
 * values and asks the adapter to switch on or off; getInstance builds a fresh object on each call,
 * so nothing is kept between calls.
 */
package at.talterio.powerwidget.free;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Reads and switches the state of the default Bluetooth adapter.
 */
public class BluetoothAccessor {

	public static BluetoothAccessor getInstance() {
		return new BluetoothAccessor();
	}

	public int getBluetoothState(Context context) {
		int state = BluetoothAdapter.getDefaultAdapter().getState();
		if (state == BluetoothAdapter.STATE_ON) {
			return StateChecker.STATE_ENABLED;
		} else if (state == BluetoothAdapter.STATE_OFF) {
			return StateChecker.STATE_DISABLED;
		}
		// Turning on and turning off both land here, so the widget shows them as the middle state.
		return StateChecker.STATE_INTERMEDIATE;
	}

	public void enable(Context context) {
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	public void disable(Context context) {
		BluetoothAdapter.getDefaultAdapter().disable();
	}

}

//eof

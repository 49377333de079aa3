/*
 * Sends a vendor USB mode switch broadcast carrying the mode string as an extra, as unMount does
 * with MODE_CHARGE.
 */
package at.talterio.powerwidget.free.mount;

import android.content.Context;
import android.content.Intent;

public class UsbModeSwitcher {

	public static void setUsbModeOnDroidX(Context c, String usbMode) {
		Intent i = new Intent(DroidXConstants.ACTION_SWITCH_USB_MODE);
		i.putExtra(DroidXConstants.EXTRA_USB_MODE, usbMode);

		// An implicit broadcast with no target package, so any receiver registered for the action
		// gets it.
		c.sendBroadcast(i);
	}

	private static void setUsbModeOnGalaxy(Context c, String usbMode) {
	}
}

package at.talterio.powerwidget.free;

import android.content.Context;
import android.os.Build;

/**
 * Reaches the device-wide auto-sync flag in the way the platform version
 * allows.
 */
public abstract class ContentResolverAccessor {

	public static ContentResolverAccessor getInstance() {
		// Build.VERSION.SDK is a string. Level 5 and above gets the Sdk5 accessor, and anything
		// lower gets the Sdk3_4 one.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			return new ContentResolverAccessorSdk5();
		}
		return new ContentResolverAccessorSdk3_4();
	}

	public abstract void disable();

	public abstract void enable();

	public abstract boolean getSyncState(Context context);

}

//eof

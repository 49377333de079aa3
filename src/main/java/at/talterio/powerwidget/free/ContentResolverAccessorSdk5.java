/*
 * Switches the device-wide master auto-sync flag off or on and reads it back, using
 * ContentResolver's static methods.
 */
package at.talterio.powerwidget.free;

import android.content.ContentResolver;
import android.content.Context;

public class ContentResolverAccessorSdk5 extends ContentResolverAccessor {

	@Override
	public void disable() {
		ContentResolver.setMasterSyncAutomatically(false);
	}

	@Override
	public void enable() {
		ContentResolver.setMasterSyncAutomatically(true);
	}

	@Override
	public boolean getSyncState(Context context) {
		// The Context argument goes unused.
		return ContentResolver.getMasterSyncAutomatically();
	}

}

//eof

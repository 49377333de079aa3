package at.talterio.powerwidget.free;

import android.content.Context;

public class ContentResolverAccessorSdk3_4 extends ContentResolverAccessor {

	// Master sync control is not available on these platform versions, so these are no-ops.

	@Override
	public void disable() {
	}

	@Override
	public void enable() {
	}

	@Override
	public boolean getSyncState(Context context) {
		// Reports sync as off because this variant cannot read the master setting.
		return false;
	}

}

//eof

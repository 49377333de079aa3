/*
 * Shows the offer of the full version, opens the store details page for this package when the buy
 * button is tapped, and on a successful answer records the purchase in the default shared
 * preferences and shows the thanks text.
 */
package at.talterio.powerwidget.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the offer of the full version and sends a buyer to the store.
 */
public class PurchaseActivity extends Activity {

	static final int REQUEST_BUY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase);

		findViewById(R.id.buy_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ getPackageName()));
						// Started for a result so the store's answer comes back to
						// onActivityResult under REQUEST_BUY.
						startActivityForResult(intent, REQUEST_BUY);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other code or result leaves the preference named by Consts.c unset, so the reminder
		// keeps coming.
		if (requestCode == REQUEST_BUY && resultCode == RESULT_OK) {
			// the reminder stops once the purchase is recorded
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(new String(Consts.c), true).commit();
			((TextView) findViewById(R.id.purchase_text))
					.setText(R.string.thanks);
		}
	}

}

//eof

/*
 * Fetches the notification settings on a pool thread and, back on the main thread, appends one
 * title and one row of three check boxes for each contract whose value is a JSON array. Each box
 * is ticked when its code appears in that array. Saving is inherited.
 */
package ru.velsania.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.domru.videomonitoring.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows APIClient.getNotificationSettings() as the list that SetBitrateSettingsActivity.save()
 * sends back: per contract a TextView tagged with its ID, then a row of check boxes for the codes
 * 2, 1 and 3.
 */
public class NotificationSettingsActivity extends SetBitrateSettingsActivity {

	/**
	 * CODES and CODE_NAMES are parallel. showSettings labels the box for CODES[i] with
	 * CODE_NAMES[i], so both arrays must keep the same length and order, which is also the order
	 * of the boxes in a row.
	 */
	private static final int[] CODES = {2, 1, 3};
	private static final int[] CODE_NAMES = {R.string.push, R.string.email, R.string.sms};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.save).setVisibility(View.VISIBLE);

		showProgress(true);
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return APIClient.getNotificationSettings();
			}

			@Override
			protected void onPostExecute(JSONObject settings) {
				// A null reply leaves the list empty, and the progress indicator is hidden either
				// way.
				if (settings != null)
					showSettings(settings);
				showProgress(false);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void showSettings(JSONObject settings) {
		LinearLayout list = (LinearLayout) findViewById(R.id.list);
		for (Iterator<String> iter = settings.keys(); iter.hasNext(); ) {
			String contractID = iter.next();
			JSONArray enabled = settings.optJSONArray(contractID);
			// A key whose value is not an array gets neither a title nor a row.
			if (enabled == null)
				continue;

			TextView title = new TextView(this);
			title.setTag(contractID);
			title.setText(getResources().getString(R.string.contract, contractID));
			list.addView(title);

			LinearLayout row = new LinearLayout(this);
			for (int i = 0; i < CODES.length; i++) {
				CheckBox checkBox = new CheckBox(this);
				checkBox.setText(CODE_NAMES[i]);
				// A box is ticked if any element equals its code, so duplicates do no harm and
				// unknown codes tick nothing. For [1, 3] the email and sms boxes are ticked and
				// push is not.
				for (int j = 0; j < enabled.length(); j++) {
					if (enabled.optInt(j) == CODES[i])
						checkBox.setChecked(true);
				}
				row.addView(checkBox);
			}
			list.addView(row);
		}
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_notification_settings;
	}
}

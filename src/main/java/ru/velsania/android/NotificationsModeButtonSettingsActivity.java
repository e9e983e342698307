/*
 * Loads the device alarm flag on a pool thread into the alarm check box. save() writes the box's
 * state back, returning the save_failed text when the server call fails and null when it succeeds.
 */
package ru.velsania.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.CheckBox;

import com.domru.videomonitoring.R;

/**
 * Switches this device's alarm notifications on or off on the server.
 */
public class NotificationsModeButtonSettingsActivity extends SettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showProgress(true);
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return APIClient.getUserDeviceAlarm();
			}

			// Only a reply of exactly 1 ticks the box; any other number leaves it clear.
			@Override
			protected void onPostExecute(Integer enabled) {
				((CheckBox) findViewById(R.id.alarm)).setChecked(enabled == 1);
				showProgress(false);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected String save() {
		if (!APIClient.setUserDeviceAlarm(((CheckBox) findViewById(R.id.alarm)).isChecked()))
			return getResources().getString(R.string.save_failed);
		return null;
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_notifications_mode_button_settings;
	}
}

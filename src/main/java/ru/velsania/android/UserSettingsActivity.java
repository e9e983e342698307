package ru.velsania.android;

import android.os.Bundle;
import android.widget.EditText;

import com.domru.videomonitoring.R;

/**
 * The account's e-mail, saved on the server with APIClient.setUserSettings.
 */
public class UserSettingsActivity extends SettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (APIClient.userSettings != null) {
			((EditText) findViewById(R.id.email)).setText(APIClient.userSettings.optString("Email"));
		}
	}

	@Override
	protected String save() {
		String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
		StringBuilder error = new StringBuilder();
		if (!APIClient.setUserSettings(email, error)) {
			return error.length() > 0 ? error.toString() : getResources().getString(R.string.save_failed);
		}
		// Reread, so that the screen shows the saved address when it opens again.
		APIClient.getUserSettings();
		return null;
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_user_settings;
	}
}

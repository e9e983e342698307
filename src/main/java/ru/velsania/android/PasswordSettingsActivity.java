/*
 * Lets the user set a new password and choose whether the saved credentials are kept. When started
 * with the `requirePassword` extra, it adds a prompt at the top, hides the back button, clears
 * `finishOnBack`, and treats an empty password as an error. `save` returns the message to show, or
 * null.
 */
package ru.velsania.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.domru.videomonitoring.R;

public class PasswordSettingsActivity extends SettingsActivity {

	protected boolean requirePassword = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);


		boolean resetCredentials = userInfo.getBoolean("resetCredentials", false);
		CheckBox savePassword = (CheckBox)findViewById(R.id.save_password);
		// The checkbox is the inverse of the stored `resetCredentials` flag, so it starts checked
		// when the flag is absent.
		savePassword.setChecked(!resetCredentials);

		requirePassword = getIntent().getBooleanExtra("requirePassword", false);

		if (requirePassword) {

			LinearLayout layout = (LinearLayout) findViewById(R.id.main_layout);
			if (layout != null) {
				TextView tv = new TextView(this);
				tv.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, 50);
				tv.setLayoutParams(layoutParams);
				tv.setText(getResources().getString(R.string.change_your_current_password_to_continue));
				// Index 0 puts the prompt above the layout's existing children.
				layout.addView(tv, 0);
			}

			View backButton = findViewById(R.id.back);
			backButton.setVisibility(View.INVISIBLE);

			finishOnBack = false;
		}
	}

	@Override
	protected String save() {
		String errorString = null;

		String password = ((EditText)findViewById(R.id.password)).getText().toString();
		String password2 = ((EditText)findViewById(R.id.password2)).getText().toString();

		// A result of 0 means both fields hold exactly the same text.
		int result = password.compareTo(password2);
		if (result != 0) {
			errorString = getResources().getString(R.string.passwords_do_not_match);
		} else if (!password.isEmpty()) {
			StringBuilder error = new StringBuilder();
			if (!APIClient.setNewPassword(password, error)) {
				if (!error.toString().isEmpty()) {
					errorString = error.toString();
				}
			}
		} else {
			// Both fields empty is accepted silently unless a new password is required.
			if (requirePassword) {
				errorString = getResources().getString(R.string.enter_new_password);
			}
		}
		// The save-password choice is stored whatever the outcome above, including a mismatch.
		SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putBoolean("resetCredentials", !((CheckBox)findViewById(R.id.save_password)).isChecked());
		editor.commit();

		return errorString;
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_password_settings;
	}
}

/*
 * Shows the server's bitrate page in a WebView, opened by a POST that carries the session ID, and
 * hides the save button. `save` builds a JSON object that maps each contract ID to an array of the
 * checked bitrate codes. It reads these from the `list` layout and passes them to
 * `setNotificationSettings`, returning that call's error text or null.
 */
package ru.velsania.android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.domru.videomonitoring.R;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetBitrateSettingsActivity extends SettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View saveButton = findViewById(R.id.save);
		saveButton.setVisibility(View.GONE);

		WebView mWebView = (WebView)findViewById(R.id.webview);
		// A fully transparent color lets the activity background show through.
		mWebView.setBackgroundColor(0x0);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Assigning a WebViewClient keeps links loading inside this WebView instead of handing
		// them to an external browser.
		mWebView.setWebViewClient(new WebViewClient());

		String data = "SessionID=" + APIClient.getSessionID();
		mWebView.postUrl(APIClient.getSessionServerScheme() + "://" + APIClient.getSessionServerAddress() + "/account/mobile/bitrate", EncodingUtils.getBytes(data, "BASE64"));
	}

	@Override
	protected String save() {
		String errorString = null;

		JSONObject settings = new JSONObject();
		LinearLayout bitrateList = (LinearLayout) findViewById(R.id.list);
		if (bitrateList != null) {
			for (int i = 0; i < bitrateList.getChildCount(); i++) {
				View child = bitrateList.getChildAt(i);
				// Assumes each TextView header is followed directly by a LinearLayout holding its
				// checkboxes.
				if (child instanceof TextView) {
					JSONArray jBitrates = new JSONArray();

					LinearLayout bitrates = (LinearLayout) bitrateList.getChildAt(i + 1);
					if(bitrates != null && bitrates.getChildCount() >= 2) {

						// Child order maps to codes 2, 1, 3. For example, checking the first and
						// third boxes gives [2,3]. A missing third child returns null from
						// `getChildAt` and is skipped.
						CheckBox cb2 = (CheckBox)bitrates.getChildAt(0);
						if(cb2 != null && cb2.isChecked()) {
							jBitrates.put(Integer.valueOf(2));
						}
						CheckBox cb1 = (CheckBox)bitrates.getChildAt(1);
						if(cb1 != null && cb1.isChecked()) {
							jBitrates.put(Integer.valueOf(1));
						}
						CheckBox cb3 = (CheckBox)bitrates.getChildAt(2);
						if(cb3 != null && cb3.isChecked()) {
							jBitrates.put(Integer.valueOf(3));
						}

					}

					// The header's tag supplies the contract ID; a header without at least two
					// checkboxes maps to an empty array.
					String contractID = (String) child.getTag();

					try {
						settings.put(contractID, jBitrates);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		StringBuilder error = new StringBuilder();
		// As in the password screen, a failed call with an empty error message still returns null.
		if (!APIClient.setNotificationSettings(settings, error)) {
			if (!error.toString().isEmpty()) {
				errorString = error.toString();
			}
		}

		return errorString;
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_set_bitrate_settings;
	}

}

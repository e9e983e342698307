/*
 * Formats the SD card of the camera given by the `cameraID` extra as soon as the activity is
 * created. It shows a progress indicator and a bold status line while a background task calls the
 * API. When the task ends it reveals a result image and message, chosen by whether the reply has
 * Status 1. The save button is hidden, `save` always returns null, and the OK button finishes the
 * activity.
 */
package ru.velsania.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.domru.videomonitoring.R;

import org.json.JSONObject;

public class SdCardFormatActivity extends SettingsActivity {

	private int cameraID = 0;
	private Activity thisActivity = null;

	class SdCardFormatTask extends AsyncTask<Object, String, String> {
		protected JSONObject res = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			// `res` stays null if the API returns nothing, which the result step treats as a
			// failure.
			res = APIClient.formatCameraSD(cameraID);
			return null;
		}

		@Override
		protected void onPostExecute(String ignored) {
			showProgress(false);

			// Both result views are made visible first; their image and text are then set by the
			// outcome.
			ImageView iv = (ImageView) findViewById(R.id.result_image);
			iv.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.result_message);
			tv.setVisibility(View.VISIBLE);

			// Only Status 1 counts as success; a null reply or any other status shows the failure
			// image and text.
			int status = 0;
			if(res != null) {
				status = res.optInt("Status");
			}
			if(status == 1) {
				iv = (ImageView) findViewById(R.id.result_image);
				iv.setImageResource(R.drawable.domru_success);
				tv = (TextView) findViewById(R.id.result_message);
				tv.setText("Форматирование успешно завершено");
			}
			else {
				iv = (ImageView) findViewById(R.id.result_image);
				iv.setImageResource(R.drawable.domru_failure);
				tv = (TextView) findViewById(R.id.result_message);
				tv.setText("Не удалось завершить форматирование");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thisActivity = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			cameraID = extras.getInt("cameraID");
		}

		View view = findViewById(R.id.ok_button);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View saveButton = findViewById(R.id.save);
		// Hidden because `save` here always returns null and sends nothing.
		saveButton.setVisibility(View.GONE);

		showProgress(true);

		TextView tv = (TextView) findViewById(R.id.status_message);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setText("Идет форматирование карты памяти");

		SdCardFormatTask task = new SdCardFormatTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_sd_card_format;
	}

	@Override
	protected String save() {
		String errorString = null;

		return errorString;
	}
}

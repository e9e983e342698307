/*
 * Shows and changes the SD-card recording mode of the camera whose `cameraID` arrives in the
 * intent extras; it stays 0 when there are no extras. On creation a background task checks that
 * the card is present and working, then reads its recording settings and selects the matching
 * radio button. If no settings come back, a non-cancelable dialog closes the activity. `save`
 * turns the selected radio button into a record type and sends it, returning an error message
 * unless the reply has Status 1.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.RadioButton;

import com.domru.videomonitoring.R;

import org.json.JSONObject;

public class SdCardActivity extends SettingsActivity {

	private int cameraID = 0;
	private int recordType = 0;
	/**
	 * Holds the activity so the inner task can use it as the dialog's context.
	 */
	private Activity thisActivity = null;

	class GetCameraSDRecordTask extends AsyncTask<Object, String, String> {
		public JSONObject recordState = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			// Recording settings are requested only when the state reply has Status 1 and
			// IsPresent 1. Any other case, or a null reply, leaves `recordState` null, which the
			// UI treats as no card.
			JSONObject state = APIClient.getCameraSDState(cameraID);
			if(state != null) {
				int result = state.optInt("Status");
				int installed = state.optInt("IsPresent");
				if(result == 1 && installed == 1) {
					JSONObject res = APIClient.getCameraSDRecord(cameraID);
					if(res != null) {
						recordState = res;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String ignored) {
			RadioButton radioNoRecord = (RadioButton) findViewById(R.id.radio_no_record);
			// No-record is the default, so a disabled recording or an unknown RecordType leaves it
			// selected.
			radioNoRecord.setChecked(true);

			// On this path the progress indicator stays on, and the dialog's only button finishes
			// the activity.
			if(recordState == null) {
				AlertDialog helpDialog = new AlertDialog.Builder(
					thisActivity).create();

				helpDialog.setTitle("");
				helpDialog.setMessage(getResources().getString(R.string.sd_card_not_found));
				helpDialog.setCancelable(false);

				helpDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					"Закрыть", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}
				);
				helpDialog.show();
			}
			else {
				int result = recordState.optInt("Status");
				int enabled = recordState.optInt("Enabled");
				// For example, Status 1, Enabled 1 and RecordType 2 select the motion radio
				// button.
				if(result == 1 && enabled == 1) {
					recordType = recordState.optInt("RecordType");
					if(recordType == 1) {
						RadioButton radioRecordPerm = (RadioButton) findViewById(R.id.radio_record_perm);
						radioRecordPerm.setChecked(true);
					}
					else if(recordType == 2) {
						RadioButton radioRecordMotion = (RadioButton) findViewById(R.id.radio_record_motion);
						radioRecordMotion.setChecked(true);
					}
				}
				showProgress(false);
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

		showProgress(true);
		GetCameraSDRecordTask task = new GetCameraSDRecordTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_sd_card;
	}

	@Override
	protected String save() {
		String errorString = null;

		// Permanent maps to 1, motion maps to 2, and neither maps to 0 (no recording).
		int newRecordType = 0;
		if(((RadioButton)findViewById(R.id.radio_record_perm)).isChecked()) {
			newRecordType = 1;
		}
		else if(((RadioButton)findViewById(R.id.radio_record_motion)).isChecked()) {
			newRecordType = 2;
		}
		JSONObject res = APIClient.setCameraSDRecord(cameraID, newRecordType);

		// A null reply counts as status 0 and so produces the error message.
		int result = 0;
		if(res != null) {
			result = res.optInt("Status");
		}
		if(result != 1) {
			errorString = getResources().getString(R.string.sd_card_set_recordtype_error);
		}

		return errorString;
	}
}

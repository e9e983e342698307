/*
 * Opens a camera's pan/tilt/zoom controls and sends its movement commands. `init` fetches the
 * camera's PTZ configuration in the background and shows the matching control layouts.
 * `callCommand(direction, event)` then looks up a command URL for the button and event in that
 * configuration, takes the text after "Action=", and sends it on a background task. The
 * `downPTZCommandTask` and `upPTZCommandTask` fields keep press and release in order: a release
 * that arrives while its press is still being sent waits and is started only when the press
 * completes.
 */
package ru.velsania.android;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.domru.videomonitoring.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class PTZController {

	protected MainActivity mainActivity;
	protected int cameraID;
	protected JSONObject ptzConfig;
	/**
	 * In-flight press command; while it is non-null, further "mousedown" events are dropped, and
	 * its own `onPostExecute` clears it.
	 */
	protected PTZCommandTask downPTZCommandTask;
	/**
	 * Release command that is queued or running; it is started directly only when no press is in
	 * flight, otherwise the finishing press starts it.
	 */
	protected PTZCommandTask upPTZCommandTask;

	/**
	 * A null `action` makes the task fetch the PTZ configuration; a non-null `action` makes it
	 * send that action for `cameraID`.
	 */
	class PTZCommandTask extends AsyncTask<Object, String, String> {
		public String event = null;
		public String action = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			if (action == null) {
				ptzConfig = APIClient.getCameraPTZ(cameraID);
			} else {
				APIClient.setCameraPTZ(cameraID, action);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String ignored) {
			// Configuration result: the zoom layout appears only if the configuration has a "zoom"
			// key, and the PTZ layout appears only while the activity reports being online.
			if (action == null) {
				if (ptzConfig != null) {
					if (ptzConfig.opt("zoom") != null) {
						mainActivity.findViewById(R.id.ptz_zoom_layout)
								.setVisibility(View.VISIBLE);
					}
					if (mainActivity.isOnline) {
						mainActivity.findViewById(R.id.ptz_layout)
								.setVisibility(View.VISIBLE);
					}
				}

			} else {
				if (event != null) {
					if (event.compareTo("mousedown") == 0) {
						downPTZCommandTask = null;
						// A release that was queued while the press ran is still PENDING. For
						// example, a quick tap stores the up task, the down task finishes, and
						// this line starts the up task.
						if (upPTZCommandTask != null && upPTZCommandTask.getStatus() == Status.PENDING) {
							callCommand(upPTZCommandTask);
						}
					} else if (event.compareTo("mouseup") == 0) {
						upPTZCommandTask = null;
					}
				}
			}
		}
	}

	public void init(int _cameraID, MainActivity _mainActivity) {
		cameraID = _cameraID;
		mainActivity = _mainActivity;
		PTZCommandTask task = new PTZCommandTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	protected void callCommand(PTZCommandTask task) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	public void callCommand(String direction, String event) {
		// Commands are ignored until `init`'s fetch has stored a configuration.
		if (ptzConfig == null) {
			return;
		}

		if (downPTZCommandTask != null
				&& event.compareTo("mousedown") == 0) {
			return;
		}

		if (upPTZCommandTask != null &&
				event.compareTo("mouseup") == 0) {
			return;
		}

		String section;
		// A direction containing "zoom", such as "zoomin", is looked up under the "zoom" section;
		// every other direction is looked up under "ptz".
		if (!direction.contains("zoom")) {
			section = "ptz";
		} else {
			section = "zoom";
		}

		JSONObject ptzSection = (JSONObject) ptzConfig.opt(section);
		if(ptzSection == null) {
			return;
		}
		JSONObject config = (JSONObject) ptzSection
				.opt(direction);
		if (config == null) {
			return;
		}

		String url = config.optString(event);
		if (url == null) {
			return;
		}
		// The greedy group takes everything after the first "Action=" to the end of the URL. For
		// example, "...?Action=left" gives "left".
		Matcher matcher = Pattern.compile(
				"Action=(.+)").matcher(url);

		if (matcher.find()) {
			PTZCommandTask task = new PTZCommandTask();
			task.event = event;
			task.action = matcher.group(1);

			if (event.compareTo("mousedown") == 0) {
				downPTZCommandTask = task;
				callCommand(downPTZCommandTask);

			} else if (event.compareTo("mouseup") == 0) {
				upPTZCommandTask = task;
				if (downPTZCommandTask == null) {
					callCommand(upPTZCommandTask);
				}
			}
		}
	}
}

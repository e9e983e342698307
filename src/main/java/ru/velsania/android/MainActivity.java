package ru.velsania.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.domru.videomonitoring.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One camera: live or archive video with its timeline, pause, sound and previous-event controls,
 * PTZ controls where the camera has them, and the camera's SD card and support screens. Started
 * with the camera's JSON in the "camera" extra, and a Unix "Time" to open the archive at.
 */
public class MainActivity extends Activity {

    public boolean isOnline = false;

    private JSONObject camera = null;
    private int cameraID = 0;
    private int timeZone = 0;
    private String translationURL = null;
    private int playRequests = 0;
    private CameraPlayer cameraPlayer = null;
    private PTZController ptzController = new PTZController();
    private TimelineView timelineView = null;
    /** Paused by the user, as against by the screen going to the background. */
    private boolean paused = false;
    private boolean inForeground = false;
    /** The stream's last buffering state, shown again when the user resumes. */
    private boolean buffering = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            camera = new JSONObject(getIntent().getStringExtra("camera"));
        } catch (JSONException | NullPointerException e) {
            camera = new JSONObject();
        }
        cameraID = camera.optInt("ID");
        isOnline = camera.optInt("IsOnline", 1) == 1;

        timelineView = (TimelineView) findViewById(R.id.timeline);
        cameraPlayer = new CameraPlayer(this);
        cameraPlayer.onPlayStartedListener = new CameraPlayer.OnPlayStartedListener() {
            @Override
            public void onPlayStarted() {
                showMuted();
            }
        };
        cameraPlayer.onErrorListener = new CameraPlayer.OnErrorListener() {
            @Override
            public void onError() {
                buffering = false;
                findViewById(R.id.buffering_progress).setVisibility(View.GONE);
                findViewById(R.id.video_error).setVisibility(View.VISIBLE);
            }
        };
        cameraPlayer.onBufferingStartedListener = new CameraPlayer.OnBufferingStartedListener() {
            @Override
            public void onBufferingStarted(boolean start) {
                buffering = start;
                findViewById(R.id.buffering_progress).setVisibility(start && !paused ? View.VISIBLE : View.GONE);
            }
        };

        findViewById(R.id.pause_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPaused(!paused);
            }
        });
        findViewById(R.id.mute_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraPlayer.setMuted(!cameraPlayer.getMuted());
                showMuted();
            }
        });
        findViewById(R.id.prev_event_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time = timelineView.getPrevEventTime(false);
                if (time > 0)
                    playCameraArchive(new Date(time));
            }
        });
        bindScreenButton(R.id.sd_card_button, new Intent(this, SdCardActivity.class).putExtra("cameraID", cameraID));
        bindScreenButton(R.id.sd_card_format_button, new Intent(this, SdCardFormatActivity.class).putExtra("cameraID", cameraID));
        bindScreenButton(R.id.support_button, supportIntent());

        ptzController.init(cameraID, this);
        bindPTZButton(R.id.ptz_up, "up");
        bindPTZButton(R.id.ptz_down, "down");
        bindPTZButton(R.id.ptz_left, "left");
        bindPTZButton(R.id.ptz_right, "right");
        bindPTZButton(R.id.zoom_in, "zoomin");
        bindPTZButton(R.id.zoom_out, "zoomout");

        long time = getIntent().getLongExtra("Time", 0);
        final Date archiveDate = time > 0 ? new Date(time * 1000) : null;
        // The timeline takes its scale from its first drawing, so it is set up after that.
        timelineView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                timelineView.getViewTreeObserver().removeOnPreDrawListener(this);
                start(archiveDate);
                return true;
            }
        });
    }

    /**
     * Inits the timeline with the server's time zone, loads its events and plays from date, or
     * live for null.
     */
    private void start(final Date archiveDate) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return APIClient.getServerDateTime();
            }

            @Override
            protected void onPostExecute(JSONObject serverTime) {
                if (serverTime != null)
                    timeZone = serverTime.optInt("TimeZoneOffset");
                timelineView.init(MainActivity.this, timeZone);
                timelineView.reloadEvents(cameraID);
                if (archiveDate != null) {
                    playCameraArchive(archiveDate);
                } else {
                    timelineView.setCursor(new Date());
                    play(null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void bindScreenButton(int id, final Intent intent) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(intent);
            }
        });
    }

    /**
     * The support request about this camera, picked from the launcher's cameras.
     */
    private Intent supportIntent() {
        Intent intent = new Intent(this, SupportRequestActivity.class);
        JSONArray cameras = CameraScrollviewActivity.thisActivity != null ? CameraScrollviewActivity.thisActivity.allCameras : null;
        if (cameras != null) {
            intent.putExtra("cameras", cameras.toString());
            for (int i = 0; i < cameras.length(); i++) {
                if (cameras.optJSONObject(i).optInt("ID") == cameraID)
                    intent.putExtra("currentCameraNumber", i);
            }
        }
        return intent;
    }

    private void setPaused(boolean pause) {
        paused = pause;
        cameraPlayer.pause(pause);
        findViewById(R.id.buffering_progress).setVisibility(buffering && !pause ? View.VISIBLE : View.GONE);
        ((Button) findViewById(R.id.pause_button)).setText(pause ? R.string.play : R.string.pause);
    }

    private void showMuted() {
        ((Button) findViewById(R.id.mute_button)).setText(cameraPlayer.getMuted() ? R.string.sound_on : R.string.sound_off);
    }

    private void bindPTZButton(int id, final String direction) {
        findViewById(id).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    ptzController.callCommand(direction, "mousedown");
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    ptzController.callCommand(direction, "mouseup");
                }
                return false;
            }
        });
    }

    public JSONObject getCamera() {
        return camera;
    }

    public void playCameraArchive(Date date) {
        playCameraArchive(date, true);
    }

    /**
     * Plays the archive from date, moving the timeline's cursor there when moveCursor is set.
     */
    public void playCameraArchive(Date date, boolean moveCursor) {
        if (moveCursor)
            timelineView.setCursor(date);
        play(date);
    }

    /**
     * Plays from date, or live for null, closing the stream played before. A new play is not
     * paused and clears the error and the buffering indicator.
     */
    private void play(final Date date) {
        buffering = false;
        setPaused(false);
        findViewById(R.id.video_error).setVisibility(View.GONE);
        cameraPlayer.stop();
        closeTranslation(translationURL);
        translationURL = null;
        final int request = ++playRequests;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return APIClient.getTranslationURL(cameraID, date, timeZone, "FLV", false, new StringBuilder());
            }

            @Override
            protected void onPostExecute(String url) {
                // a later play or the closing screen has taken over
                if (request != playRequests || isFinishing()) {
                    closeTranslation(url);
                } else if (url != null) {
                    translationURL = url;
                    cameraPlayer.start(url, 0, 0);
                    // a pause made while the URL was on its way, or a screen left, holds the new stream
                    cameraPlayer.pause(paused || !inForeground);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void closeTranslation(final String url) {
        if (url != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    APIClient.closeTranslationURL(url);
                }
            });
        }
    }

    /**
     * A touch on the screen brings back the timeline.
     */
    public void showControlsOnClick() {
        timelineView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaving the screen holds the video and sound; coming back plays on unless the user paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
        cameraPlayer.pause(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        cameraPlayer.pause(paused);
    }

    @Override
    protected void onDestroy() {
        cameraPlayer.stop();
        timelineView.destroy();
        closeTranslation(translationURL);
        translationURL = null;
        playRequests++;
        super.onDestroy();
    }
}

package ru.velsania.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.domru.videomonitoring.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: signs in through LoginActivity, then lists the cameras it hands back. A camera
 * opens in MainActivity; started from a notification with CameraID (and Time), that camera opens
 * once signed in.
 */
public class CameraScrollviewActivity extends NavActivity {

    private static final int LOGIN_REQUEST = 1;

    /**
     * The running instance, for the screens that sign in again or out.
     */
    public static CameraScrollviewActivity thisActivity = null;

    public JSONArray allCameras = null;

    private ArrayList<String> cameraNames = new ArrayList<String>();
    private ArrayAdapter<String> cameraAdapter = null;

    private int openCameraID = 0;
    private long openTime = 0;

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_camera_scrollview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisActivity = this;

        cameraAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cameraNames);
        ListView listView = (ListView) findViewById(R.id.camera_list);
        listView.setAdapter(cameraAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCamera(allCameras.optJSONObject(position), 0);
            }
        });

        relogin(getIntent().getIntExtra("CameraID", 0), getIntent().getLongExtra("Time", 0), false, false,
                getIntent().getLongExtra("ImageEventID", 0), getIntent().getIntExtra("EventSubjectID", 0));
    }

    /**
     * Signs in again through LoginActivity: after signing out first when logout is set, and
     * automatically with the stored login when autologin is set. Once signed in, cameraID (when
     * above 0) opens at time (Unix seconds, 0 for live). imageEventID and eventSubjectID name the
     * notification's event and are handed on to LoginActivity.
     */
    public static void relogin(int cameraID, long time, boolean logout, boolean autologin, long imageEventID, int eventSubjectID) {
        if (thisActivity == null)
            return;

        if (logout) {
            // Runs on the serial executor, so it ends before the login task starts.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    APIClient.logout();
                }
            });
        }
        if (autologin) {
            SharedPreferences prefs = thisActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("autologin", true).commit();
        }

        thisActivity.openCameraID = cameraID;
        thisActivity.openTime = time;

        Intent intent = new Intent(thisActivity, LoginActivity.class);
        if (cameraID > 0)
            intent.putExtra("cameraID", cameraID);
        if (imageEventID > 0)
            intent.putExtra("ImageEventID", imageEventID);
        if (eventSubjectID > 0)
            intent.putExtra("EventSubjectID", eventSubjectID);
        thisActivity.startActivityForResult(intent, LOGIN_REQUEST);
    }

    /**
     * Signs out on the server, forgets the cameras and returns to sign-in, with autologin off.
     */
    public void logout() {
        getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("autologin", false).commit();
        showCameras(null);
        relogin(0, 0, true, false, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST || resultCode != Activity.RESULT_OK || data == null)
            return;

        try {
            String cameras = data.getStringExtra("cameras");
            String fileName = data.getStringExtra("camerasJsonFileName");
            if (fileName != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(fileName)));
                cameras = reader.readLine();
                reader.close();
            }
            showCameras(cameras != null ? new JSONArray(cameras) : null);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            showCameras(null);
        }

        if (openCameraID > 0 && allCameras != null) {
            for (int i = 0; i < allCameras.length(); i++) {
                JSONObject camera = allCameras.optJSONObject(i);
                if (camera != null && camera.optInt("ID") == openCameraID)
                    openCamera(camera, openTime);
            }
        }
        openCameraID = 0;
    }

    protected void showCameras(JSONArray cameras) {
        allCameras = cameras;
        cameraNames.clear();
        if (cameras != null) {
            for (int i = 0; i < cameras.length(); i++)
                cameraNames.add(cameras.optJSONObject(i).optString("Name"));
        }
        cameraAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the camera in MainActivity, live for time 0, else in the archive at that Unix time.
     */
    protected void openCamera(JSONObject camera, long time) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("camera", camera.toString());
        intent.putExtra("Time", time);
        startActivity(intent);
    }
}

package ru.velsania.android;

import android.app.Activity;

/**
 * Base of the add-camera screens. cameraID holds the camera that the last add-camera flow added:
 * above 0 once added, below 0 to offer the network choice again, 0 for nothing.
 */
public class AddCameraBaseActivity extends Activity {

    public static int cameraID = 0;
}

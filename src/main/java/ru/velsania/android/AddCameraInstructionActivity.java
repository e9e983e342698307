package ru.velsania.android;

/**
 * The add-camera instructions, started with a boolean "wifi" extra for the camera's network.
 */
public class AddCameraInstructionActivity extends AddCameraBaseActivity {
}

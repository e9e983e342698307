package ru.velsania.android;

/**
 * The add-camera activation step. While addCameraIsActive is set, push notifications are held back.
 */
public class AddCameraActivationActivity extends AddCameraBaseActivity {

    public static boolean addCameraIsActive = false;
}

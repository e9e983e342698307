/*
 * Exercises the saved-logins screen reached from the camera list's navigation. Adding a login is
 * checked on the server before it is stored, and editing renames in place. Deleting asks for
 * confirmation, and deleting the signed-in login signs out. Tapping a saved login switches the
 * session. Helpers read the list's rows, fill and submit the login form, and answer dialogs, while
 * Host moves between started activities and hands results back.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.domru.videomonitoring.R;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;
import host.HostRunner;
import videoserver.VideoServerStub;

@RunWith(HostRunner.class)
public class SavedLoginsTest {

    private CameraScrollviewActivity launcher;
    private LoginSettingsActivity logins;

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
        launcher = Host.launchAndSignIn("user1", "secret1");
        launcher.findViewById(R.id.nav_logins).performClick();
        logins = Host.startNext(launcher, LoginSettingsActivity.class);
    }

    /**
     * Rows sit at even child indices with another view between each pair, so row 1 is child 2. In
     * a row, child 0 marks the signed-in login, 1 is the name, 2 opens the edit form and 3
     * deletes.
     */
    private LinearLayout row(int index) {
        return (LinearLayout) ((LinearLayout) logins.findViewById(R.id.list_layout)).getChildAt(2 * index);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        LinearLayout list = (LinearLayout) logins.findViewById(R.id.list_layout);
        for (int i = 0; i < list.getChildCount(); i += 2)
            names.append(((TextView) row(i / 2).getChildAt(1)).getText()).append(';');
        return names.toString();
    }

    /**
     * Opens the form for the add or edit button just clicked, fills name, login and password, then
     * saves.
     */
    private LoginSettingsFormActivity saveForm(String name, String login, String password) throws Exception {
        LoginSettingsFormActivity form = Host.startNext(logins, LoginSettingsFormActivity.class);
        ((EditText) form.findViewById(R.id.login_name)).setText(name);
        ((EditText) form.findViewById(R.id.login_login)).setText(login);
        ((EditText) form.findViewById(R.id.login_password)).setText(password);
        form.findViewById(R.id.save).performClick();
        // Waits until the form finishes (the save succeeded) or the progress dialog gives way to
        // another dialog such as an error; the outcome is left to the caller.
        Host.waitFor(() -> form.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000);
        return form;
    }

    private void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the click's handler before the test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addChecksTheLoginOnTheServerAndEditRenames() throws Exception {
        // The signed-in login comes first with its marker shown; Demo has none.
        assertEquals("user1;Demo;", names());
        assertEquals(View.VISIBLE, row(0).getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, row(1).getChildAt(0).getVisibility());

        logins.findViewById(R.id.add_login_button).performClick();
        LoginSettingsFormActivity form = saveForm("Дача", "sorted", "wrong");
        assertEquals("Неверный логин или пароль", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Clears the error dialog so the next save's wait cannot stop on it.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.back).performClick();
        // The list changes only after the form's result is handed back to it.
        Host.returnResult(logins, form);
        assertEquals("user1;Demo;", names());

        logins.findViewById(R.id.add_login_button).performClick();
        form = saveForm("Дача", "sorted", "secret6");
        assertTrue(form.isFinishing());
        Host.returnResult(logins, form);
        // The new login is listed before Demo.
        assertEquals("user1;Дача;Demo;", names());
        List<Map<String, String>> requests = VideoServerStub.requests("/api/login");
        // After the new credentials are checked, the last login request is for the original
        // account again, and the session stays with it.
        assertEquals("user1", requests.get(requests.size() - 1).get("Login"));
        assertEquals("user1", APIClient.getSessionLogin());

        row(1).getChildAt(2).performClick();
        form = saveForm("Загородный дом", "sorted", "secret6");
        Host.returnResult(logins, form);
        // Editing keeps the row in its place.
        assertEquals("user1;Загородный дом;Demo;", names());
    }

    @Test
    public void deleteAsksFirstAndDeletingTheSignedInLoginSignsOut() throws Exception {
        // Adds directly, with no server check, then rebuilds the rows.
        LoginSettingsActivity.addLogin(logins, "Дача", "sorted", "secret6", false);
        logins.reloadItems();
        assertEquals("user1;Дача;Demo;", names());

        row(1).getChildAt(3).performClick();
        assertEquals("Вы действительно хотите удалить запись?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancelling leaves the list as it was.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("user1;Дача;Demo;", names());
        row(1).getChildAt(3).performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("user1;Demo;", names());

        // Deleting the signed-in login closes the screen, blanks the stored login and turns
        // autologin off.
        row(0).getChildAt(3).performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(logins.isFinishing());
        SharedPreferences prefs = logins.getSharedPreferences("UserInfo", 0);
        assertEquals("", prefs.getString("login", null));
        assertEquals(false, prefs.getBoolean("autologin", true));
        Host.startNext(launcher, LoginActivity.class);
        // Opening the login screen then sends exactly one logout within 20 s.
        assertTrue(Host.waitFor(() -> VideoServerStub.requests("/api/logout").size() == 1, 20000));
    }

    @Test
    public void tapOnASavedLoginSwitchesTheAccount() throws Exception {
        LoginSettingsActivity.addLogin(logins, "Дача", "sorted", "secret6", false);
        logins.reloadItems();
        // Tapping the name closes the list; the launcher then opens the login screen, which signs
        // in as the chosen account.
        row(1).getChildAt(1).performClick();
        assertTrue(logins.isFinishing());

        LoginActivity login = Host.startNext(launcher, LoginActivity.class);
        assertTrue(Host.waitFor(login::isFinishing, 20000));
        Host.returnResult(launcher, login);
        assertEquals("sorted", APIClient.getSessionLogin());
        // The camera list now shows the new account's single camera, and the previous session was
        // logged out once.
        assertEquals("Дача\n", Host.cameraNames(launcher));
        assertEquals(1, VideoServerStub.requests("/api/logout").size());
    }
}

/*
 * Drives the sign-in screen that the camera list launcher opens. setUp builds the launcher and
 * starts the LoginActivity it asked for. Tests type credentials with Host.signIn and pump the main
 * looper with waitFor. They then check what was stored, returned, sent to VideoServerStub and
 * shown. Each server account used leads down a different branch: a wrong password, a code prompt,
 * a forced password page, required settings screens or demo logins.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.domru.videomonitoring.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;
import host.HostRunner;
import videoserver.VideoServerStub;

@RunWith(HostRunner.class)
public class SignInTest {

    private CameraScrollviewActivity launcher;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
        launcher = Robolectric.buildActivity(CameraScrollviewActivity.class).setup().get();
        // startNext throws unless the launcher's latest start was LoginActivity, so a fresh launch
        // with no stored credentials must ask for sign-in.
        login = Host.startNext(launcher, LoginActivity.class);
    }

    /**
     * The errors are set on the EditText fields themselves and are null when there is none.
     */
    private CharSequence loginError() {
        return ((EditText) login.findViewById(R.id.login)).getError();
    }

    private CharSequence passwordError() {
        return ((EditText) login.findViewById(R.id.password)).getError();
    }

    @Test
    public void goodCredentialsAreStoredAndTheCamerasHandedBack() throws Exception {
        Host.signIn(login, "user1", "secret1");
        assertTrue(Host.waitFor(login::isFinishing, 20000));

        // A successful sign-in stores the credentials with autologin on, plus a JSON list of saved
        // accounts.
        SharedPreferences prefs = login.getSharedPreferences("UserInfo", 0);
        assertEquals("user1", prefs.getString("login", null));
        assertEquals("secret1", prefs.getString("password", null));
        assertTrue(prefs.getBoolean("autologin", false));
        assertEquals("[{\"name\":\"user1\",\"login\":\"user1\",\"password\":\"secret1\"}]", prefs.getString("loginSettings", null));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The camera list is written to cameras.json, whose first line holds the JSON naming
        // Парковка.
        BufferedReader cameras = new BufferedReader(new InputStreamReader(login.openFileInput("cameras.json")));
        assertTrue(cameras.readLine().contains("\"Name\":\"Парковка\""));
        assertTrue(APIClient.getSessionID() != null);
    }

    @Test
    public void emptyLoginAndShortPasswordShowFieldErrorsWithoutAsking() throws Exception {
        // An empty login gets the required-field error, and a two-letter password the too-short
        // one.
        Host.signIn(login, "", "secret1");
        assertEquals("Обязательное поле", loginError().toString());
        Host.signIn(login, "user1", "ab");
        assertEquals("Слишком короткий пароль", passwordError().toString());
        // The condition is always false, so this only runs the main looper for about 200 ms,
        // giving any request that was sent time to be recorded.
        Host.waitFor(() -> false, 200);
        assertTrue(VideoServerStub.requests("/api/login").isEmpty());

        // opened for a camera with no stored password: the form comes back with the error
        LoginActivity forCamera = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("cameraID", 101)).setup().get();
        // The form stays visible, and the password field carries the required-field error.
        assertEquals(View.VISIBLE, forCamera.findViewById(R.id.login_form).getVisibility());
        assertEquals("Обязательное поле", ((EditText) forCamera.findViewById(R.id.password)).getError().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorOnTheLoginField() throws Exception {
        Host.signIn(login, "user1", "wrong");
        // The server's refusal arrives later, so the wait polls until the error is set; the screen
        // must stay open.
        assertTrue(Host.waitFor(() -> loginError() != null, 20000));
        assertEquals("Неверный логин или пароль", loginError().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void testingPrefixSignsInOnTheTestingServer() throws Exception {
        // The t: prefix sends the request to the testing host and is stripped from the login sent.
        Host.signIn(login, "t:tester", "secret5");
        assertTrue(Host.waitFor(login::isFinishing, 20000));
        Map<String, String> request = VideoServerStub.requests("/api/login").get(0);
        assertEquals("testing-vs.video.example", request.get("Host"));
        assertEquals("tester", request.get("Login"));
    }

    @Test
    public void authTokenRequiredAsksForTheTokenAndRetriesWithIt() throws Exception {
        // Account token needs a second step, so its first request ends in a dialog asking for the
        // SMS code.
        Host.signIn(login, "token", "secret2");
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Введите код из SMS, отправленного на ваш телефон", shadowOf(dialog).getTitle().toString());

        ((EditText) shadowOf(dialog).getView()).setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(login::isFinishing, 20000));
        // Request 0 is the first attempt, and request 1 is the retry carrying the typed code.
        assertEquals("4321", VideoServerStub.requests("/api/login").get(1).get("AuthToken"));
    }

    @Test
    public void changeLoginPasswordURLOpensInTheWebViewUntilTheAccountPage() throws Exception {
        // Account change must change its password on a web page, which opens in the WebView with
        // the session ID in its query.
        Host.signIn(login, "change", "secret3");
        WebView webView = (WebView) login.findViewById(R.id.webview);
        assertTrue(Host.waitFor(() -> webView.getVisibility() == View.VISIBLE, 20000));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://vs.video.example/account/password?SessionID="));
        assertFalse(login.isFinishing());

        // Loading the account view page is intercepted and finishes the sign-in screen.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://vs.video.example/account/view"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void requiredEmailAndPasswordChangeOpenTheirScreens() throws Exception {
        // Account newbie signs in and is sent both to a required password change and to the email
        // settings screen.
        Host.signIn(login, "newbie", "secret4");
        assertTrue(Host.waitFor(login::isFinishing, 20000));
        Intent password = shadowOf(login).getNextStartedActivity();
        assertEquals(PasswordSettingsActivity.class.getName(), password.getComponent().getClassName());
        assertTrue(password.getBooleanExtra("requirePassword", false));
        assertEquals(UserSettingsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void demoButtonListsTheServersDemoLoginsAndSignsInAsThePickedOne() throws Exception {
        // The demo list comes from the server, so the wait is for its dialog.
        login.findViewById(R.id.demo_button).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Москва", "Санкт-Петербург"), Arrays.asList(dialog.getItems()));

        // Item 1 is Санкт-Петербург, and the last login request must carry that entry's login.
        dialog.clickOnItem(1);
        assertTrue(Host.waitFor(login::isFinishing, 20000));
        List<Map<String, String>> logins = VideoServerStub.requests("/api/login");
        assertEquals("demo-spb", logins.get(logins.size() - 1).get("Login"));
    }

    @Test
    public void launcherListsTheCamerasOpensItsScreensAndSignsOutAndInAgain() throws Exception {
        Host.signIn(login, "user1", "secret1");
        assertTrue(Host.waitFor(login::isFinishing, 20000));
        // returnResult delivers the closed sign-in screen's result to the launcher, which then
        // lists the three cameras.
        Host.returnResult(launcher, login);
        assertEquals("Подъезд\nПарковка\nДвор\n", Host.cameraNames(launcher));

        // Each navigation item starts its screen, and startNext asserts which screen was started.
        launcher.findViewById(R.id.nav_settings).performClick();
        Host.startNext(launcher, SettingsListActivity.class);
        launcher.findViewById(R.id.nav_logins).performClick();
        Host.startNext(launcher, LoginSettingsActivity.class);

        // Logging out empties the list and opens sign-in. The session is dropped after one logout
        // request, and the new sign-in screen waits for input.
        launcher.logout();
        assertEquals("", Host.cameraNames(launcher));
        LoginActivity signIn = Host.startNext(launcher, LoginActivity.class);
        assertTrue(Host.waitFor(() -> APIClient.getSessionID() == null, 20000));
        assertEquals(1, VideoServerStub.requests("/api/logout").size());
        assertFalse(signIn.isFinishing());

        // After relogin the launcher starts a sign-in screen that closes by itself, without any
        // typing, and its result brings the cameras back.
        CameraScrollviewActivity.relogin(0, 0, true, true, 0, 0);
        LoginActivity again = Host.startNext(launcher, LoginActivity.class);
        assertTrue(Host.waitFor(again::isFinishing, 20000));
        Host.returnResult(launcher, again);
        assertEquals("Подъезд\nПарковка\nДвор\n", Host.cameraNames(launcher));
    }
}

/*
 * Exercises the settings screens against VideoServerStub. Every test starts signed in as user1,
 * builds a screen, edits its widgets and presses save. It then checks the dialog shown, the screen
 * closing, or what the screen shows when it is opened again. The open and save helpers both watch
 * ShadowAlertDialog's latest dialog, so save resets it after reading, and a test that leaves a
 * dialog behind must reset it before the next open. rows and checks flatten a list, or a grid of
 * check boxes, into one string that can be compared.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.domru.videomonitoring.R;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import host.Host;
import host.HostRunner;
import videoserver.VideoServerStub;

@RunWith(HostRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
        // Every test begins signed in as user1. launchAndSignIn waits up to 20 s for the sign-in
        // screen to close or show a field error, and hands its result to the launcher only when it
        // closed.
        Host.launchAndSignIn("user1", "secret1");
    }

    /** Signs in again without the stored autologin of the first one. */
    private static void signInAsAnother(String login, String password) throws Exception {
        // Clearing the UserInfo preferences drops the stored login, password and autologin flag.
        // The next launch then goes through the sign-in form with the new credentials instead of
        // reusing the ones from setUp.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().clear().commit();
        Host.launchAndSignIn(login, password);
    }

    private static <T extends Activity> T open(Class<T> screen, int cameraID) throws Exception {
        // The cameraID extra picks what the screen loads: account screens here get 0, and the
        // memory card screens get 101 to 103.
        T activity = Robolectric.buildActivity(screen, new Intent().putExtra("cameraID", cameraID)).setup().get();
        // Loading counts as done once the status view stops being visible, or once an alert
        // appears instead. The waitFor result is ignored, so after 20 s the screen is returned in
        // whatever state it has reached.
        Host.waitFor(() -> activity.findViewById(R.id.status).getVisibility() != View.VISIBLE
                || ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        return activity;
    }

    /** Presses "Сохранить"; gives the error shown, or null when the screen closed. */
    private static String save(Activity screen) throws Exception {
        screen.findViewById(R.id.save).performClick();
        // A successful save finishes the screen and a refused one shows an alert; either ends the
        // wait.
        Host.waitFor(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting drops the dialog just read, so a later save or open cannot take it for a new
        // one.
        ShadowAlertDialog.reset();
        // A null dialog comes from a closed screen or from a wait that ran out; both give null.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Joins each adapter item's toString with a trailing semicolon, section headers included.
     * Items A and B give "A;B;", and an empty list gives an empty string.
     */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.append(list.getAdapter().getItem(i)).append(';');
        return rows.toString();
    }

    @Test
    public void settingsListShowsTheAllowedRowsAndEachOpensItsScreen() throws Exception {
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.settings_listview);
        // Six rows: the two section headers and four entries, in adapter order.
        assertEquals("ПРОФИЛЬ;Личные данные;Качество видео с камер;УВЕДОМЛЕНИЯ;Уведомления;Режим уведомлений;", rows(list));
        assertEquals("1.0 (1)", ((TextView) settings.findViewById(R.id.version_textview)).getText().toString());

        // Indexed like the rows; null marks the two headers, whose click must start nothing.
        Class<?>[] screens = {null, UserSettingsActivity.class, SetBitrateSettingsActivity.class, null,
                NotificationSettingsActivity.class, NotificationsModeButtonSettingsActivity.class};
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < screens.length; i++) {
            // Position and id are both i, and the row view comes from the adapter because
            // performItemClick needs one.
            list.performItemClick(adapter.getView(i, null, list), i, i);
            // getNextStartedActivity consumes the intent, so each pass sees only what its own
            // click started, and a header leaves null.
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i] == null ? null : screens[i].getName(), started == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void settingsListHidesTheProfileWhenTheUserMayNotChangeIt() throws Exception {
        // Account sorted may not change its profile, so both profile entries disappear while the
        // ПРОФИЛЬ header stays.
        signInAsAnother("sorted", "secret6");
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class).setup().get();
        assertEquals("ПРОФИЛЬ;УВЕДОМЛЕНИЯ;Уведомления;Режим уведомлений;", rows((ListView) settings.findViewById(R.id.settings_listview)));
    }

    @Test
    public void passwordChangeChecksTheRepeatAndIsSavedOnTheServer() throws Exception {
        PasswordSettingsActivity screen = open(PasswordSettingsActivity.class, 0);
        ((EditText) screen.findViewById(R.id.password)).setText("newpass");
        ((EditText) screen.findViewById(R.id.password2)).setText("other");
        // A repeat that differs is refused with a dialog, and the screen stays open for the second
        // try.
        assertEquals("Пароли не совпадают", save(screen));
        ((EditText) screen.findViewById(R.id.password2)).setText("newpass");
        assertEquals(null, save(screen));
        assertTrue(screen.isFinishing());
        // A successful sign-in with the new password shows the change reached the server, not just
        // the screen.
        assertTrue(APIClient.login("user1", "newpass", null, new StringBuilder()));
    }

    @Test
    public void forcedPasswordChangeKeepsTheScreenUntilAPasswordIsSet() throws Exception {
        // requirePassword makes the screen a mandatory step: the back arrow is hidden, a prompt is
        // the first child of main_layout, and the back key is ignored.
        Activity screen = Robolectric.buildActivity(PasswordSettingsActivity.class,
                new Intent().putExtra("requirePassword", true)).setup().get();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.back).getVisibility());
        assertEquals("Чтобы продолжить, смените текущий пароль",
                ((TextView) ((LinearLayout) screen.findViewById(R.id.main_layout)).getChildAt(0)).getText().toString());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        // Saving with both fields empty is refused rather than closing the screen.
        assertEquals("Введите новый пароль", save(screen));
        ((EditText) screen.findViewById(R.id.password)).setText("newpass");
        ((EditText) screen.findViewById(R.id.password2)).setText("newpass");
        // Only a matching new password releases the screen.
        assertEquals(null, save(screen));
    }

    @Test
    public void emailIsSavedAndShownAgain() throws Exception {
        UserSettingsActivity screen = open(UserSettingsActivity.class, 0);
        EditText email = (EditText) screen.findViewById(R.id.email);
        // The screen opens filled with the account's stored address.
        assertEquals("user1@example.com", email.getText().toString());
        email.setText("not an address");
        // A malformed address is refused with a dialog, and the screen stays open.
        assertEquals("Некорректный адрес электронной почты", save(screen));
        email.setText("home@example.com");
        assertEquals(null, save(screen));
        // A freshly opened screen proves the new address was stored, not just left in the old
        // widget.
        screen = open(UserSettingsActivity.class, 0);
        assertEquals("home@example.com", ((EditText) screen.findViewById(R.id.email)).getText().toString());
    }

    /**
     * The list alternates two kinds of child: a label view whose tag names the group, and a row of
     * check boxes. Each group becomes its tag, a colon, one x or - per box, and a space, so
     * "1001:xx- " is group 1001 with its first two boxes checked. An odd child count leaves the
     * last row null and throws.
     */
    private static String checks(Activity screen) {
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.list);
        StringBuilder checks = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i += 2) {
            checks.append(list.getChildAt(i).getTag()).append(':');
            LinearLayout row = (LinearLayout) list.getChildAt(i + 1);
            for (int j = 0; j < row.getChildCount(); j++)
                checks.append(((CheckBox) row.getChildAt(j)).isChecked() ? 'x' : '-');
            checks.append(' ');
        }
        return checks.toString();
    }

    @Test
    public void notificationSettingsAreSavedAndShownAgain() throws Exception {
        NotificationSettingsActivity screen = open(NotificationSettingsActivity.class, 0);
        // Group 1001 starts with its first two boxes checked, and group 1002 with only its third.
        assertEquals("1001:xx- 1002:--x ", checks(screen));
        // Child 1 is the box row of group 1001.
        LinearLayout row = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.list)).getChildAt(1);
        ((CheckBox) row.getChildAt(2)).setChecked(true);
        ((CheckBox) row.getChildAt(0)).setChecked(false);
        assertEquals(null, save(screen));
        // Checking the third box and clearing the first turns xx- into -xx, and group 1002 is
        // unchanged.
        assertEquals("1001:-xx 1002:--x ", checks(open(NotificationSettingsActivity.class, 0)));
    }

    @Test
    public void notificationModeIsSavedAndShownAgain() throws Exception {
        NotificationsModeButtonSettingsActivity screen = open(NotificationsModeButtonSettingsActivity.class, 0);
        CheckBox alarm = (CheckBox) screen.findViewById(R.id.alarm);
        // The alarm mode starts on for this account.
        assertTrue(alarm.isChecked());
        alarm.setChecked(false);
        assertEquals(null, save(screen));
        screen = open(NotificationsModeButtonSettingsActivity.class, 0);
        // A new screen reads the saved mode back as off.
        assertFalse(((CheckBox) screen.findViewById(R.id.alarm)).isChecked());
    }

    @Test
    public void sdCardRecordingModeIsShownAndSaved() throws Exception {
        // Camera 101 has a memory card, and its current recording mode is read when the screen
        // opens.
        SdCardActivity screen = open(SdCardActivity.class, 101);
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_record_perm)).isChecked());
        ((RadioButton) screen.findViewById(R.id.radio_record_motion)).setChecked(true);
        assertEquals(null, save(screen));
        screen = open(SdCardActivity.class, 101);
        // Reopening shows the motion mode that was saved.
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_record_motion)).isChecked());
    }

    @Test
    public void sdCardWithoutACardClosesAndAFailedSaveShowsTheError() throws Exception {
        // Camera 103 has no card, so open stops waiting when the alert appears rather than when
        // loading ends.
        SdCardActivity screen = open(SdCardActivity.class, 103);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Карта памяти не найдена", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the alert closes the screen; the 1 s wait lets the click's work run on the
        // main looper.
        Host.waitFor(screen::isFinishing, 1000);
        assertTrue(screen.isFinishing());

        // Without this reset the next open would see the old alert and return at once.
        ShadowAlertDialog.reset();
        // Camera 102 loads with motion recording, but its save fails and the failure message is
        // shown.
        screen = open(SdCardActivity.class, 102);
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_record_motion)).isChecked());
        assertEquals("Не удалось изменить режим записи", save(screen));
    }

    @Test
    public void sdCardFormatShowsSuccessAndFailure() throws Exception {
        // Camera 101's format succeeds and shows the success text and drawable, while camera 102's
        // fails.
        SdCardFormatActivity screen = open(SdCardFormatActivity.class, 101);
        assertEquals("Форматирование успешно завершено", ((TextView) screen.findViewById(R.id.result_message)).getText().toString());
        assertEquals(R.drawable.domru_success, shadowOf(((ImageView) screen.findViewById(R.id.result_image)).getDrawable()).getCreatedFromResId());
        screen = open(SdCardFormatActivity.class, 102);
        assertEquals("Не удалось завершить форматирование", ((TextView) screen.findViewById(R.id.result_message)).getText().toString());
        // The OK button closes the result screen.
        screen.findViewById(R.id.ok_button).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Records what a WebView is asked to post. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * These fields are static so the test can read the last post without reaching the shadow
         * instance. They are never cleared, so a test must post before it reads them.
         */
        static String url;
        static byte[] data;

        /**
         * Replaces WebView.postUrl wherever this shadow is installed, recording the call instead
         * of loading anything.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            PostRecordingWebView.url = url;
            PostRecordingWebView.data = data;
        }
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void bitratePagePostsTheSessionToTheSessionsServer() throws Exception {
        // setup alone is enough, because the page is posted while the screen is created.
        Robolectric.buildActivity(SetBitrateSettingsActivity.class).setup();
        assertEquals("https://vs.video.example/account/mobile/bitrate", PostRecordingWebView.url);
        // The body is the form field SessionID carrying the session from setUp's sign-in.
        assertEquals("SessionID=" + APIClient.getSessionID(), new String(PostRecordingWebView.data));
    }

    @Test
    public void supportRequestOffersTheCamerasAndTheContactsAndSendsTheRequest() throws Exception {
        // Two cameras are passed as JSON with index 1 as the current one, so the spinner must
        // preselect the second camera.
        Intent intent = new Intent().putExtra("cameras", "[{\"Name\":\"Подъезд\"},{\"Name\":\"Двор\"}]").putExtra("currentCameraNumber", 1);
        SupportRequestActivity screen = Robolectric.buildActivity(SupportRequestActivity.class, intent).setup().get();
        Spinner spinner = (Spinner) screen.findViewById(R.id.camera_spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Двор", spinner.getSelectedItem());

        // Aligned with buttons: each contact button must open its own link with ACTION_VIEW.
        String[] links = {"https://t.me/ExampleSupportBot", "https://wa.me/70000000000", "https://support.example/?openchat"};
        int[] buttons = {R.id.button_telegram, R.id.button_whatsapp, R.id.button_chat};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            // The intent is consumed on each click, so each pass checks only its own button.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(links[i], started.getDataString());
        }

        ((RatingBar) screen.findViewById(R.id.rank_ratingbar)).setRating(4);
        ((EditText) screen.findViewById(R.id.contact)).setText("+7 900 000-00-00");
        ((EditText) screen.findViewById(R.id.message)).setText("Камера не работает");
        assertEquals(null, save(screen));
        // get(0) is the only feedback request this test sends.
        Map<String, String> sent = VideoServerStub.requests("/api/uploadwinclientfeedback").get(0);
        assertEquals("vs.video.example", sent.get("Host"));
        String message = sent.get("message");
        // The message starts with the rating line and the login. It then carries a Message field
        // built from the rating, contact and text, and a TechInfo field with the app version.
        assertTrue(message, message.startsWith("Оценка: 4\nLogin=user1\n"));
        assertTrue(message, message.contains("Message=Оценка: 4\nКонтакт: +7 900 000-00-00\nКамера не работает"));
        assertTrue(message, message.contains("TechInfo=APP_VERSION_NAME=1.0\n"));
    }

    @Test
    public void supportRequestWithoutRatingGoesToTheUsersFeedbackHostOrTheDefault() throws Exception {
        // user1 saves an empty request from a screen built without extras.
        assertEquals(null, save(Robolectric.buildActivity(SupportRequestActivity.class).setup().get()));
        signInAsAnother("sorted", "secret6");
        // The same empty request is then saved from account sorted.
        assertEquals(null, save(Robolectric.buildActivity(SupportRequestActivity.class).setup().get()));
        List<Map<String, String>> sent = VideoServerStub.requests("/api/uploadwinclientfeedback");
        // Requests are kept in send order: user1's went to feedback2.example and sorted's went to
        // feedback.example.
        assertEquals("feedback2.example", sent.get(0).get("Host"));
        assertEquals("feedback.example", sent.get(1).get("Host"));
        // With no rating and no contact given, the message carries the placeholders for both.
        assertTrue(sent.get(0).get("message").contains("Оценка: Без оценки\nКонтакт: Не указан\n"));
    }
}

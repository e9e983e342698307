/*
 * Feeds MyFcmListenerService crafted push messages and counts the notifications it posts through
 * Robolectric's notification shadow. A new event produces one notification whose tap intent opens
 * CameraScrollviewActivity for the event's camera and time. Repeated, older, textless and
 * malformed messages add none. A new push token is sent to the server after sign-in.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import host.HostRunner;
import videoserver.VideoServerStub;

@RunWith(HostRunner.class)
public class PushTest {

    private MyFcmListenerService service;

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
        service = Robolectric.setupService(MyFcmListenerService.class);
    }

    /**
     * Arguments are key, value pairs; an odd count fails on the missing value. Every message
     * carries the same from field.
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "000000000000");
        for (int i = 0; i < keyValues.length; i += 2)
            bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * Counts every notification posted so far in the app, not only the latest.
     */
    private static int shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().size();
    }

    @Test
    public void aNewEventShowsOneNotificationThatOpensItsCamera() throws Exception {
        // Time arrives as a string and must reach the tap intent as a long.
        service.onMessageReceived(message("message", "Движение: Подъезд", "EventID", "42", "CameraID", "101", "Time", "1700000000"));
        assertEquals(1, shown());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Движение: Подъезд", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CameraScrollviewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(101, tap.getIntExtra("CameraID", 0));
        assertEquals(1700000000L, tap.getLongExtra("Time", 0));
    }

    @Test
    public void repeatedOlderEmptyAndMalformedMessagesShowNone() throws Exception {
        // The second 42 repeats, 41 is older than 42, 43 has no message text, and 44's CameraID is
        // not a number; whether the service throws or drops that last one, only the first
        // notification may remain.
        service.onMessageReceived(message("message", "Движение", "EventID", "42", "CameraID", "101"));
        service.onMessageReceived(message("message", "Движение", "EventID", "42", "CameraID", "101"));
        service.onMessageReceived(message("message", "Движение", "EventID", "41", "CameraID", "101"));
        service.onMessageReceived(message("EventID", "43", "CameraID", "101"));
        try {
            service.onMessageReceived(message("message", "Движение", "EventID", "44", "CameraID", "сто один"));
        } catch (NumberFormatException expected) {
            // the service drops it
        }
        assertEquals(1, shown());
    }

    @Test
    public void aNewTokenReachesTheServer() throws Exception {
        // Signing in first gives the service a session for the token upload.
        Host.launchAndSignIn("user1", "secret1");
        service.onNewToken("push-token-1");
        // The stub records each request's parameters, so the first setAndroidToken call must carry
        // the new token.
        assertEquals("push-token-1", VideoServerStub.requests("/api/setAndroidToken").get(0).get("Token"));
    }
}

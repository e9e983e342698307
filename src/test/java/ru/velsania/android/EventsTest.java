/*
 * Checks the Events timeline cache against a stub video server. After a login, an Events worker
 * for camera 101 with a 10800-second (three-hour) server offset loads a two-day span. Its
 * per-minute and per-hour results are compared with events the test fetches itself through
 * APIClient. It then walks a run of touching events to check getPrevEvent, and checks that day
 * names follow the server's zone.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import host.Host;
import host.HostRunner;
import videoserver.VideoServerStub;

@RunWith(HostRunner.class)
public class EventsTest {

    @Test
    public void eventsAreMergedPerMinuteOrHourAndRunsFollowedBack() throws Exception {
        Host.startDevice();
        APIClient.setServerAddress("vs.video.example");
        assertTrue(APIClient.login("user1", "secret1", null, new StringBuilder()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events(activity, new TimelineView(activity, null), 101, 10800);
        events.start();
        // Whole seconds only, so a server time string parsed back compares equal to right.
        Date right = new Date(System.currentTimeMillis() / 1000 * 1000);
        Date left = new Date(right.getTime() - 2 * 86400000L);
        // The first call is made before polling, and the wait allows up to 10 s for minute results
        // to appear.
        events.getEvents(left, right, "hour");
        assertTrue(Host.waitFor(() -> !events.getEvents(left, right, "minute").isEmpty(), 10000));

        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        server.setTimeZone(new SimpleTimeZone(10800 * 1000, "server"));
        // Same camera and span, formatted in the server's zone, with right passed before left.
        JSONArray raw = APIClient.getEvents(101, server.format(right), 0, server.format(left), 0, 1000, true, null);
        List<long[]> all = new ArrayList<long[]>();
        Set<Long> hours = new HashSet<Long>();
        for (int i = 0; i < raw.length(); i++) {
            long time = server.parse(raw.getJSONObject(i).getString("Time")).getTime();
            // An event stamped exactly at right is left out of the expected counts.
            if (time == right.getTime()) continue;
            all.add(new long[] {time, raw.getJSONObject(i).getLong("Duration") * 1000});
            // Hour bucket by integer division: events at 10:05 and 10:40 of one hour share a key,
            // so the set size is the expected number of hourly entries.
            hours.add(time / 3600000);
        }
        assertEquals(all.size(), events.getEvents(left, right, "minute").size());
        assertEquals(hours.size(), events.getEvents(left, right, "hour").size());
        // the span was asked for once by Events, once by this test
        assertEquals(2, VideoServerStub.requests("/api/getEvents").size());

        // Steps back from the newest event past gaps (previous end before current start) to the
        // last event touching its predecessor; starts 0, 5 and 100 s with a 10 s first duration
        // give last = 1.
        int last = all.size() - 1;
        while (last > 0 && all.get(last - 1)[0] + all.get(last - 1)[1] < all.get(last)[0])
            last--;
        assertTrue("an unbroken run of events", last > 0);
        // One millisecond after that event's start, so it is the nearest previous event.
        Date cursor = new Date(all.get(last)[0] + 1);
        int first = last;
        // Steps back while each earlier event reaches the next, finding the run's first event.
        while (first > 0 && all.get(first - 1)[0] + all.get(first - 1)[1] >= all.get(first)[0])
            first--;
        assertEquals(all.get(last)[0], events.getPrevEvent(cursor, false).Time);
        assertEquals(all.get(first)[0], events.getPrevEvent(cursor, true).Time);
        events.interrupt();
    }

    @Test
    public void daysAreNamedInTheServersZone() {
        long now = System.currentTimeMillis();
        assertEquals("Сегодня", Events.getVerboseDay(new Date(now), 10800));
        assertEquals("Вчера", Events.getVerboseDay(new Date(now - 86400000L), 10800));
        // 2026-01-04 22:30 UTC is already 5 January at UTC+3
        assertEquals("5 января", Events.getVerboseDay(new Date(1767565800000L), 10800));
    }
}

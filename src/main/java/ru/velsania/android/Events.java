package ru.velsania.android;

import android.app.Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a camera's events for the span the timeline shows, asking the server only for the part of
 * a span that it doesn't hold yet, and tells the timeline on the UI thread when they arrive.
 */
public class Events extends Thread {

    /**
     * One event, or a group of merged ones: start and length in milliseconds.
     */
    public static class Event {
        public long Time;
        public long Duration;
        public int EventSubjectID;
    }

    private static final int EVENTS_PER_REQUEST = 1000;

    private final Activity activity;
    private final TimelineView timelineView;
    private final int cameraID;
    private final SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** Loaded events, sorted by time. */
    private final ArrayList<Event> events = new ArrayList<Event>();
    /** The span the events cover, or -1 before the first load. */
    private long loadedFrom = -1;
    private long loadedTo = -1;
    /** The span last asked for. */
    private long wantedFrom = -1;
    private long wantedTo = -1;

    public Events(Activity activity, TimelineView timelineView, int cameraID, int timeZoneOffset) {
        this.activity = activity;
        this.timelineView = timelineView;
        this.cameraID = cameraID;
        serverDateFormat.setTimeZone(serverTimeZone(timeZoneOffset));
    }

    static TimeZone serverTimeZone(int offset) {
        return new SimpleTimeZone(offset * 1000, "server");
    }

    /**
     * The label of the day of date in the server's zone.
     */
    public static String getVerboseDay(Date date, int timeZoneOffset) {
        TimeZone zone = serverTimeZone(timeZoneOffset);
        Calendar day = Calendar.getInstance(zone);
        day.setTime(date);
        Calendar today = Calendar.getInstance(zone);
        if (sameDay(day, today))
            return "Сегодня";
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(day, today))
            return "Вчера";
        SimpleDateFormat format = new SimpleDateFormat("d MMMM", new Locale("ru"));
        format.setTimeZone(zone);
        return format.format(date);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The events between left and right merged per "minute" or per "hour": the events that start in
     * one minute (hour) become one item from the first start to the last end. Asks for the span in
     * the background when it isn't held.
     */
    public synchronized ArrayList<Event> getEvents(Date left, Date right, String group) {
        wantedFrom = left.getTime();
        wantedTo = right.getTime();
        if (loadedFrom < 0 || wantedFrom < loadedFrom || wantedTo > loadedTo)
            notifyAll();

        long unit = "hour".equals(group) ? 3600000L : 60000L;
        ArrayList<Event> result = new ArrayList<Event>();
        Event item = null;
        for (Event event : events) {
            if (event.Time + event.Duration < wantedFrom || event.Time > wantedTo)
                continue;
            if (item != null && item.Time / unit == event.Time / unit) {
                item.Duration = Math.max(item.Duration, event.Time + event.Duration - item.Time);
                continue;
            }
            item = new Event();
            item.Time = event.Time;
            item.Duration = event.Duration;
            item.EventSubjectID = event.EventSubjectID;
            result.add(item);
        }
        return result;
    }

    /**
     * The last event that starts before the cursor; with contiguous, the first event of the
     * unbroken run that it ends.
     */
    public synchronized Event getPrevEvent(Date cursor, boolean contiguous) {
        int i = events.size() - 1;
        while (i >= 0 && events.get(i).Time >= cursor.getTime())
            i--;
        if (i < 0)
            return null;
        if (contiguous) {
            long runStart = events.get(i).Time;
            int first = i;
            for (int j = i - 1; j >= 0; j--) {
                Event event = events.get(j);
                if (event.Time + event.Duration >= runStart) {
                    first = j;
                    runStart = Math.min(runStart, event.Time);
                } else {
                    break;
                }
            }
            i = first;
        }
        return events.get(i);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                long from, to;
                synchronized (this) {
                    while (wantedFrom < 0 || (loadedFrom >= 0 && wantedFrom >= loadedFrom && wantedTo <= loadedTo))
                        wait();
                    from = wantedFrom;
                    to = wantedTo;
                }
                boolean loaded;
                if (loadedFrom < 0) {
                    loaded = load(from, to);
                } else {
                    loaded = (from >= loadedFrom || load(from, loadedFrom)) && (to <= loadedTo || load(loadedTo, to));
                }
                if (isInterrupted())
                    break;
                if (!loaded) {
                    // no answer: try again a little later
                    sleep(5000);
                    continue;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timelineView.onEventsUpdated();
                        timelineView.invalidate();
                    }
                });
            }
        } catch (InterruptedException e) {
            // cancelled
        }
    }

    private boolean load(long from, long to) {
        JSONArray array = APIClient.getEvents(cameraID, serverDateFormat.format(new Date(to)), 0,
                serverDateFormat.format(new Date(from)), 0, EVENTS_PER_REQUEST, true, null);
        if (array == null)
            return false;
        ArrayList<Event> loaded = new ArrayList<Event>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            try {
                Event event = new Event();
                event.Time = serverDateFormat.parse(object.optString("Time")).getTime();
                event.Duration = object.optLong("Duration") * 1000;
                event.EventSubjectID = object.optInt("EventSubjectID");
                loaded.add(event);
            } catch (ParseException | NullPointerException e) {
                SupportRequestActivity.addLogMessage("Events: " + e.getMessage());
            }
        }
        synchronized (this) {
            for (Event event : loaded) {
                if (event.Time < from || event.Time >= to)
                    continue;
                int at = events.size();
                while (at > 0 && events.get(at - 1).Time > event.Time)
                    at--;
                events.add(at, event);
            }
            loadedFrom = loadedFrom < 0 ? from : Math.min(loadedFrom, from);
            loadedTo = Math.max(loadedTo, to);
        }
        return true;
    }
}

/*
 * Drives camera screens end to end under HostRunner. setUp starts a device and signs in, each test
 * opens a camera from the list, and it then acts through clicks and hand-built touch events. The
 * checks cover the requests VideoServerStub recorded, view states, drawn pixels, and what the
 * Speaker and AacDecoder shadows saw. Playback runs on other threads, so most checks poll with
 * Host.waitFor under a timeout, and helpers such as tap count the recorded requests before acting
 * so they wait only for new ones.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.domru.videomonitoring.R;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import host.DisplaySurfaceView;
import host.Host;
import host.HostRunner;
import videoserver.VideoServerStub;

/**
 * Native graphics mode makes Host.draw produce real pixels, which greenPixels, pixelsOf and the
 * hour-label test read.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {

    private CameraScrollviewActivity launcher;

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
        launcher = Host.launchAndSignIn("user1", "secret1");
    }

    @After
    public void tearDown() {
        Host.closeScreens();
    }

    /** Taps the camera in the list and lets the screen play. */
    private MainActivity openCamera(int position) throws Exception {
        // Clicks the row at position and takes the MainActivity it starts. The tests map positions
        // 0, 1 and 2 to cameras 101, 102 and 103.
        ListView list = (ListView) launcher.findViewById(R.id.camera_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        MainActivity screen = Host.startNext(launcher, MainActivity.class);
        Host.giveSurface((TextureView) screen.findViewById(R.id.flv_surfaceview));
        Host.draw(screen.findViewById(R.id.timeline));
        return screen;
    }

    /**
     * Returns the newest recorded request to path, or null when there is none.
     */
    private static Map<String, String> last(String path) {
        List<Map<String, String>> requests = VideoServerStub.requests(path);
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    /**
     * The tests take full opacity of the video view as the sign that it is playing.
     */
    private static boolean playing(MainActivity screen) {
        return screen.findViewById(R.id.flv_surfaceview).getAlpha() == 1f;
    }

    @Test
    public void aCameraOpenedFromTheListPlaysLive() throws Exception {
        MainActivity screen = openCamera(0);
        assertTrue(Host.waitFor(() -> playing(screen), 20000));
        assertEquals("101", last("/api/getTranslationURL").get("CameraID"));
        assertEquals("0", last("/api/getTranslationURL").get("TS"));
    }

    /**
     * Builds one event with a finger pointer for each entry of xs, with ids counting up from 0 and
     * all at y 60. Passing the same downTime ties the events of one gesture together.
     */
    private static MotionEvent touch(long downTime, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 60;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Taps the timeline at x; gives the archive time (Unix seconds) that it asked to play. */
    private static long tap(TimelineView timeline, float x) throws Exception {
        // The request count is taken before the touches, so the wait below ends only on a request
        // this tap caused, and that request's TS is the result.
        int asked = VideoServerStub.requests("/api/getTranslationURL").size();
        long down = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x));
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x));
        assertTrue(Host.waitFor(() -> VideoServerStub.requests("/api/getTranslationURL").size() > asked, 10000));
        return Long.parseLong(last("/api/getTranslationURL").get("TS"));
    }

    private static void drag(TimelineView timeline, float from, float to) throws Exception {
        long down = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, from));
        Thread.sleep(250);
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, to));
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, to));
    }

    /** One two-finger gesture whose span goes through each of spans in turn. */
    private static void pinch(TimelineView timeline, float... spans) {
        // Both fingers sit symmetrically about the centre, so the span is the distance between
        // them. Each leg between consecutive spans takes 40 even steps: spans 200, 300, 300 move
        // from 200 to 300 in 40 steps, then hold at 300 for 40 more.
        float centre = timeline.getWidth() / 2f;
        float fromSpan = spans[0], toSpan = spans[spans.length - 1];
        long down = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, centre - fromSpan / 2));
        // The second pointer's index 1 is shifted into the action so that the event names which
        // finger went down; the pointer-up below lifts it the same way.
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), centre - fromSpan / 2, centre + fromSpan / 2));
        for (int leg = 1; leg < spans.length; leg++) {
            for (int i = 1; i <= 40; i++) {
                float span = spans[leg - 1] + (spans[leg] - spans[leg - 1]) * i / 40;
                timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, centre - span / 2, centre + span / 2));
            }
        }
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), centre - toSpan / 2, centre + toSpan / 2));
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, centre - toSpan / 2));
    }

    private static int greenPixels(Bitmap frame) {
        int green = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            int pixel = frame.getPixel(x, 10);
            // Counts opaque pixels in row 10 that have no red and at least 128 green; blue is not
            // checked.
            if ((pixel >>> 24) == 255 && ((pixel >> 16) & 255) == 0 && ((pixel >> 8) & 255) >= 128)
                green++;
        }
        return green;
    }

    @Test
    public void timelineTapsPlayTheArchiveDragsMoveAndPinchesZoom() throws Exception {
        MainActivity screen = openCamera(0);
        TimelineView timeline = (TimelineView) screen.findViewById(R.id.timeline);
        assertTrue(Host.waitFor(() -> playing(screen) && !VideoServerStub.requests("/api/getEvents").isEmpty(), 20000));
        long now = System.currentTimeMillis() / 1000;

        long centre = tap(timeline, timeline.getWidth() / 2f);
        // Live play puts the centre within a minute of now, and at the starting scale 100 px span
        // more than an hour.
        assertTrue(Math.abs(centre - now) < 60);
        long cursor = tap(timeline, timeline.getWidth() / 2f + 100);
        long secondsPer100px = cursor - centre;
        assertTrue(secondsPer100px > 3600);

        // the event bars are the stand-in's events
        assertTrue(Host.waitFor(() -> greenPixels(Host.draw(timeline)) > 0, 5000));
        // The first events request; the request after the drag must start from its UpperDate.
        Map<String, String> loaded = VideoServerStub.requests("/api/getEvents").get(0);

        // a drag to the left shows later times, and only the new part is asked for
        int asked = VideoServerStub.requests("/api/getEvents").size();
        // The drag from near the right edge to near the left shows later times. A new request
        // whose LowerDate equals the first UpperDate means only the newly shown span is fetched,
        // and the centre must move on by more than 100 px of time.
        drag(timeline, timeline.getWidth() - 10, 10);
        assertTrue(Host.waitFor(() -> VideoServerStub.requests("/api/getEvents").size() > asked, 10000));
        assertEquals(loaded.get("UpperDate"), last("/api/getEvents").get("LowerDate"));
        assertTrue(tap(timeline, timeline.getWidth() / 2f) - centre > secondsPer100px);

        // a pinch zooms in: the scale switches to finer steps
        pinch(timeline, 180, 480);
        long before = tap(timeline, timeline.getWidth() / 2f);
        long zoomedPer100px = tap(timeline, timeline.getWidth() / 2f + 100) - before;
        assertTrue(zoomedPer100px * 2 < secondsPer100px);

        // fingers that spread a little and then hold still zoom in only a little
        long spread = tap(timeline, timeline.getWidth() / 2f) - tap(timeline, timeline.getWidth() / 2f - 100);
        pinch(timeline, 200, 300, 300);
        long held = tap(timeline, timeline.getWidth() / 2f) - tap(timeline, timeline.getWidth() / 2f - 100);
        assertTrue(spread + " then " + held, held < spread && held * 2 > spread);
    }

    @Test
    public void thePreviousEventButtonPlaysTheArchiveFromTheLastEventBeforeTheCursor() throws Exception {
        MainActivity screen = openCamera(0);
        TimelineView timeline = (TimelineView) screen.findViewById(R.id.timeline);
        assertTrue(Host.waitFor(() -> playing(screen) && greenPixels(Host.draw(timeline)) > 0, 20000));
        long cursor = tap(timeline, timeline.getWidth() / 2f);
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Server times use a fixed offset of 10800 s (SimpleTimeZone takes milliseconds), and the
        // event times are parsed back with the same format.
        server.setTimeZone(new SimpleTimeZone(10800 * 1000, "server"));
        JSONArray earlier = APIClient.getEvents(101, server.format(new Date(cursor * 1000)), 0,
                server.format(new Date((cursor - 86400) * 1000)), 0, 1000, true, null);
        // The events of the day before the cursor are asked for directly, and the last one in the
        // reply is taken as the latest event before the cursor; the button must play from exactly
        // that second.
        long previous = server.parse(earlier.getJSONObject(earlier.length() - 1).getString("Time")).getTime() / 1000;

        int asked = VideoServerStub.requests("/api/getTranslationURL").size();
        screen.findViewById(R.id.prev_event_button).performClick();
        assertTrue(Host.waitFor(() -> VideoServerStub.requests("/api/getTranslationURL").size() > asked, 10000));
        assertEquals(previous, Long.parseLong(last("/api/getTranslationURL").get("TS")));
    }

    @Test
    public void hourLabelsKeepTheServersFixedOffsetThatAZoneOfTheSameOffsetLeavesForSummerTime() throws Exception {
        // The server is set to an offset of 43200 s, and below that offset is added to tap's
        // result to give server-local seconds.
        VideoServerStub.setTimeZoneOffset(43200);
        MainActivity screen = openCamera(0);
        TimelineView timeline = (TimelineView) screen.findViewById(R.id.timeline);
        assertTrue(Host.waitFor(() -> playing(screen), 20000));
        // at this scale every sixth hour is labelled with a tick twice as tall as the others,
        // which stand on the day blocks; the cursor is in the middle
        int height = timeline.getHeight();
        // The scan row sits 25% plus 15% of the height above the bottom, so a 100 px timeline
        // gives row 60.
        int row = height - (int) (0.25 * height) - (int) (0.15 * height);
        Bitmap frame = Host.draw(timeline);
        int x = 0;
        // Moves right to the first column whose red channel reaches 100, skipping the band within
        // 5 px of the middle, where the cursor is.
        while (x < frame.getWidth() && (((frame.getPixel(x, row) >> 16) & 255) < 100 || Math.abs(x - frame.getWidth() / 2) < 5))
            x++;
        // Tapping half a pixel into the column gives the time under that tick.
        long serverTime = tap(timeline, x + 0.5f) + 43200;
        // Adding 900 and taking the remainder by six hours tests that the time lies within 15
        // minutes of a six-hour mark. 05:50 gives 300 and 06:10 gives 1500, both under 1800, while
        // 05:40 gives 21300. The message shows the hour and minute.
        assertTrue(serverTime % 86400 / 3600 + ":" + serverTime % 3600 / 60, Math.floorMod(serverTime + 900, 6 * 3600) < 1800);
    }

    /** The phone's speaker: keeps the volume that the player sets and counts what it is given. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Static so the test can read what any track did. -1 means no volume has been set since
         * the last reset, and only the left channel is kept.
         */
        static volatile float volume = -1;
        static final AtomicInteger writes = new AtomicInteger();

        @Implementation
        protected void native_setVolume(float left, float right) {
            volume = left;
        }

        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            writes.incrementAndGet();
            // Counts each write, then lets the usual shadow take the data.
            return super.native_write_byte(data, offset, size, format, blocking);
        }
    }

    /** An AAC decoder that passes its input on and keeps the configuration that it was given. */
    private static final class AacDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * The csd-0 buffer of the format given at configuration, read by the test thread.
         */
        volatile ByteBuffer config;

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Copies input to output unchanged, so "decoding" yields the sample bytes themselves.
            out.put(in);
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            config = format.getByteBuffer("csd-0");
        }
    }

    private static int framesIn(long ms) throws Exception {
        int before = Host.videoFrames.get();
        // A condition that never holds makes waitFor simply wait ms; the result is the number of
        // video frames Host counted meanwhile.
        Host.waitFor(() -> false, ms);
        return Host.videoFrames.get() - before;
    }

    @Test
    @Config(shadows = Speaker.class)
    public void pauseAndMuteHoldTheFramesAndTheSoundAsDoesLeavingTheScreen() throws Exception {
        // Reset because the field is static and outlives each test.
        Speaker.volume = -1;
        AacDecoder decoder = new AacDecoder();
        // Registers AacDecoder for the AAC MIME type with 16 KiB input and output buffers, so the
        // screen's sound runs through it.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, decoder));
        MainActivity screen = openCamera(0);
        // left before its stream has started: nothing plays until the user comes back, and the sound
        // then decodes with the stream's own configuration
        Host.leave(screen);
        // The screen is left before playback begins: the URL is still requested, but no frames
        // come and no track sets a volume.
        assertTrue(Host.waitFor(() -> !VideoServerStub.requests("/api/getTranslationURL").isEmpty(), 10000));
        assertEquals(0, framesIn(1500));
        assertEquals(-1f, Speaker.volume, 0);
        Host.comeBack(screen);
        assertTrue(Host.waitFor(() -> playing(screen) && Speaker.volume == 1f && decoder.config != null, 20000));
        // The decoder got the stream's own configuration bytes, not ones built by
        // MP3Player.defaultAacConfig.
        assertEquals(ByteBuffer.wrap(new byte[] {0x0A, 0x10}), decoder.config);

        // no sound from the paused span comes after it
        Button pause = (Button) screen.findViewById(R.id.pause_button);
        pause.performClick();
        // The first 300 ms are not counted, leaving time for frames already under way.
        framesIn(300);
        assertEquals(0, framesIn(2000));
        pause.performClick();
        int written = Speaker.writes.get();
        assertTrue(framesIn(1000) > 0);
        int burst = Speaker.writes.get() - written;
        // Fewer than 40 writes in the first second after resuming means the sound held during the
        // pause is not played out in a rush.
        assertTrue(String.valueOf(burst), burst < 40);

        // a pause tapped before a new stream starts holds it, and a mute tap before the new stream's
        // sound has started switches the sound as the label says
        Button mute = (Button) screen.findViewById(R.id.mute_button);
        mute.performClick();
        // Muting sets the volume to 0 at once and changes the button label.
        assertEquals(0f, Speaker.volume, 0);
        assertEquals("Вкл. звук", mute.getText().toString());
        TimelineView timeline = (TimelineView) screen.findViewById(R.id.timeline);
        long down = SystemClock.uptimeMillis();
        // A centre tap asks for a new stream, and the pause clicked before that stream starts must
        // hold it, so no frames come in 1.5 s.
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, timeline.getWidth() / 2f));
        timeline.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, timeline.getWidth() / 2f));
        pause.performClick();
        // Reset so that the next volume seen can only come from the new stream's track.
        Speaker.volume = -1;
        assertEquals(0, framesIn(1500));
        mute.performClick();
        assertEquals("Выкл. звук", mute.getText().toString());
        pause.performClick();
        // The sound was unmuted while paused, so on resume the new track starts at full volume.
        assertTrue(Host.waitFor(() -> Speaker.volume != -1, 10000));
        assertEquals(1f, Speaker.volume, 0);
        // Mute, start another stream, then unmute before its sound begins: the label and the new
        // track's volume must both follow the last tap.
        mute.performClick();
        tap(timeline, timeline.getWidth() / 2f);
        Speaker.volume = -1;
        mute.performClick();
        assertEquals("Выкл. звук", mute.getText().toString());
        assertTrue(Host.waitFor(() -> Speaker.volume != -1, 10000));
        assertEquals(1f, Speaker.volume, 0);

        Host.leave(screen);
        // Leaving the screen stops frames after a 300 ms settle, and coming back restarts them.
        framesIn(300);
        assertEquals(0, framesIn(500));
        Host.comeBack(screen);
        assertTrue(framesIn(1000) > 0);
    }

    @Test
    public void aStreamThatBreaksShowsTheErrorUntilTheNextPlay() throws Exception {
        MainActivity screen = openCamera(0);
        View error = screen.findViewById(R.id.video_error);
        assertTrue(Host.waitFor(() -> playing(screen), 20000));
        assertEquals(View.GONE, error.getVisibility());
        VideoServerStub.dropStreams();
        // Dropping the streams shows the error view, and the next play has cleared it by the time
        // tap returns.
        assertTrue(Host.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
        TimelineView timeline = (TimelineView) screen.findViewById(R.id.timeline);
        tap(timeline, timeline.getWidth() / 2f);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void bufferingShowsTheIndicatorUntilTheQueueHasFilledButNotOverAPausedVideo() throws Exception {
        MainActivity screen = openCamera(0);
        View indicator = screen.findViewById(R.id.buffering_progress);
        assertTrue(Host.waitFor(() -> playing(screen) && indicator.getVisibility() == View.GONE, 20000));
        // while no frames come the queue runs dry; it fills again when they come
        Host.leave(screen);
        assertTrue(Host.waitFor(() -> indicator.getVisibility() == View.VISIBLE, 5000));
        Host.comeBack(screen);
        assertTrue(Host.waitFor(() -> indicator.getVisibility() == View.GONE, 5000));
        screen.findViewById(R.id.pause_button).performClick();
        // waitFor returns false on timeout: while paused, the indicator must stay hidden for 1.5 s
        // even though nothing arrives.
        assertFalse(Host.waitFor(() -> indicator.getVisibility() == View.VISIBLE, 1500));
        // resumed into the queue that ran dry while paused
        screen.findViewById(R.id.pause_button).performClick();
        // Resuming finds the queue empty, so the indicator shows at once and hides once the queue
        // fills.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertTrue(Host.waitFor(() -> indicator.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void theSdCardAndSupportButtonsOpenTheirScreensForThisCamera() throws Exception {
        MainActivity screen = openCamera(1);
        screen.findViewById(R.id.sd_card_button).performClick();
        assertEquals(102, Host.startNext(screen, SdCardActivity.class).getIntent().getIntExtra("cameraID", 0));
        screen.findViewById(R.id.sd_card_format_button).performClick();
        assertEquals(102, Host.startNext(screen, SdCardFormatActivity.class).getIntent().getIntExtra("cameraID", 0));

        screen.findViewById(R.id.support_button).performClick();
        SupportRequestActivity support = Host.startNext(screen, SupportRequestActivity.class);
        Spinner spinner = (Spinner) support.findViewById(R.id.camera_spinner);
        assertEquals("Парковка", spinner.getSelectedItem());
        // Choosing the third camera, 103, must put CameraID=103 on its own line in the feedback
        // message.
        spinner.setSelection(2);
        support.findViewById(R.id.save).performClick();
        assertTrue(Host.waitFor(() -> !VideoServerStub.requests("/api/uploadwinclientfeedback").isEmpty(), 10000));
        String message = VideoServerStub.requests("/api/uploadwinclientfeedback").get(0).get("message");
        assertTrue(message, message.contains("CameraID=103\n"));
    }

    @Test
    public void ptzControlsShowWhereConfiguredAndSendPressAndReleaseInOrder() throws Exception {
        MainActivity screen = openCamera(0);
        assertTrue(Host.waitFor(() -> screen.findViewById(R.id.ptz_zoom_layout).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ptz_layout).getVisibility());

        long down = SystemClock.uptimeMillis();
        screen.findViewById(R.id.ptz_left).dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 5));
        screen.findViewById(R.id.ptz_left).dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 5));
        // A press and a release send exactly two PTZ requests, left then stop.
        assertTrue(Host.waitFor(() -> VideoServerStub.requests("/api/PTZ").size() == 2, 10000));
        List<String> actions = new ArrayList<String>();
        for (Map<String, String> request : VideoServerStub.requests("/api/PTZ"))
            actions.add(request.get("Action"));
        assertEquals("[left, stop]", actions.toString());

        // a release sent at once, then a press answered before it
        Host.waitFor(() -> false, 300);
        List<Runnable> sending = new ArrayList<Runnable>();
        // While the executor is overridden, AsyncTask work is collected instead of run: the
        // release queues stop at index 0 and the press queues left at index 1.
        ShadowPausedAsyncTask.overrideExecutor(sending::add);
        screen.findViewById(R.id.ptz_left).dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 5));
        screen.findViewById(R.id.ptz_left).dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 5));
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The press runs first and its result is delivered on the main looper, then the release
        // runs. stop must be the last action, and no further task may be queued.
        sending.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        sending.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, sending.size());
        assertEquals("stop", last("/api/PTZ").get("Action"));

        MainActivity parking = openCamera(1);
        assertTrue(Host.waitFor(() -> parking.findViewById(R.id.ptz_layout).getVisibility() == View.VISIBLE, 10000));
        // Camera 102 shows the pad without zoom. For 103, once its PTZ query has gone out and 300
        // ms have passed, the pad stays hidden.
        assertEquals(View.GONE, parking.findViewById(R.id.ptz_zoom_layout).getVisibility());
        MainActivity offline = openCamera(2);
        Host.waitFor(() -> last("/api/getPTZ").get("CameraID").equals("103"), 10000);
        Host.waitFor(() -> false, 300);
        assertEquals(View.GONE, offline.findViewById(R.id.ptz_layout).getVisibility());
    }

    private static int pixelsOf(Bitmap frame, int color) {
        // Counts pixels that equal color exactly, alpha included, over the whole frame.
        int count = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++)
                if (frame.getPixel(x, y) == color) count++;
        return count;
    }

    @Test
    @Config(shadows = DisplaySurfaceView.class)
    public void parkingAnalyticsDrawTheCarsAndFreeSpaces() throws Exception {
        // DisplaySurfaceView records the last bitmap posted; it is reset so that only this test's
        // drawing counts.
        DisplaySurfaceView.posted = null;
        MainActivity screen = openCamera(1);
        // Waits for a posted bitmap wider than 1 px that holds both exact colours.
        assertTrue(Host.waitFor(() -> DisplaySurfaceView.posted != null && DisplaySurfaceView.posted.getWidth() > 1
                && pixelsOf(DisplaySurfaceView.posted, 0xFFD60AF6) > 0 && pixelsOf(DisplaySurfaceView.posted, 0xFF00FF00) > 0, 20000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.va_surfaceview).getVisibility());
    }

    @Test
    public void aCameraAskedForByANotificationOpensAtItsTimeOnceSignedIn() throws Exception {
        // Time is in Unix seconds. The screen opened from the notification first sends the user to
        // sign in, passing camera 102 on.
        Intent intent = new Intent().putExtra("CameraID", 102).putExtra("Time", 1700000000L);
        CameraScrollviewActivity fromNotification = Robolectric.buildActivity(CameraScrollviewActivity.class, intent).setup().get();
        LoginActivity login = Host.startNext(fromNotification, LoginActivity.class);
        assertEquals(102, login.getIntent().getIntExtra("cameraID", 0));
        assertTrue(Host.waitFor(login::isFinishing, 20000));
        // Handing the login result back lets the list open the camera, which must play the archive
        // from that time on camera 102.
        Host.returnResult(fromNotification, login);
        MainActivity screen = Host.startNext(fromNotification, MainActivity.class);
        assertEquals(1700000000L, screen.getIntent().getLongExtra("Time", 0));
        assertTrue(Host.waitFor(() -> last("/api/getTranslationURL") != null, 10000));
        assertEquals("1700000000", last("/api/getTranslationURL").get("TS"));
        assertEquals("102", last("/api/getTranslationURL").get("CameraID"));
    }
}

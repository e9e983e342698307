/*
 * Drives CameraPlayer against the stub server inside a MainActivity opened for an unknown camera,
 * recording its ready, started and error callbacks in order in heard. One test plays an FLV URL
 * from the server, checks that the surface becomes visible and the duration grows, then checks
 * that stop ends the player threads. The other checks that a URL with no stream reports only an
 * error.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.TextureView;

import com.domru.videomonitoring.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import host.Host;
import host.HostRunner;
import ru.velsania.forpostplayer.H264Renderer;
import ru.velsania.forpostplayer.MP3Player;

@RunWith(HostRunner.class)
public class PlayerTest {

    private ActivityController<MainActivity> controller;
    private MainActivity screen;
    private CameraPlayer player;
    /**
     * Callback names in arrival order; the tests compare its string form.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
        Host.launchAndSignIn("user1", "secret1");
        // a camera the server doesn't know: the screen itself plays nothing
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("camera", "{\"ID\":999}")).setup();
        screen = controller.get();
        // The texture view gets a surface before any player is started on it.
        Host.giveSurface((TextureView) screen.findViewById(R.id.flv_surfaceview));
        player = new CameraPlayer(screen);
        player.onReadyListener = () -> heard.add("ready");
        player.onPlayStartedListener = () -> heard.add("started");
        player.onErrorListener = () -> heard.add("error");
    }

    @After
    public void tearDown() {
        player.stop();
        controller.pause().stop().destroy();
    }

    /**
     * Picks running threads by kind: H264Renderer, MP3Player, or any class whose name ends in
     * FLVReader.
     */
    private static List<Thread> playerThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof H264Renderer || thread instanceof MP3Player || thread.getClass().getName().endsWith("FLVReader"))
                threads.add(thread);
        }
        return threads;
    }

    private void play() throws Exception {
        String url = APIClient.getTranslationURL(101, null, 0, "FLV", false, new StringBuilder());
        player.start(url, 0, 0);
        // Up to 20 s for the started callback.
        assertTrue(Host.waitFor(() -> heard.contains("started"), 20000));
    }

    @Test
    public void playsAStreamFromTheServerUntilStopped() throws Exception {
        // The surface is transparent until playback starts, then fully opaque.
        assertEquals(0f, screen.findViewById(R.id.flv_surfaceview).getAlpha(), 0);
        play();
        assertEquals("[ready, started]", heard.toString());
        assertEquals(1f, screen.findViewById(R.id.flv_surfaceview).getAlpha(), 0);
        long duration = player.getDuration();
        // Duration must rise by more than 200 within 5 s, showing playback advances rather than
        // only starting.
        assertTrue(Host.waitFor(() -> player.getDuration() > duration + 200, 5000));
        List<Thread> threads = playerThreads();
        // Three matching threads must be running while playing.
        assertEquals(3, threads.size());

        player.stop();
        // Each thread gets up to 2 s to exit after stop.
        for (Thread thread : threads) {
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
        assertFalse(player.isStarted());
    }

    @Test
    public void aURLWithNoStreamReportsTheError() throws Exception {
        player.start("https://vs.video.example/rtsp/no-such-stream/101/0", 0, 0);
        assertTrue(Host.waitFor(() -> heard.contains("error"), 20000));
        // No ready or started callback comes before the error.
        assertEquals("[error]", heard.toString());
    }
}

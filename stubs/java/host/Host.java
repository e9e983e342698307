package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.domru.videomonitoring.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import ru.velsania.android.CameraScrollviewActivity;
import ru.velsania.android.LoginActivity;
import videoserver.VideoServerStub;

/**
 * HOST PART: what Android and the phone do around the app, for the start and the tests: the
 * stand-in server, a pass-through decoder in place of the phone's hardware one, the video
 * surface, the main looper, the user leaving a screen for another app and coming back, and
 * handing a finished screen's result back to its caller.
 */
public class Host {

    /** The video frames that the decoder has taken. */
    public static final AtomicInteger videoFrames = new AtomicInteger();

    public static void startDevice() throws Exception {
        VideoServerStub.reset();
        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            videoFrames.incrementAndGet();
            out.put(in);
        }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, passThrough));
    }

    /**
     * Runs the main looper until the condition holds, for at most timeoutMs; says whether it held.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * Starts the activity that caller started last, as Android would, with its Intent.
     */
    public static <T extends Activity> T startNext(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getName() + " to be started, got " + intent);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    /**
     * Closes the screens started through startNext, as Android does when the app's task ends.
     */
    public static void closeScreens() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        screens.clear();
    }

    /**
     * The user leaves a screen started through startNext for another app (Home).
     */
    public static void leave(Activity screen) {
        controllerOf(screen).pause().stop();
    }

    /**
     * The user comes back to a screen that was left.
     */
    public static void comeBack(Activity screen) {
        controllerOf(screen).restart().start().resume();
    }

    private static ActivityController<?> controllerOf(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen)
                return controller;
        }
        throw new AssertionError(screen + " was not started through startNext");
    }

    /**
     * Hands a finished activity's result back to the caller that started it for one.
     */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * Types the login and password into the sign-in screen and presses "Войти".
     */
    public static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /**
     * Launches the app and signs in, waiting until the sign-in screen closes or shows an error;
     * gives the camera list screen.
     */
    public static CameraScrollviewActivity launchAndSignIn(String user, String password) throws Exception {
        CameraScrollviewActivity launcher = Robolectric.buildActivity(CameraScrollviewActivity.class).setup().get();
        LoginActivity login = startNext(launcher, LoginActivity.class);
        signIn(login, user, password);
        waitFor(() -> login.isFinishing() || ((EditText) login.findViewById(R.id.login)).getError() != null
                || ((EditText) login.findViewById(R.id.password)).getError() != null, 20000);
        if (login.isFinishing())
            returnResult(launcher, login);
        lastLogin = login;
        return launcher;
    }

    public static LoginActivity lastLogin;

    /**
     * The phone's display gives the video view its surface.
     */
    public static void giveSurface(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        if (view.getSurfaceTextureListener() != null)
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
    }

    /**
     * The display draws the view; gives what it shows.
     */
    public static Bitmap draw(View view) {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    public static String cameraNames(CameraScrollviewActivity launcher) {
        ListView list = (ListView) launcher.findViewById(R.id.camera_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(list.getAdapter().getItem(i)).append('\n');
        return names.toString();
    }
}

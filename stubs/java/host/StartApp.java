package host;

import android.widget.EditText;

import com.domru.videomonitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.velsania.android.CameraScrollviewActivity;

/**
 * HOST PART: the app's start here. Launches CameraScrollviewActivity with the stand-in server
 * running, signs in with -Dlogin and -Dpassword, and prints what the screen then shows.
 */
@RunWith(HostRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startDevice();
        CameraScrollviewActivity launcher = Host.launchAndSignIn(System.getProperty("login", ""), System.getProperty("password", ""));
        EditText login = (EditText) Host.lastLogin.findViewById(R.id.login);
        EditText password = (EditText) Host.lastLogin.findViewById(R.id.password);
        System.out.println();
        if (Host.lastLogin.isFinishing()) {
            System.out.println("Камеры:\n" + Host.cameraNames(launcher));
        } else {
            System.out.println("Ошибка входа: " + (login.getError() != null ? login.getError() : password.getError()));
        }
    }
}

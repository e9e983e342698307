/*
 * Runs APIClient against VideoServerStub on a freshly started device, testing the renewal of an
 * expired session and the unescaping of server text.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostRunner;
import videoserver.VideoServerStub;

@RunWith(HostRunner.class)
public class APIClientTest {

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
    }

    @Test
    public void anExpiredSessionSignsInAgainAndRepeatsTheRequest() throws Exception {
        APIClient.setServerAddress("vs.video.example");
        assertTrue(APIClient.login("user1", "secret1", null, new StringBuilder()));
        String firstSession = APIClient.getSessionID();
        // After expireSessions, getCameras must still return 3 cameras by logging in a second time
        // under a new session ID and repeating the request. The second recorded getCameras, index
        // 1, must carry that ID.
        VideoServerStub.expireSessions();

        JSONArray cameras = APIClient.getCameras();
        assertEquals(3, cameras.length());
        assertEquals(2, VideoServerStub.requests("/api/login").size());
        assertTrue(!firstSession.equals(APIClient.getSessionID()));
        assertEquals(APIClient.getSessionID(), VideoServerStub.requests("/api/getCameras").get(1).get("SessionID"));
    }

    @Test
    public void serverRepliesArePerlUnescaped() {
        assertEquals("При A☺ A a/b\n\t\\", UnescapeString.unescape_perl_string("\\u041f\\u0440\\u0438 \\x41\\x{263A} \\101 a\\/b\\n\\t\\\\"));
        // A trailing backslash is kept.
        assertEquals("end\\", UnescapeString.unescape_perl_string("end\\"));
    }
}

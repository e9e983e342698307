/*
 * Serves each request by merging the form body and query parameters into one map (query values
 * win) and routing on the path: /rtsp/ paths go to the FLV writer and /va/ paths to the analytics
 * reply, both outside the class lock, while every other request is recorded and answered under
 * that lock. The answer code handles the paths that need no session first, then resolves SessionID
 * to the user object held in data and CameraID to one of that user's cameras, so settings written
 * through a session change data itself and last until reset reloads the file. A null answer
 * becomes an empty 404, a string starting with "<" is sent as HTML, and a thrown exception becomes
 * a 500 carrying its text. start must run before any other call, since data stays null until then.
 * The stream loop checks translations under the lock before every frame, so StopTranslation,
 * dropStreams or reset end a stream that is playing.
 */
package videoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the video-surveillance server (https://vs.video.example and the other hosts that the
 * app names), which commands real cameras and can't be had here. It listens on 127.0.0.1:443; the
 * JVM's hosts file points the app's host names at it. Users, their passwords and cameras come from
 * stubs/users.json; sessions and every setting the app writes are kept in memory and read back.
 * Video is a generated FLV stream, events and parking analytics are made by a rule from the camera
 * and the time. Its public methods take and give only java.* types, so that code inside
 * Robolectric's sandbox can call it.
 */
public class VideoServerStub {

    private static final String MAIN_HOST = "vs.video.example";
    private static HttpsServer server;

    private static JSONObject data;
    private static final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
    private static final Map<String, Boolean> translations = new HashMap<String, Boolean>();
    private static final Map<String, List<Map<String, String>>> requests = new HashMap<String, List<Map<String, String>>>();

    /**
     * Starts the server once per JVM and (re)loads the users.
     */
    public static synchronized void start() throws Exception {
        if (server == null) {
            char[] password = System.getProperty("stub.storepass").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            context.createSSLEngine();

            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", VideoServerStub::handle);
            server.start();
        }
        reset();
    }

    /**
     * Back to the data file's users, with no sessions, streams or recorded requests.
     */
    public static synchronized void reset() throws Exception {
        String file = System.getProperty("stub.users", "stubs/users.json");
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        sessions.clear();
        translations.clear();
        requests.clear();
    }

    /**
     * Forgets every session, as when they expire on the server.
     */
    public static synchronized void expireSessions() {
        sessions.clear();
    }

    /**
     * Ends every stream that is playing, as when the server goes away mid-stream.
     */
    public static synchronized void dropStreams() {
        translations.clear();
    }

    /**
     * Puts the server in the zone offset seconds east of UTC, until the next reset.
     */
    public static synchronized void setTimeZoneOffset(int offset) throws Exception {
        data.put("TimeZoneOffset", offset);
    }

    /**
     * The parameters of each request made to path so far, with the "Host" it was sent to.
     */
    public static synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? MAIN_HOST : host.replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) params.putAll(parseForm(query));

            if (path.startsWith("/rtsp/")) {
                streamFLV(exchange, path.substring(6));
                return;
            }
            if (path.startsWith("/va/")) {
                Thread.sleep(300);
                send(exchange, 200, "application/json", parkingAnalytics().toString());
                return;
            }
            Object reply;
            synchronized (VideoServerStub.class) {
                Map<String, String> record = new LinkedHashMap<String, String>(params);
                record.put("Host", host);
                requests.computeIfAbsent(path, k -> new ArrayList<Map<String, String>>()).add(record);
                reply = answer(host, path, params);
            }
            if (reply instanceof String && ((String) reply).startsWith("<")) {
                send(exchange, 200, "text/html; charset=utf-8", (String) reply);
            } else {
                send(exchange, reply == null ? 404 : 200, "application/json; charset=utf-8", reply == null ? "" : reply.toString());
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JSONObject result(boolean ok) throws Exception {
        return new JSONObject().put("Result", ok ? 1 : 0);
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("Error", message);
    }

    private static JSONObject findUser(String host, String login) {
        JSONArray users = data.optJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user.optString("Login").equalsIgnoreCase(login) && user.optString("Host", MAIN_HOST).equals(host))
                return user;
        }
        return null;
    }

    private static JSONObject findCamera(JSONObject user, String cameraID) {
        JSONArray cameras = user.optJSONArray("Cameras");
        for (int i = 0; i < cameras.length(); i++) {
            if (String.valueOf(cameras.optJSONObject(i).optInt("ID")).equals(cameraID))
                return cameras.optJSONObject(i);
        }
        return null;
    }

    private static Object answer(String host, String path, Map<String, String> params) throws Exception {
        switch (path) {
            case "/api/settings":
                return new JSONObject().put("DemoLogins", data.optJSONObject("DemoLogins"));
            case "/api/login":
                return login(host, params);
            case "/api/uploadwinclientfeedback":
                return new JSONObject().put("Result", params.containsKey("message"));
            case "/account/view":
                return "<html><body>Учётная запись</body></html>";
            case "/account/password":
                return "<html><body><form action=\"/account/view\">Новый пароль <input type=\"password\"/></form></body></html>";
        }

        JSONObject user = sessions.get(params.get("SessionID"));
        if (user == null)
            return new JSONObject().put("ErrorCode", 2).put("Error", "Сессия истекла");
        JSONObject camera = params.containsKey("CameraID") ? findCamera(user, params.get("CameraID")) : null;
        JSONObject sd = camera == null ? null : camera.optJSONObject("SD");

        switch (path) {
            case "/api/logout":
                sessions.remove(params.get("SessionID"));
                return result(true);
            case "/api/getUserSettings": {
                JSONObject settings = new JSONObject();
                for (String key : new String[] {"Email", "CanChangeOwnInfo", "AllowPnpCameraActivation", "feedbackScheme", "feedbackHost", "ChangePasswordAtNextLogin"})
                    settings.putOpt(key, user.opt(key));
                settings.put("RequireUserEmail", user.optInt("RequireUserEmail") == 1 && user.optString("Email").isEmpty() ? 1 : 0);
                return settings;
            }
            case "/api/getCameraCategories":
                if (!user.has("Categories")) return new JSONObject();
                return new JSONObject().put("Categories", user.get("Categories")).put("Cameras", user.get("Cameras"));
            case "/api/getCameras":
                return user.getJSONArray("Cameras");
            case "/api/setNewPassword": {
                String password = params.getOrDefault("Password", "");
                if (password.length() < 3) return error("Пароль слишком короткий");
                user.put("Password", password).remove("ChangePasswordAtNextLogin");
                return result(true);
            }
            case "/api/setUserSettings": {
                String email = params.getOrDefault("Email", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("Некорректный адрес электронной почты");
                user.put("Email", email);
                return result(true);
            }
            case "/api/getNotificationSettings":
                return user.optJSONObject("NotificationSettings") != null ? user.getJSONObject("NotificationSettings") : new JSONObject();
            case "/api/setNotificationSettings":
                user.put("NotificationSettings", new JSONObject(params.get("Settings")));
                return result(true);
            case "/api/GetUserDeviceAlarm":
                return new JSONObject().put("Result", user.optJSONObject("DeviceAlarm") == null ? 1
                        : user.getJSONObject("DeviceAlarm").optInt(params.getOrDefault("DevicePushToken", ""), 1));
            case "/api/SetUserDeviceAlarm":
                if (user.optJSONObject("DeviceAlarm") == null) user.put("DeviceAlarm", new JSONObject());
                user.getJSONObject("DeviceAlarm").put(params.getOrDefault("DevicePushToken", ""), "1".equals(params.get("Enable")) ? 1 : 0);
                return result(true);
            case "/api/setAndroidToken":
                user.put("PushToken", params.get("Token"));
                return result(true);
            case "/api/getCameraSDState":
                if (camera == null) return error("Камера не найдена");
                return new JSONObject().put("Status", 1).put("IsPresent", sd == null ? 0 : sd.optInt("IsPresent"));
            case "/api/getCameraSDRecord":
                if (sd == null || sd.optInt("IsPresent") != 1) return new JSONObject().put("Status", 0);
                return new JSONObject().put("Status", 1).put("Enabled", 1).put("RecordType", sd.optInt("RecordType"));
            case "/api/setCameraSDRecord":
                if (sd == null || sd.optInt("IsPresent") != 1 || sd.optInt("Broken") == 1) return new JSONObject().put("Status", 0);
                sd.put("RecordType", Integer.parseInt(params.get("RecordType")));
                return new JSONObject().put("Status", 1);
            case "/api/formatCameraSD":
                return new JSONObject().put("Status", sd != null && sd.optInt("IsPresent") == 1 && sd.optInt("Broken") != 1 ? 1 : 0);
            case "/api/getCurrentTime":
                return new JSONObject().put("Time", System.currentTimeMillis() / 1000).put("TimeZoneOffset", data.optInt("TimeZoneOffset"));
            case "/api/getTranslationURL": {
                if (camera == null) return error("Камера не найдена");
                String id = UUID.randomUUID().toString();
                translations.put(id, Boolean.TRUE);
                return new JSONObject().put("URL", "https://" + host + "/rtsp/" + id + "/" + camera.optInt("ID") + "/" + params.getOrDefault("TS", "0"));
            }
            case "/api/StopTranslation": {
                String url = params.getOrDefault("URL", "");
                int at = url.indexOf("/rtsp/");
                if (at >= 0) translations.remove(url.substring(at + 6).split("/")[0]);
                return result(true);
            }
            case "/api/getPTZ":
                return ptzConfig(host, camera);
            case "/api/PTZ":
                return result(camera != null && camera.has("PTZ"));
            case "/api/getEvents":
                return events(params);
            case "/account/mobile/bitrate":
                return "<html><body>Качество видео: " + user.getJSONArray("Cameras").length() + " камер</body></html>";
        }
        return null;
    }

    private static JSONObject login(String host, Map<String, String> params) throws Exception {
        if (params.containsKey("LoginSessionID")) {
            JSONObject user = sessions.get(params.get("LoginSessionID"));
            return user == null ? error("Сессия не найдена") : new JSONObject().put("Login", user.optString("Login"));
        }
        JSONObject user = findUser(host, params.getOrDefault("Login", ""));
        if (user == null || !user.optString("Password").equals(params.get("Password")))
            return error("Неверный логин или пароль");
        if (user.has("AuthToken") && !user.optString("AuthToken").equals(params.get("AuthToken")))
            return new JSONObject().put("AuthTokenRequired", 1).put("Error", "Введите код из SMS, отправленного на ваш телефон");
        String sessionID = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionID, user);
        JSONObject reply = new JSONObject().put("SessionID", sessionID);
        if (user.optInt("ChangeLoginPasswordURL") == 1)
            reply.put("ChangeLoginPasswordURL", "https://" + host + "/account/password?SessionID=" + sessionID);
        return reply;
    }

    /**
     * A camera's PTZ sections: each direction's mousedown starts the move, its mouseup stops it. A
     * camera without PTZ gets an empty reply.
     */
    private static JSONObject ptzConfig(String host, JSONObject camera) throws Exception {
        if (camera == null || !camera.has("PTZ")) return null;
        JSONObject config = new JSONObject();
        JSONObject sections = camera.getJSONObject("PTZ");
        for (Iterator<String> it = sections.keys(); it.hasNext(); ) {
            String section = it.next();
            JSONObject directions = new JSONObject();
            JSONArray names = sections.getJSONArray(section);
            for (int i = 0; i < names.length(); i++) {
                String url = "https://" + host + "/ptz?CameraID=" + camera.optInt("ID") + "&Action=";
                directions.put(names.getString(i), new JSONObject()
                        .put("mousedown", url + names.getString(i))
                        .put("mouseup", url + "stop"));
            }
            config.put(section, directions);
        }
        return config;
    }

    /**
     * The camera's events between LowerDate and UpperDate (server time): in every ten minutes, a
     * generator seeded by the camera and the slot decides whether an event starts, when, for how
     * long and of which subject (121: camera unavailable).
     */
    private static JSONArray events(Map<String, String> params) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(new SimpleTimeZone(data.optInt("TimeZoneOffset") * 1000, "server"));
        long lower = params.containsKey("LowerDate") ? format.parse(params.get("LowerDate")).getTime() / 1000 : 0;
        long upper = params.containsKey("UpperDate") ? format.parse(params.get("UpperDate")).getTime() / 1000 : System.currentTimeMillis() / 1000;
        int count = Integer.parseInt(params.getOrDefault("Count", "100"));
        int cameraID = Integer.parseInt(params.getOrDefault("CameraID", "0"));
        JSONArray events = new JSONArray();
        for (long slot = lower / 600; slot <= upper / 600 && events.length() < count; slot++) {
            Random rule = new Random((slot * 1000 + cameraID) * 0x9E3779B97F4A7C15L);
            if (rule.nextInt(3) != 0) continue;
            long start = slot * 600 + rule.nextInt(300);
            if (start < lower || start > upper) continue;
            events.put(new JSONObject()
                    .put("ID", slot * 1000 + cameraID)
                    .put("CameraID", cameraID)
                    .put("Time", format.format(new Date(start * 1000)))
                    .put("Duration", 30 + rule.nextInt(600))
                    .put("EventSubjectID", rule.nextInt(10) == 0 ? 121 : 1));
        }
        return events;
    }

    /**
     * Parking analytics for this moment: cars and free-space segments that change with the time.
     */
    private static JSONObject parkingAnalytics() throws Exception {
        int step = (int) (System.currentTimeMillis() / 1000 % 4);
        JSONArray cars = new JSONArray();
        for (int i = 0; i <= step; i++)
            cars.put(new JSONArray().put(0.1 + 0.2 * i).put(0.5).put(0.15).put(0.2));
        JSONArray segment = new JSONArray()
                .put(new JSONArray().put(0.1 + 0.2 * (step + 1)).put(0.5))
                .put(new JSONArray().put(0.25 + 0.2 * (step + 1)).put(0.5))
                .put(new JSONArray().put(0.25 + 0.2 * (step + 1)).put(0.7))
                .put(new JSONArray().put(0.1 + 0.2 * (step + 1)).put(0.7));
        JSONObject zone = new JSONObject().put("Segments", new JSONArray()
                .put(new JSONObject().put("BoundingRect", segment).put("Empty", 1).put("Count", 3 - step)));
        return new JSONObject().put("Algorithm", "ParkingSpacesDetection").put("ParkingSpacesDetectionEvents",
                new JSONArray().put(new JSONObject().put("Cars", cars).put("Zones", new JSONArray().put(zone))));
    }

    /**
     * The FLV stream of a translation, paced in real time until it is stopped or the client goes:
     * onMetaData, the AVC and AAC sequence headers, then a frame every 40 ms (a key frame every 25)
     * with an audio packet beside it. Timestamps count from the asked time.
     */
    private static void streamFLV(HttpExchange exchange, String path) throws Exception {
        String[] parts = path.split("/");
        String id = parts[0];
        synchronized (VideoServerStub.class) {
            if (!translations.containsKey(id)) {
                send(exchange, 404, "text/plain", "no such translation");
                return;
            }
        }
        int cameraID = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        exchange.getResponseHeaders().set("Content-Type", "video/x-flv");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});

        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        amfString(meta, "onMetaData");
        meta.write(8);
        meta.write(new byte[] {0, 0, 0, 5});
        amfNumber(meta, "width", 640);
        amfNumber(meta, "height", 360);
        amfNumber(meta, "audiosamplerate", 44100);
        amfNumber(meta, "audiocodecid", 10);
        amfString(meta, "stereo");
        meta.write(new byte[] {1, 1, 0, 0, 9});
        byte[] metaData = meta.toByteArray();
        metaData = prepend((byte) 2, metaData);
        tag(out, 18, 0, metaData);

        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) cameraID};
        byte[] pps = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        ByteArrayOutputStream avc = new ByteArrayOutputStream();
        avc.write(new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, (byte) sps.length});
        avc.write(sps);
        avc.write(new byte[] {1, 0, (byte) pps.length});
        avc.write(pps);
        tag(out, 9, 0, avc.toByteArray());
        tag(out, 8, 0, new byte[] {(byte) 0xAF, 0, 0x0A, 0x10}); // AAC Main, 44.1 kHz, stereo
        out.flush();

        for (int frame = 0; ; frame++) {
            synchronized (VideoServerStub.class) {
                if (!translations.containsKey(id)) break;
            }
            int timestamp = frame * 40;
            boolean key = frame % 25 == 0;
            byte[] nal = new byte[24];
            nal[0] = (byte) (key ? 0x65 : 0x41);
            for (int i = 1; i < nal.length; i++) nal[i] = (byte) (frame + i);
            ByteArrayOutputStream video = new ByteArrayOutputStream();
            video.write(new byte[] {(byte) (key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, (byte) nal.length});
            video.write(nal);
            tag(out, 9, timestamp, video.toByteArray());
            byte[] audio = new byte[34];
            audio[0] = (byte) 0xAF;
            audio[1] = 1;
            for (int i = 2; i < audio.length; i++) audio[i] = (byte) (frame * i);
            tag(out, 8, timestamp, audio);
            out.flush();
            Thread.sleep(40);
        }
    }

    private static byte[] prepend(byte first, byte[] rest) {
        byte[] all = new byte[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private static void amfString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void amfNumber(ByteArrayOutputStream out, String key, double value) {
        amfString(out, key);
        out.write(0);
        long bits = Double.doubleToLongBits(value);
        for (int i = 7; i >= 0; i--) out.write((int) (bits >> (8 * i)));
    }

    private static void tag(OutputStream out, int type, int timestamp, byte[] body) throws IOException {
        out.write(new byte[] {(byte) type, (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length,
                (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp, (byte) (timestamp >> 24), 0, 0, 0});
        out.write(body);
        int size = body.length + 11;
        out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
    }
}

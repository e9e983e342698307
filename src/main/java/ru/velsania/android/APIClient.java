/*
 * Wraps a video-monitoring server's HTTP API in static calls that share one process-wide session.
 * setServerAddress picks the host, and the server's settings may redirect it; login stores the
 * session ID and credentials; nearly every other call posts that SessionID with its own form
 * fields. All requests go through requestPath, which appends client fields, sends a form-encoded
 * POST and parses the body into a JSONObject or JSONArray. On an expired-session error it logs in
 * again with the stored credentials and resends once. Exceptions are swallowed, so callers get
 * null, false, 0 or -1 on failure, and some methods also report server error text through a
 * caller-supplied StringBuilder.
 */
package ru.velsania.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.domru.videomonitoring.VideoApp;
import com.yandex.metrica.YandexMetrica;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIClient {

    /**
     * Error code that requestPath treats as an expired session, which triggers one automatic
     * re-login and resend.
     */
    public static final int RESPONSE_ERROR_EXPIRED_SESSION = 2;
    public static final String demoServerAddress = "video.example";
    public static final String demoLogin = "demo2";
    public static final String demoPassword = "DEMO_PASSWORD_PLACEHOLDER";

    public static final boolean ENABLE_SUPPORT = true;

    public static final boolean SCROLL_ON_LOGIN_SCREEN_ENABLED = true;

    /**
     * Holds the last result of getUserSettings and stays null or stale until that is called;
     * postUploadForpostFeedback reads feedbackScheme and feedbackHost from it.
     */
    public static JSONObject userSettings;

    /**
     * When non-null, requestPath adds it as a UserAgent form field on every request, creating a
     * parameter list if the caller passed none.
     */
    public static String userAgent;

    public static final boolean SHOW_NOTIFICATIONS_MODE_BUTTON = true;

    /**
     * Holds the last /api/settings response stored by setServerAddress. It is cleared at the start
     * of each setServerAddress call, so it is null whenever the settings request fails or the
     * address is null.
     */
    public static JSONObject settings;

    public static String getSessionServerScheme()
    {
        return sessionServerScheme;
    }

    public static String getSessionServerAddress()
    {
        return sessionServerAddress;
    }

    public static String getSessionID()
    {
        return sessionID;
    }

    public static String getSessionLogin()
    {
        return sessionLogin;
    }

    public static String getSessionPassword()
    {
        return sessionPassword;
    }

    public static String getSessionToken()
    {
        return sessionToken;
    }

    /**
     * Credentials and token are set only by a successful login and are reused by requestPath to
     * log in again when the session expires; logout clears login, password and ID but leaves the
     * token.
     */
    private static String sessionLogin;
    private static String sessionPassword;
    /**
     * Sent as the SessionID form field by most calls; it is null before login, after logout and
     * while a login attempt is running.
     */
    private static String sessionID;
    private static String sessionToken;
    private static String sessionServerAddress;
    /**
     * Scheme and host used to build every URL in the short form of requestPath; setServerAddress
     * resets the scheme to https and may replace both from the server's APIHost.
     */
    private static String sessionServerScheme = "https";

    /**
     * Treats the device as a tablet when the physical screen diagonal is at least 6.5 inches,
     * computed per axis from pixels divided by dpi. Example: 1080x1920 px at 420 dpi gives about
     * 2.57 by 4.57 inches and a diagonal near 5.2, so false; 1600x2560 at 320 dpi gives 5 by 8
     * inches and a diagonal near 9.4, so true.
     */
    public static boolean isTablet(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);

        if (diagonalInches>=6.5) {
            // 6.5inch device or bigger
            return true;
        } else {
            // smaller device
            return false;
        }
    }

    /**
     * Sends to the current session server; the five-argument form targets another host.
     */
    private static Object requestPath(String path, List<NameValuePair> params, StringBuilder errorString)
    {
        return requestPath(path, params, errorString, sessionServerScheme, sessionServerAddress);
    }

    /**
     * Returns the parsed response body, or null when the request fails or the body is neither a
     * JSON object nor a JSON array. On a thrown exception a connection-failure message with the
     * exception text is appended to errorString, so errorString must be non-null. Client fields
     * are appended to the caller's list, which is therefore changed in place.
     */
    private static Object requestPath(String path, List<NameValuePair> params, StringBuilder errorString,
                                      String scheme, String address)
    {
        if (userAgent != null) {
            if (params == null)
                params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("UserAgent", userAgent));
        }

        // Language and device ID are added only when a parameter list exists; a null list without
        // a user agent is posted without them.
        if (params != null) {
            String langID = APIClient.getAppLangID();
            if (langID != null) {
                params.add(new BasicNameValuePair("lang", langID));
            }

            // The device ID comes from the UserInfo preferences and is sent as an empty string
            // when none is stored.
            SharedPreferences prefs = VideoApp.getAppContext().getSharedPreferences("UserInfo", Activity.MODE_PRIVATE);
            String deviceID = prefs.getString("deviceID", "").toString();

            params.add(new BasicNameValuePair("DeviceID", deviceID));
        }

        Log.d("APIClient.requestPath", "path: " + path + ", server: " + address);
        // Every request URL, response body and error is echoed into the support log, so support
        // reports contain them in full.
        SupportRequestActivity.addLogMessage("HTTP_REQUEST=" + scheme + "://" + address + path);

        // A new client is created for each call and its connection manager is shut down
        // afterwards, so no connections are reused between requests.
        HttpClient httpClient = new DefaultHttpClient();

        // The URL is scheme, "://", address and path joined as strings, so an address taken from
        // APIHost may carry a port.
        HttpPost httpPost = new HttpPost(scheme + "://" + address + path);
        Object res = null;
        try
        {
            // Add your data
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);

            res = parseServerResponse(response.getEntity());

            // Only a JSONObject with a non-null ErrorCode equal to RESPONSE_ERROR_EXPIRED_SESSION
            // triggers a retry; arrays and other codes are returned as they are.
            if (res != null && res instanceof JSONObject && !((JSONObject) res).isNull("ErrorCode") && ((JSONObject) res).getInt("ErrorCode") == RESPONSE_ERROR_EXPIRED_SESSION) {
                // login clears sessionID before it posts, so its own nested requestPath cannot
                // re-enter this branch even if the login reply carries the same code. Login
                // failure text goes into the caller's errorString, and if the re-login fails the
                // original error response is returned.
                if (sessionID != null && APIClient.login(sessionLogin, sessionPassword, sessionToken, errorString))
                {
                    // переавторизовался
                    if (params != null && sessionID != null)
                    {
                        // The old SessionID entry is removed and the new one appended, so it moves
                        // to the end of the list; only the first match is replaced.
                        for (int i = 0; i < params.size(); i++)
                        {
                            if (params.get(i).getName() == "SessionID")
                            {
                                // удаляем старый параметр
                                params.remove(i);
                                // добавляем новый, который был получен перед этим
                                params.add(new BasicNameValuePair("SessionID", sessionID));
                                break;
                            }
                        }
                    }
                    // повторяем запрос с новым SessionID
                    httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    res = parseServerResponse(httpClient.execute(httpPost).getEntity());
                }
            }
        }
        catch (Exception e)
        {
            Log.e("APIClient.requestPath", "Error: " + e.getMessage());
            SupportRequestActivity.addLogMessage("HTTP_ERROR=" + e.getMessage());
            errorString.append("Нет соединения с сервером (" + e.getMessage() + ")");
        }
        // Runs after both success and a caught failure, releasing the client created above.
        httpClient.getConnectionManager().shutdown();

        return res;
    }

    /**
     * Maps the default locale's language name, as written in that language, to a two-letter code
     * for three known languages, and otherwise falls back to Locale.getLanguage(). Example: a
     * default English locale gives "English", lower-cased to "english", which returns "en"; a
     * German locale falls to the default branch and returns "de".
     */
    public static String getAppLangID()
    {
        String locale = java.util.Locale.getDefault().getDisplayLanguage();
        if (locale != null) {
            locale = locale.toLowerCase();
            switch (locale) {
                case "english":
                    locale = "en";
                    break;
                case "español":
                    locale = "es";
                    break;
                case "русский":
                    locale = "ru";
                    break;
                default:
                    locale = java.util.Locale.getDefault().getLanguage();
            }
        }
        return locale;
    }

    /**
     * Points the client at a new server and asks it for settings. The host is first converted to
     * its ASCII form with IDN.toASCII, then /api/settings is posted over https to that host. A
     * null address clears the host without any request. Any failure, including a reply that is not
     * an object, is swallowed and leaves the ASCII host, https and null settings.
     */
    public static void setServerAddress(String address) {
        settings = null;
        // Reset before the request so that a scheme learned from a previous server's APIHost is
        // not reused.
        sessionServerScheme = "https";
        if (address != null) {
            sessionServerAddress = IDN.toASCII(address);

            List<NameValuePair> params = new ArrayList<NameValuePair>(0);
            StringBuilder errorString = new StringBuilder();

            try {
                JSONObject res = (JSONObject) APIClient.requestPath("/api/settings", params, errorString);
                if (res != null) {
                    if (!res.isNull("APIHost")) {
                        String host = res.getString("APIHost");
                        int idx = host.indexOf("://");
                        if (idx >= 0) {
                            String scheme = host.substring(0, idx);
                            if (scheme != null && scheme.length() > 0) {
                                sessionServerScheme = scheme;
                            }
                            host = host.substring(idx + 3);
                        }
                        sessionServerAddress = host;
                    }
                    else if (!res.isNull("Error")) {
                        // The error text goes only into the local errorString, which is discarded,
                        // so callers cannot see it.
                        errorString.append(res.getString("Error"));
                    }
                    // Stored even when the reply carried an Error instead of APIHost.
                    settings = res;
                }
            } catch (Exception e) {
            }
        }
        else {
            sessionServerAddress = null;
        }
    }

    /**
     * Posts URL-encoded form fields through HttpURLConnection instead of the session path, so no
     * SessionID, client fields, retry or support log are added. The body is read line by line and
     * joined without line breaks. It is read from the error stream when the status is 400 or
     * higher, so error pages come back as text rather than null. Returns null only when an
     * exception is thrown, including a read timeout.
     */
    public static String httpPostRequest(String url, List<NameValuePair> params) {
        String response = null;
        try
        {
            StringBuilder sb = new StringBuilder();
            Iterator<NameValuePair> iterator = params.iterator();
            boolean first = true;

            while (iterator.hasNext())
            {
                NameValuePair param = iterator.next();
                // Separates pairs with '&' but puts none before the first. Example: a="x y" and
                // b="é" encode to a=x+y&b=%C3%A9.
                if (first)
                    first = false;
                else
                    sb.append("&");

                sb.append(URLEncoder.encode(param.getName(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            // URLEncoder output is plain ASCII, so the bytes match the UTF-8 encoding whatever the
            // default charset.
            byte[] data = sb.toString().getBytes();

            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Allows 30 seconds to connect but only 1 second between reads; a server slower than
            // that to answer causes a timeout exception and a null result.
            con.setConnectTimeout(30000);
            con.setReadTimeout(1000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Length", Integer.toString(data.length));
            con.setUseCaches(false);
            // Sets a process-wide system property, not one limited to this connection.
            System.setProperty("java.net.preferIPv4Stack", "true");

            OutputStream out = con.getOutputStream();
            out.write(data);
            out.close();

            int responseCode = con.getResponseCode();
            String responseMessage = con.getResponseMessage();
            InputStream in = (responseCode >= 400) ? con.getErrorStream() : con.getInputStream();
            Log.d("httpPostRequest", "code = " + responseCode + " | message = " + responseMessage);
            StringBuilder resp = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null)
                resp.append(line);
            reader.close();
            con.disconnect();
            response = resp.toString();
            Log.d("httpPostRequest", response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Turns a response entity into a JSONArray when the trimmed body starts with '[', or a
     * JSONObject when it starts with '{'. It returns null for a null entity, an empty body or any
     * other first character. The body is passed through UnescapeString.unescape_perl_string before
     * parsing. Malformed JSON throws, and requestPath catches that.
     */
    private static Object parseServerResponse(HttpEntity entity) throws Exception {
        if (entity != null) {
            String entityString = EntityUtils.toString(entity);
            entityString = UnescapeString.unescape_perl_string(entityString);

            // Logcat gets at most 256 characters and a placeholder when the body is longer, while
            // the support log keeps the whole body.
            Log.d("APIClient.requestPath", "response=" + (entityString.length() <= 256 ? entityString : "<too long>"));
            SupportRequestActivity.addLogMessage("HTTP_RESPONSE=" + entityString);

            if (entityString.isEmpty() == false)
            {
                entityString = entityString.trim();

                if (entityString.charAt(0) == '[')
                    return new JSONArray(entityString);
                else if (entityString.charAt(0) == '{')
                    return new JSONObject(entityString);
            }
        }
        return null;
    }

    /**
     * Asks the server to start password recovery for the email; returns true only when Result
     * equals 1. Server error text goes to a local errorString and is not returned.
     */
    public static boolean requestPasswordRecovery(String email)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        params.add(new BasicNameValuePair("Email", email));

        StringBuilder errorString = new StringBuilder();
        boolean result = false;

        try {
            JSONObject res = (JSONObject) APIClient.requestPath("/api/remember", params, errorString);
            if (res != null) {
                if (!res.isNull("Result")) {
                    result = (res.getInt("Result") == 1);
                }
                else if (!res.isNull("Error")) {
                    errorString.append(res.getString("Error"));
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Logs in with a login, a password and an optional auth token, storing them on success so that
     * requestPath can log in again later. errorString carries output in three cases. On failure it
     * gets the server's Error. When the server demands a token, it starts with the marker
     * AuthTokenRequired followed by any Error on a new line. On success it may contain
     * ChangeLoginPasswordURL=<url>, so callers should read it even when true is returned.
     */
    public static boolean login(String login, String password, String authToken, StringBuilder errorString)
    {
        // Cleared first so a failed attempt leaves no session; this also stops the expired-session
        // retry in requestPath from recursing through this call.
        sessionID = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        params.add(new BasicNameValuePair("Login", login));
        params.add(new BasicNameValuePair("Password", password));

        // An empty token is treated like none and not sent, but it is still stored in sessionToken
        // on success.
        if (authToken != null && authToken.length() > 0)
            params.add(new BasicNameValuePair("AuthToken", authToken));

        JSONObject res = null;
        try {
            res = (JSONObject) APIClient.requestPath("/api/login", params, errorString);
            if (res == null)
                return false;
            else {
                if (!res.isNull("SessionID")) {
                    sessionID = res.getString("SessionID");
                    sessionLogin = login;
                    sessionPassword = password;
                    sessionToken = authToken;
                }
                else if (!res.isNull("AuthTokenRequired") && res.optInt("AuthTokenRequired") == 1) {
                    errorString.append("AuthTokenRequired");
                    if (!res.isNull("Error"))
                        errorString.append("\n" + res.getString("Error"));
                    return false;
                }
                else {
                    // Any other reply without SessionID ends in false, with errorString unchanged
                    // when the reply has no Error either.
                    if (!res.isNull("Error"))
                        errorString.append(res.getString("Error"));
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        // Runs only after a successful login. The analytics event's JSON is built by string
        // concatenation of the login and server address, and exceptions here are ignored without
        // changing the true result.
        try {
            YandexMetrica.reportEvent("onLogin", "{\"userLogin\": \"" + getSessionLogin() + "\", \"serverAddress\": \"" + getSessionServerAddress() + "\"}");
            if (!res.isNull("ChangeLoginPasswordURL")) {
                String str = res.getString("ChangeLoginPasswordURL");
                if (str.length() > 0)
                    errorString.append("ChangeLoginPasswordURL=" + str);
            }
        } catch (Exception e1) {
        }
        return true;
    }

    /**
     * Tells the server to end the session and ignores the outcome, then clears the stored login,
     * password and session ID; sessionToken keeps its value.
     */
    public static void logout()
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));

        try {
            APIClient.requestPath("/api/logout", params, errorString);
        } catch (Exception e) {
        }

        sessionLogin = null;
        sessionPassword = null;
        sessionID = null;
    }

    public static JSONArray getCameras() {
        return APIClient.getCameras(null);
    }
    /**
     * Returns the server's camera array, optionally limited to the given IDs. It returns null on
     * failure or when the reply is an object rather than an array, because the failed cast is
     * swallowed.
     */
    public static JSONArray getCameras(JSONArray cameras)
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));

        // IDs are sent as a bracketed list: [3, 7] becomes "[3, 7]", and entries that are not
        // integers become 0 through optInt. A null or empty array leaves CameraID out.
        if (cameras != null && cameras.length() > 0) {
            String str = "";
            for (int i = 0; i < cameras.length(); i++) {
                if (i > 0) str += ", ";
                str += cameras.optInt(i);
            }
            str = "[" + str + "]";
            params.add(new BasicNameValuePair("CameraID", str));
        }

        JSONArray res = null;
        try {
            res = (JSONArray) APIClient.requestPath("/api/getCameras", params, errorString);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Requests categories with category mode and camera lists turned on; returns null on failure.
     */
    public static JSONObject getCameraCategories()
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CategoryModeSupportIsEnabled", "1"));
        params.add(new BasicNameValuePair("AddCameras", "1"));

        JSONObject res = null;
        try {
            res = (JSONObject) APIClient.requestPath("/api/getCameraCategories", params, errorString);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Returns the server's current-time reply or null; errors are discarded.
     */
    public static JSONObject getServerDateTime()
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));

        JSONObject res = null;
        try {
            res = (JSONObject) APIClient.requestPath("/api/getCurrentTime", params, errorString);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Delegates with speed 0, which is sent as "0.0".
     */
    public static String getTranslationURL(int cameraID, Date dateTime, int timeZone, String format, boolean lightStream, StringBuilder errorString)
    {
        return getTranslationURL(cameraID, dateTime, timeZone, format, lightStream, 0f, errorString);
    }

    /**
     * Asks the server for a stream or snapshot URL for one camera at one moment. It returns the
     * URL field or null, with server and connection errors in errorString. TS is Unix seconds from
     * the Date with milliseconds truncated (90500 ms gives 90), or 0 when dateTime is null.
     */
    public static String getTranslationURL(int cameraID, Date dateTime, int timeZone, String format, boolean lightStream, float speed, StringBuilder errorString)
    {
        Long dt = (long) 0;
        if (dateTime != null)
            dt = dateTime.getTime() / 1000;

        List<NameValuePair> params = new ArrayList<NameValuePair>(5);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        params.add(new BasicNameValuePair("TS", dt.toString()));
        params.add(new BasicNameValuePair("TZ", Integer.toString(timeZone)));
        params.add(new BasicNameValuePair("Format", format));
        params.add(new BasicNameValuePair("LightStream", lightStream ? "1" : "0"));
        String speedString = Float.toString(speed);
        // The speed string is logged for support before it is sent; Float.toString gives forms
        // such as "1.5".
        SupportRequestActivity.addLogMessage("translationSpeed=" + speedString);
        params.add(new BasicNameValuePair("Speed", speedString));

        String url = null;
        try {
            JSONObject res = (JSONObject) APIClient.requestPath("/api/getTranslationURL", params, errorString);
            if (res != null && !res.isNull("URL")) {
                url = res.getString("URL");
            }
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Tells the server to stop the stream for a URL obtained from getTranslationURL; the outcome
     * is ignored.
     */
    public static void closeTranslationURL(String url)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("URL", url));
        StringBuilder errorString = new StringBuilder();
        try {
            APIClient.requestPath("/api/StopTranslation", params, errorString);
        } catch (Exception e) {
        }
    }

    /**
     * Gets a one-off JPG URL for the camera and moment, then downloads and decodes it, returning
     * the bitmap or null. The finally block stops the URL on the server whether the download
     * succeeded or failed. Only IOException is caught here, so other runtime exceptions propagate
     * after that cleanup.
     */
    public static Bitmap getImage(int cameraID, Date dateTime, int timeZone)
    {
        Bitmap bitmap = null;
        String url = getTranslationURL(cameraID, dateTime, timeZone, "JPG", false, new StringBuilder());
        if (url != null)
        {
            URL imageUrl;
            HttpURLConnection conn;

            try {
                imageUrl = new URL(url);
                conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setDoInput(true);
                // Connecting and each read are limited to 10 seconds apiece.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.connect();
                InputStream inStream = conn.getInputStream();
                // BitmapFactory returns null for data it cannot decode, and that null is returned
                // unchanged.
                bitmap = BitmapFactory.decodeStream(inStream);
                inStream.close();
                conn.disconnect();
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally {
                closeTranslationURL(url);
            }
        }
        return bitmap;
    }

    /**
     * Fetches an event snapshot delivered as Base64 in the Image field and decodes it to a bitmap;
     * any failure, including a missing response, yields null.
     */
    public static Bitmap getEventImage(long eventID)
    {
        Bitmap bitmap = null;
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("EventID", Long.toString(eventID)));
        try {
            JSONObject res = (JSONObject) APIClient.requestPath("/api/EventImage", params, errorString);
            if (!res.isNull("Image")) {
                String imageBase64 = res.getString("Image");
                byte decodedString[] = Base64.decode(imageBase64, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            }
        } catch (Exception e) {
            Log.d("", e.getMessage());
        }
        return bitmap;
    }

    /**
     * Single-camera form that wraps the ID in a one-element list.
     */
    public static JSONArray getEvents(int cameraID, String upperDateTime, long upperID, String lowerDateTime, long lowerID, int count, boolean isLight, ArrayList<Integer> includedSubjectIDs)
    {
        ArrayList<Integer> cameraIDs = new ArrayList<Integer>();
        cameraIDs.add(cameraID);
        return getEvents(cameraIDs, upperDateTime, upperID, lowerDateTime, lowerID, count, isLight, includedSubjectIDs);
    }

    /**
     * Leaves RemoteMasterID out by passing -1.
     */
    public static JSONArray getEvents(ArrayList<Integer> cameraIDs, String upperDateTime, long upperID, String lowerDateTime, long lowerID, int count, boolean isLight, ArrayList<Integer> includedSubjectIDs)
    {
        return getEvents(cameraIDs, upperDateTime, upperID, lowerDateTime, lowerID, count, isLight, includedSubjectIDs, -1);
    }

    /**
     * Requests a page of events bounded by upper and lower date and ID and filtered by cameras and
     * subject IDs; returns the JSON array or null. RemoteMasterID is sent only when it is
     * non-negative.
     */
    public static JSONArray getEvents(ArrayList<Integer> cameraIDs, String upperDateTime, long upperID, String lowerDateTime, long lowerID, int count, boolean isLight, ArrayList<Integer> includedSubjectIDs, int remoteMasterID)
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));

        if (cameraIDs == null || cameraIDs.size() == 0) {
            // dummy для всех камер
            params.add(new BasicNameValuePair("CameraID", Integer.toString(0)));
        }
        else if (cameraIDs.size() == 1)
            params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraIDs.get(0))));
        else {
            // A single camera goes in CameraID, while several go in CameraIDList, so IDs 3 and 7
            // give "[3, 7]".
            String cameraIDListString = "";
            for (int i = 0; i < cameraIDs.size(); i++) {
                if (i > 0) cameraIDListString = cameraIDListString + ", ";
                cameraIDListString = cameraIDListString + String.valueOf(cameraIDs.get(i));
            }
            cameraIDListString = "[" + cameraIDListString + "]";
            params.add(new BasicNameValuePair("CameraIDList", cameraIDListString));
        }

        // The subject filter uses the same bracketed format and is left out when null or empty.
        if (includedSubjectIDs != null && includedSubjectIDs.size() > 0) {
            String subjectIDListString = "";
            for (int i = 0; i < includedSubjectIDs.size(); i++) {
                if (i > 0) subjectIDListString = subjectIDListString + ", ";
                subjectIDListString = subjectIDListString + String.valueOf(includedSubjectIDs.get(i));
            }
            subjectIDListString = "[" + subjectIDListString + "]";
            params.add(new BasicNameValuePair("EventSubjectIDList", subjectIDListString));
        }

        // Dates are sent only when non-null, while UpperID, LowerID, Count, IsLight and AllEvents
        // are always sent.
        if (upperDateTime != null)
            params.add(new BasicNameValuePair("UpperDate", upperDateTime));
        params.add(new BasicNameValuePair("UpperID", Long.toString(upperID)));
        if (lowerDateTime != null)
            params.add(new BasicNameValuePair("LowerDate", lowerDateTime));
        params.add(new BasicNameValuePair("LowerID", Long.toString(lowerID)));
        params.add(new BasicNameValuePair("Count", Integer.toString(count)));
        params.add(new BasicNameValuePair("IsLight", isLight ? "1" : "0"));

        params.add(new BasicNameValuePair("AllEvents", "1"));

        if (remoteMasterID >= 0)
            params.add(new BasicNameValuePair("RemoteMasterID", Integer.toString(remoteMasterID)));

        JSONArray res = null;
        try {
            res = (JSONArray) APIClient.requestPath("/api/getEvents", params, errorString);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Creates a support ticket for a camera; returns true only when Result equals 1, with error
     * text kept in a local buffer.
     */
    public static boolean addTicket(int cameraID, String message, String techInfo)
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        params.add(new BasicNameValuePair("Message", message));
        params.add(new BasicNameValuePair("TechInfo", techInfo));

        boolean res = false;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/addTicket", params, errorString);
            if (result != null) {
                if (!result.isNull("Result")) {
                    res = (result.getInt("Result") == 1);
                }
                else if (!result.isNull("Error")) {
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Sends feedback text (login, server, camera, message, tech info) to a server chosen in this
     * order. With a positive rating it uses the current session server and prefixes a rating line.
     * Otherwise it uses feedbackScheme and feedbackHost from userSettings when both are non-empty,
     * and failing that the built-in default host. No SessionID is sent, so the expired-session
     * retry has no entry to replace. On false, errorString ends with the server that was tried.
     */
    public static boolean postUploadForpostFeedback(int cameraID, String message, String techInfo, int rating, StringBuilder errorString)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        String logData;
        String feedbackServerScheme = "https";
        String feedbackServerAddress = "feedback.example";

        // Fields are joined one per line with blank lines around the message; null session values
        // appear as "null".
        logData = "Login=" + APIClient.sessionLogin + "\n";
        logData += "ServerAddress=" + APIClient.sessionServerAddress + "\n";
        logData += "CameraID=" + cameraID + "\n\n";
        logData += "Message=" + message + "\n\n";
        logData += "TechInfo=" + techInfo;

        boolean res = false;

        try {
            if (rating > 0) {
                logData = "Оценка: " + rating + "\n" + logData;
                feedbackServerScheme = APIClient.getSessionServerScheme();
                feedbackServerAddress = APIClient.getSessionServerAddress();
            }
            else if (userSettings != null && !userSettings.isNull("feedbackScheme") && !userSettings.isNull("feedbackHost")) {
                String scheme = userSettings.optString("feedbackScheme");
                String host = userSettings.optString("feedbackHost");
                if (scheme.length() > 0 && host.length() > 0) {
                    feedbackServerScheme = scheme;
                    feedbackServerAddress = host;
                }
            }

            params.add(new BasicNameValuePair("message", logData));

            // The five-argument requestPath targets the chosen host instead of the session server.
            JSONObject result = (JSONObject) APIClient.requestPath("/api/uploadwinclientfeedback", params, errorString, feedbackServerScheme, feedbackServerAddress);
            if (result != null) {
                // Unlike most calls here, Result is read as a boolean, and a reply with neither
                // Result nor Error is copied whole into errorString.
                if (!result.isNull("Result"))
                    res = result.getBoolean("Result");
                else if (!result.isNull("Error"))
                    errorString.append(result.getString("Error"));
                else
                    errorString.append("response=" + result.toString());
            }
        }
        catch (Exception e) {
            errorString.append(e.getMessage());
        }

        if (!res) {
            errorString.append("feedback server=" + feedbackServerScheme + "://" + feedbackServerAddress);
        }
        return res;
    }

    /**
     * Changes the logged-in user's password; returns true when Result equals 1, and otherwise
     * server or connection errors go to errorString.
     */
    public static boolean setNewPassword(String password, StringBuilder errorString)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("Password", password));

        boolean res = false;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/setNewPassword", params, errorString);
            if (result != null) {
                if (!result.isNull("Result")) {
                    res = (result.getInt("Result") == 1);
                }
                else if (!result.isNull("Error")) {
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Saves the user's email setting, with the same Result and Error handling as setNewPassword.
     */
    public static boolean setUserSettings(String email, StringBuilder errorString)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("Email", email));

        boolean res = false;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/setUserSettings", params, errorString);
            if (result != null) {
                if (!result.isNull("Result")) {
                    res = (result.getInt("Result") == 1);
                }
                else if (!result.isNull("Error")) {
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Fetches user settings and caches them in userSettings. A null reply also replaces the cache,
     * while a reply that is not an object throws on the cast and leaves the cache unchanged.
     */
    public static JSONObject getUserSettings()
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        JSONObject res = null;
        params.add(new BasicNameValuePair("SessionID", sessionID));
        try {
            res = (JSONObject) APIClient.requestPath("/api/getUserSettings", params, errorString);
            userSettings = res;
        } catch (Exception e) {
            Log.d("", e.getMessage());
        }
        return res;
    }

    /**
     * Last non-empty token passed to setPushToken; the device-alarm calls also send it.
     */
    public static String pushToken;

    /**
     * Remembers a non-empty token even when it cannot be sent yet, so a later call with null or ""
     * resends the stored one. It returns false without a request when no server address or no
     * token is known. The device model is sent as BRAND[MODEL] and the serial comes from
     * Build.SERIAL.
     */
    public static boolean setPushToken(String token)
    {
        if (token != null && token.length() > 0)
            pushToken = token;

        if (APIClient.sessionServerAddress == null || APIClient.sessionServerAddress.length() == 0)
            return false;

        if (pushToken == null || pushToken.length() == 0)
            return false;

        String deviceParams = Build.BRAND + "[" + Build.MODEL + "]";
        String deviceID = Build.SERIAL;

        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("Token", pushToken));
        params.add(new BasicNameValuePair("DeviceModel", deviceParams));
        params.add(new BasicNameValuePair("DeviceSerial", deviceID));

        boolean res = false;

        StringBuilder errorString = new StringBuilder();

        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/setAndroidToken", params, errorString);
            if (result != null) {
                if (!result.isNull("Result")) {
                    res = (result.getInt("Result") == 1);
                }
                else if (!result.isNull("Error")) {
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    public static JSONObject getNotificationSettings()
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        JSONObject res = null;
        params.add(new BasicNameValuePair("SessionID", sessionID));
        try {
            res = (JSONObject) APIClient.requestPath("/api/getNotificationSettings", params, errorString);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Posts the settings object as a JSON string and returns true only when Result equals 1.
     * jsonObject must be non-null because toString is called before the try block.
     */
    public static boolean setNotificationSettings(JSONObject jsonObject, StringBuilder errorString)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("Settings", jsonObject.toString()));

        boolean res = false;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/setNotificationSettings", params, errorString);
            if (result != null) {
                if (!result.isNull("Result")) {
                    res = (result.getInt("Result") == 1);
                }
                else if (!result.isNull("Error")) {
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Only issues a getCurrentTime request and discards the reply.
     */
    public static void updateUserSession() {
        getServerDateTime();
    }

    /**
     * Logs in by reusing an existing server session ID instead of credentials, posting it as
     * LoginSessionID. A Login field in the reply marks success, after which the given ID and the
     * returned login are stored. The stored password and token are left untouched, and requestPath
     * uses those if this session later expires.
     */
    public static boolean loginWithSessionID(String sessionID, StringBuilder errorString)
    {
        APIClient.sessionID = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("LoginSessionID", sessionID));

        boolean res = false;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/login", params, errorString);
            if (result != null) {
                if (!result.isNull("Login")) {
                    APIClient.sessionID = sessionID;
                    sessionLogin = result.getString("Login");
                    res = true;
                }
                else if (!result.isNull("Error")) {
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Asks the server to operate a controlled device linked to a camera, sending subjectID as
     * ControlledDeviceID; returns true when Result equals 1.
     */
    public static boolean callControlledDevice(int subjectID, int cameraID)
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("ControlledDeviceID", Integer.toString(subjectID)));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));

        boolean res = false;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/callControlledDevice", params, errorString);
            if (result != null) {
                if (!result.isNull("Result")) {
                    res = (result.getInt("Result") == 1);
                }
                else if (!result.isNull("Error")) {
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Adds a camera by GUID and returns its new ID, or 0 on failure. errorString is pre-filled
     * with a generic failure message so that every failure path leaves some text. Success replaces
     * that text with "Name=<name>\n" when the server returns a name.
     */
    public static int addCameraByGUID(String GUID, String password, String cameraModelName, StringBuilder errorString)
    {
        errorString.append("Не удалось добавить камеру");

        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("GUID", GUID));
        if (password != null)
            params.add(new BasicNameValuePair("Password", password));
        if (cameraModelName != null)
            params.add(new BasicNameValuePair("CameraModelName", cameraModelName));

        int res = 0;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/addcamerabyguid", params, errorString);
            if (result != null) {
                if (!result.isNull("ID")) {
                    res = result.getInt("ID");
                    try {
                        errorString.setLength(0);
                        if (!result.isNull("Name"))
                            errorString.append("Name=" + result.getString("Name") + "\n");
                    }
                    catch (Exception e1) {
                    }
                }
                else if (!result.isNull("Error")) {
                    errorString.setLength(0);
                    errorString.append(result.getString("Error"));
                    // The Error text is also parsed as a JSON object to pull out CameraModelName,
                    // which is appended with no separator. When the text is plain, the parse
                    // throws, the outer catch swallows it, and errorString keeps only the error
                    // text.
                    JSONObject error_object = new JSONObject(result.getString("Error"));
                    if (!error_object.isNull("CameraModelName")) {
                        errorString.append("CameraModelName=" + error_object.getString("CameraModelName"));
                    }
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Returns the camera's PTZ description or null.
     */
    public static JSONObject getCameraPTZ(int cameraID)
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));

        JSONObject res = null;
        try {
            res = (JSONObject) APIClient.requestPath("/api/getPTZ", params, errorString);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Sends a PTZ action string for a camera; the reply is ignored.
     */
    public static void setCameraPTZ(int cameraID, String action)
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        params.add(new BasicNameValuePair("Action", action));

        try {
            APIClient.requestPath("/api/PTZ", params, errorString);
        } catch (Exception e) {
        }
    }

    /**
     * Renames a camera and returns the integer Result, or 0 when there is none; error text is kept
     * only locally.
     */
    public static int editCamera(int cameraID, String name)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("ID", Integer.toString(cameraID)));
        params.add(new BasicNameValuePair("Name", name));

        StringBuilder errorString = new StringBuilder();
        int res = 0;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/editCamera", params, errorString);
            if (result != null) {
                if (!result.isNull("Result")) {
                    res = result.getInt("Result");
                }
                else if (!result.isNull("Error")) {
                    errorString.setLength(0);
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Returns the event subject IDs available for filtering, or null on failure or a reply that is
     * not an array.
     */
    public static JSONArray getFilterEventSubjectIDs()
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("SessionID", sessionID));

        StringBuilder errorString = new StringBuilder();
        JSONArray res = null;
        try {
            res = (JSONArray) APIClient.requestPath("/api/getFilterEventSubjectIDs", params, errorString);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * This and the next three SD-card calls return the server's reply object or null and discard
     * errors.
     */
    public static JSONObject getCameraSDState(int cameraID)
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));

        JSONObject res = null;
        try {
            res = (JSONObject) APIClient.requestPath("/api/getCameraSDState", params, errorString);
        } catch (Exception e) {
        }

        return res;
    }

    public static JSONObject getCameraSDRecord(int cameraID)
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));

        JSONObject res = null;
        try {
            res = (JSONObject) APIClient.requestPath("/api/getCameraSDRecord", params, errorString);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Sends the record type as a plain integer and returns the reply unchanged.
     */
    public static JSONObject setCameraSDRecord(int cameraID, int recordType)
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        params.add(new BasicNameValuePair("RecordType", Integer.toString(recordType)));

        JSONObject res = null;
        try {
            res = (JSONObject) APIClient.requestPath("/api/setCameraSDRecord", params, errorString);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Asks the server to format the camera's SD card and returns its reply or null.
     */
    public static JSONObject formatCameraSD(int cameraID)
    {
        StringBuilder errorString = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));

        JSONObject res = null;
        try {
            res = (JSONObject) APIClient.requestPath("/api/formatCameraSD", params, errorString);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Returns the server's integer Result for this device's push token, or -1 when there is no
     * usable reply.
     */
    public static int getUserDeviceAlarm()
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("DevicePushToken", pushToken));

        StringBuilder errorString = new StringBuilder();
        int res = -1;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/GetUserDeviceAlarm", params, errorString);
            if (result != null) {
                if (!result.isNull("Result")) {
                    res = result.getInt("Result");
                }
                else if (!result.isNull("Error")) {
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Turns the alarm on or off for this device; the token is included only when known, and the
     * platform is always android.
     */
    public static boolean setUserDeviceAlarm(boolean enable)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        if (pushToken != null)
            params.add(new BasicNameValuePair("DevicePushToken", pushToken));
        params.add(new BasicNameValuePair("DevicePlatform", "android"));
        params.add(new BasicNameValuePair("Enable", enable ? "1" : "0"));

        StringBuilder errorString = new StringBuilder();
        boolean res = false;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/SetUserDeviceAlarm", params, errorString);
            if (result != null) {
                if (!result.isNull("Result")) {
                    res = (result.getInt("Result") == 1);
                }
                else if (!result.isNull("Error")) {
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Sets a camera's mirror mode; returns true when Result equals 1.
     */
    public static boolean setMirrorSetting(int cameraID, int mirror)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new BasicNameValuePair("SessionID", sessionID));
        params.add(new BasicNameValuePair("CameraID", Integer.toString(cameraID)));
        params.add(new BasicNameValuePair("Mirror", Integer.toString(mirror)));

        StringBuilder errorString = new StringBuilder();
        boolean res = false;
        try {
            JSONObject result = (JSONObject) APIClient.requestPath("/api/SetCameraMirrorSetting", params, errorString);
            if (result != null) {
                if (!result.isNull("Result")) {
                    res = (result.getInt("Result") == 1);
                }
                else if (!result.isNull("Error")) {
                    errorString.append(result.getString("Error"));
                }
            }
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Returns the server's remote master array, or null on failure or a reply that is not an
     * array.
     */
    public static JSONArray getRemoteMasters()
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("SessionID", sessionID));

        StringBuilder errorString = new StringBuilder();
        JSONArray res = null;
        try {
            res = (JSONArray) APIClient.requestPath("/api/getRemoteMasters", params, errorString);
        } catch (Exception e) {
        }
        return res;
    }

}

/*
 * Wraps a ForpostPlayer that renders video into the TextureView flv_surfaceview, and forwards its
 * ready, error, play-started and buffering events to the four public listener fields. It also
 * paints parking analytics on the transparent SurfaceView va_surfaceview, which sits above the
 * video. When playback starts and the camera's analytics settings mention ParkingSpacesDetection,
 * a VALoader thread keeps fetching JSON from an address built from the playback path and passes
 * each result to drawVA on the UI thread. drawVA is the only place that stores vaObject and
 * repaints it; scale, position and surface callbacks redraw the stored object so the shapes follow
 * the video area. stop has an effect only after start, because it acts only while started is set.
 */
package ru.velsania.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.domru.videomonitoring.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsania.forpostplayer.ForpostPlayer;

/**
 * Implements SurfaceHolder.Callback so that the va_surfaceview holder, which drawVA registers this
 * object with, can trigger repaints of the stored analytics.
 */
public class CameraPlayer implements SurfaceHolder.Callback {

    /**
     * Public listener fields are assigned by the caller and may stay null; every forwarding
     * callback checks for null before calling them.
     */
    public OnReadyListener onReadyListener = null;
    public OnErrorListener onErrorListener = null;
    public OnPlayStartedListener onPlayStartedListener = null;
    public OnBufferingStartedListener onBufferingStartedListener = null;

    /**
     * MainActivity
     */
    private MainActivity mainActivity = null;

    /**
     * SurfaceHolder интерфейса
     */
    private SurfaceHolder holder = null;

    /**
     * Экземпляр ForpostPlayer
     */
    private ForpostPlayer forpostPlayer = null;

    /**
     * Запущено ли воспроизведение
     */
    private boolean started = false;

    /**
     * Путь к медиафайлу
     */
    private String filePath = null;

    /**
     * Thread получения видеоаналитики
     */
    private VALoader vaLoader = null;

    /**
     * Объект видеоаналитики
     */
    private JSONObject vaObject = null;

    /**
     * Same view that is handed to ForpostPlayer; it stays fully transparent from construction
     * until the play-started callback sets its alpha to 1.
     */
    private TextureView textureView = null;

    /**
     * Интерфейс обратного вызова получения готовности к воспроизведению
     */
    interface OnReadyListener {

        /**
         * Продолжить обработку готовности к воспроизведению
         */
        void onReady();

    }

    /**
     * Интерфейс обратного вызова обработки ошибки во время воспроизведения
     */
    interface OnErrorListener {

        /**
         * Продолжить обработку ошибки во время воспроизведения
         */
        void onError();

    }

    /**
     * Интерфейс обратного вызова события начала воспроизведения
     */
    interface OnPlayStartedListener {

        /**
         * Продолжить обработку начала воспроизведения
         */
        void onPlayStarted();

    }

    /**
     * Интерфейс обратного вызова на старт буферизации при воспроизведении
     */
    interface OnBufferingStartedListener {

        /**
         * Продолжить обработку в случае старта буферизации
         */
        void onBufferingStarted(boolean start);

    }

    /**
     * Конструктор
     */
    public CameraPlayer(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // The player draws into flv_surfaceview; the wrapper callbacks assigned below are the only
        // link between player events and this class's listeners.
        this.forpostPlayer = new ForpostPlayer ((TextureView)mainActivity.findViewById(R.id.flv_surfaceview), mainActivity);
        this.forpostPlayer.onReadyListener = new ForpostPlayer.OnReadyListener() {

            @Override
            public void onReady(ForpostPlayer player) {

				// Работаем только с flv_surfaceview
                mainActivity.findViewById(R.id.flv_surfaceview).setVisibility(View.VISIBLE);
				
                // The flv view is made visible before the outer listener runs, so the listener
                // already sees the video view shown.
                if (onReadyListener != null) {
                    onReadyListener.onReady();
                }

            }

        };
        this.forpostPlayer.onErrorListener = new ForpostPlayer.OnErrorListener() {

            @Override
            public void onError(ForpostPlayer player, String errorMessage) {
                // The error text is only logged; the outer OnErrorListener gets no arguments and
                // cannot see the message.
                Log.d("", "ForpostPlayer.onError: errorMessage=" + errorMessage);

                // Передаём ошибку слушателю
                if (onErrorListener != null) {
                    onErrorListener.onError();
                }

            }

        };
        this.forpostPlayer.onPlayStartedListener = new ForpostPlayer.OnPlayStartedListener() {

            @Override
            public void onPlayStarted(ForpostPlayer player) {
                // The loader starts only if the camera JSON holds an Analytics object with
                // Settings whose serialized text contains ParkingSpacesDetection anywhere, as key
                // or value. For example, {"Analytics":{"Settings":{"ParkingSpacesDetection":{}}}}
                // starts it, while {"Analytics":{}} does not.
                if (mainActivity != null) {
                    JSONObject camera = mainActivity.getCamera();
                    if (camera != null) {
                        JSONObject analytics = camera.optJSONObject("Analytics");
                        if (analytics != null && analytics.has("Settings")) {
                            JSONObject settings = analytics.optJSONObject("Settings");
                            if (settings != null && settings.toString().indexOf("ParkingSpacesDetection") >= 0) {
                                // Each play-started event creates a new loader and overwrites this
                                // field, and stop signals only the loader the field points to at
                                // that time.
                                vaLoader = new VALoader();
                                vaLoader.start();
                            }
                        }
                    }
                }
                // Reads textureView, which is assigned at the end of the constructor, so this
                // callback relies on construction having finished.
                textureView.setAlpha(1.0f);

                if (onPlayStartedListener != null) {
                    onPlayStartedListener.onPlayStarted();
                }
            }

        };
        this.forpostPlayer.onBufferingStartedListener = new ForpostPlayer.OnBufferingStartedListener() {

            @Override
            public void onBufferingStarted(ForpostPlayer player, boolean start) {
                // The start flag from the player is passed on unchanged to the outer listener.
                if (onBufferingStartedListener != null) {
                    onBufferingStartedListener.onBufferingStarted(start);
                }
            }

        };

        textureView = (TextureView) mainActivity.findViewById(R.id.flv_surfaceview);
        // Starts invisible; onPlayStarted is what reveals it.
        textureView.setAlpha(0.0f);
    }

    /**
     * Запуск воспроизведения
     */
    public void start(String path, int width, int height) {
        // started is set even on Android versions where the player is never started, so stop still
        // resets it there.
        this.started = true;
        this.filePath = path;

        // Удаляем аналитику, если ранее была
        if (vaObject != null) {
            // drawVA(null) clears the overlay surface and drops the stored analytics, so shapes
            // from a previous stream are not shown over the new one.
            drawVA(null);
        }

        // Если версия ниже 4.3, ForpostPlayer не запускается и его вид скрывается
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On these versions filePath is still stored and started is true, but no video or
            // analytics loader runs.
            mainActivity.findViewById(R.id.flv_surfaceview).setVisibility(View.GONE);
        } else {
            if (forpostPlayer != null) {
                forpostPlayer.start(path, width, height);
            }
        }
    }

    /**
     * Остановка воспроизведения
     */
    public void stop() {
        // When playback is not started the call does nothing, so a second stop in a row has no
        // effect.
        if (this.started) {
            this.started = false;

            if (this.forpostPlayer != null) {
                this.forpostPlayer.stop();
            }

            // The loop tests stopped only between requests, so a fetch that is already running may
            // still finish and post one more drawVA after stop.
            if (this.vaLoader != null) {
                this.vaLoader.stopped = true;
                this.vaLoader.interrupt();
                this.vaLoader = null;
            }
        }
    }

    /**
     * Получение пути к воспроизводимому файлу
     */
    public String getPath() {
        // Returns the last path passed to start; stop does not clear it.
        return filePath;
    }

    /**
     * Обновление отображения видео
     */
    public void updateSurfaceView() {

        if (forpostPlayer != null) {
            // Reuses changeScale with all three values set to 0, which passes them to the player
            // and then repaints the overlay.
            changeScale    (0.0f, 0.0f, 0.0f);
        }

    }

    /**
     * Изменение размеров видео; ничего не делает
     */
    protected void resizeVideo(int surfaceWidth, int surfaceHeight) {
    }

    /**
     * Обработчик создания SurfaceView
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraPlayer", "surfaceCreated");
        // lockCanvas returns null until the surface exists, so a drawVA made earlier draws
        // nothing; this repaint shows the stored object once the surface is ready.
        drawVA(vaObject);
    }

    /**
     * Обработчик изменения размеров SurfaceView
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size change can move the video area, so the stored analytics are drawn again against
        // the new rectangle.
        drawVA(vaObject);
    }

    /**
     * Обработчик удаления SurfaceView
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Изменение масштаба
     */
    public void changeScale(float scale, float scrollX, float scrollY) {
        if (forpostPlayer != null) {
            forpostPlayer.changeScale    (scale, scrollX, scrollY);
        }

        // Repainting after the player rescales keeps boxes aligned, because drawVA reads the
        // current rectangle from getVideoRect each time.
        drawVA(vaObject);
    }

    /**
     * Изменение позиции отображения
     */
    public void changePos(float offsetX, float offsetY) {
        // The log labels the offsets distanceX and distanceY, although the parameters are offsetX
        // and offsetY.
        Log.d("", "CameraPlayer.changePos: distanceX=" + offsetX + ", distanceY=" + offsetY);

        if (forpostPlayer != null) {
            forpostPlayer.changePos(offsetX, offsetY);
        }
        drawVA(vaObject);
    }

    /**
     * Постановка видео на паузу
     */
    public void pause(boolean pause) {
        if (forpostPlayer != null) {
            forpostPlayer.pause(pause);
        }
    }

    /**
     * Получение режима воспроизведения
     */
    public boolean isStarted() {
        return this.started;
    }

    /**
     * Установка режима вкл/выкл звука
     */
    public void setMuted(boolean muted) {
        if (forpostPlayer != null) {
            forpostPlayer.setMuted(muted);
        }
    }

    /**
     * Получение текущего режима вкл/выкл звука
     */
    public boolean getMuted() {
        // When there is no player, the result is false; getDuration likewise falls back to 0.
        boolean result = false;

        if (forpostPlayer != null) {
            result = forpostPlayer.getMuted();
        }

        return result;
    }

    /**
     * Получение длительности видео
     */
    public long getDuration() {
        long result = 0;

        if (forpostPlayer != null) {
            result = forpostPlayer.getDuration();
        }

        return result;
    }

    /**
     * Отрисовка видеоаналитики
     */
    public void drawVA(JSONObject value) {

        // Сохраняем полученный объект аналитики
        vaObject = value;

        // vaObject is saved even when there is no player, so later redraws will use it once
        // drawing is possible.
        if (forpostPlayer != null) {
            SurfaceView va_surfaceview = (SurfaceView)mainActivity.findViewById(R.id.va_surfaceview);
            SurfaceHolder va_holder = va_surfaceview.getHolder();
            // Setup runs only while the overlay is not yet visible: it shows the view, puts it
            // above the window, makes its pixels transparent and registers this object for surface
            // callbacks.
            if (va_surfaceview.getVisibility() != View.VISIBLE) {
                va_surfaceview.setVisibility(View.VISIBLE);
                va_surfaceview.setZOrderOnTop(true);
                va_holder.setFormat(PixelFormat.TRANSPARENT);
                va_holder.addCallback(this);
            }
            if (va_holder != null) {
                // A null canvas means the surface is not ready; nothing is drawn and
                // surfaceCreated repaints later.
                Canvas canvas = va_holder.lockCanvas();
                if (canvas != null) {
                    // Clears the whole surface to transparent; with a null vaObject this is the
                    // only drawing, which is how drawVA(null) erases the overlay.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    if (vaObject != null) {
                        // Returns the rectangle the video occupies; its fields are changed in
                        // place below.
                        Rect videoRect = forpostPlayer.getVideoRect();
                        if (videoRect != null) {

                            // Кисть для обводки автомобилей
                            Paint p = new Paint();
                            p.setStyle (Paint.Style.STROKE);
                            // Opaque magenta, 3-pixel outline used for the car boxes.
                            p.setColor(0xFFD60AF6);
                            p.setStrokeWidth(3f);

                            // Позиция SurfaceView
                            int[] vaSurfaceViewPos = new int[2];
                            va_surfaceview.getLocationInWindow(vaSurfaceViewPos);
                            // Subtracting the overlay's window position turns window coordinates
                            // into canvas coordinates. For example, a video left edge at 100 and
                            // an overlay at x 40 give 60 on the canvas.
                            videoRect.left = videoRect.left - vaSurfaceViewPos[0];
                            videoRect.right = videoRect.right - vaSurfaceViewPos[0];
                            videoRect.top = videoRect.top - vaSurfaceViewPos[1];
                            videoRect.bottom = videoRect.bottom - vaSurfaceViewPos[1];

                            if (vaObject.has("Algorithm")) {
                                String algorithm = vaObject.optString("Algorithm");
                                // Only ParkingSpacesDetection is drawn; for any other algorithm
                                // the surface stays cleared.
                                switch (algorithm) {
                                case "ParkingSpacesDetection":
                                    JSONArray events = vaObject.optJSONArray("ParkingSpacesDetectionEvents");
                                    for (int i = 0; i < events.length(); i++) {
                                        JSONObject event = events.optJSONObject(i);
                                        if (event.has("Cars")) {
                                            JSONArray cars = null;
                                            try {
                                                // getJSONArray throws if Cars is not an array; the
                                                // trace is printed, cars stays null and no cars are
                                                // drawn for that event.
                                                cars = event.getJSONArray("Cars");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (cars != null) {
                                                for (int carIndex = 0; carIndex < cars.length(); carIndex++) {
                                                    JSONArray car = cars.optJSONArray(carIndex);
                                                    // Each car is [x, y, w, h] as fractions of the video
                                                    // size. With a video 960 wide from left 60 and 540
                                                    // high from top 0, [0.25, 0.5, 0.1, 0.2] gives x
                                                    // 240, y 270, w 96 and h 108, so the box runs from
                                                    // (300, 270) to (396, 378).
                                                    float x = (float)car.optDouble(0) * videoRect.width();
                                                    float y = (float)car.optDouble(1) * videoRect.height();
                                                    float w = (float)car.optDouble(2) * videoRect.width();
                                                    float h = (float)car.optDouble(3) * videoRect.height();
                                                    canvas.drawRect(videoRect.left + x, 
                                                                    videoRect.top + y, 
                                                                    videoRect.left + x + w, 
                                                                    videoRect.top + y + h,  
                                                                    p);
                                                }
                                            }
                                        }

                                        if (event.has("Zones")) {
                                            JSONArray zones = null;
                                            try {
                                                // Handled like Cars: if Zones is not an array, the
                                                // trace is printed and the zones of this event are
                                                // skipped.
                                                zones = event.getJSONArray("Zones");
                                            } catch (JSONException e) {

                                                e.printStackTrace();
                                            }
                                            if (zones != null) {
                                                for (int zoneIndex = 0; zoneIndex < zones.length(); zoneIndex++) { // parking
                                                    JSONObject zone = zones.optJSONObject(zoneIndex);
                                                    if (zone.has("Segments")) {
                                                        JSONArray segments = zone.optJSONArray("Segments");
                                                        for (int segmentIndex = 0; segmentIndex < segments.length(); segmentIndex++) {
                                                            JSONObject s = segments.optJSONObject(segmentIndex);
                                                            // Only segments that have a BoundingRect and Empty
                                                            // equal to 1 are drawn; occupied segments get no
                                                            // outline.
                                                            if (s.has("BoundingRect") && s.has("Empty") && s.optInt("Empty") == 1) {
                                                                // свободное место

                                                                JSONArray boundingRect = s.optJSONArray("BoundingRect");
                                                                Paint p1 = new Paint();
                                                                p1.setStyle (Paint.Style.STROKE);
                                                                // Free places are outlined in opaque green, 6 pixels
                                                                // wide, twice the width of the car boxes.
                                                                p1.setColor(0xFF00FF00);
                                                                p1.setStrokeWidth(6f);

                                                                // lt
                                                                JSONArray a = boundingRect.optJSONArray(0);
                                                                // BoundingRect holds four [x, y] corner points in
                                                                // the order left-top, right-top, right-bottom,
                                                                // left-bottom; each is scaled and offset the same
                                                                // way as the car boxes.
                                                                float ltx = videoRect.left + (float)a.optDouble(0) * videoRect.width();
                                                                float lty = videoRect.top + (float)a.optDouble(1) * videoRect.height();

                                                                //rt
                                                                a = boundingRect.optJSONArray(1);
                                                                float rtx = videoRect.left + (float)a.optDouble(0) * videoRect.width();
                                                                float rty = videoRect.top + (float)a.optDouble(1) * videoRect.height();

                                                                // rb
                                                                a = boundingRect.optJSONArray(2);
                                                                float rbx = videoRect.left + (float)a.optDouble(0) * videoRect.width();
                                                                float rby = videoRect.top + (float)a.optDouble(1) * videoRect.height();

                                                                //lb
                                                                a = boundingRect.optJSONArray(3);
                                                                float lbx = videoRect.left + (float)a.optDouble(0) * videoRect.width();
                                                                float lby = videoRect.top + (float)a.optDouble(1) * videoRect.height();

                                                                // The path goes through the four corners and back to
                                                                // left-top, so the outline is a closed quadrilateral
                                                                // even when it is not a rectangle.
                                                                Path path = new Path();
                                                                path.reset();
                                                                path.moveTo(ltx,lty);
                                                                path.lineTo(rtx, rty);
                                                                path.lineTo(rbx, rby);
                                                                path.lineTo(lbx, lby);
                                                                path.lineTo(ltx,lty);
                                                                canvas.drawPath(path, p1);
                                                                // количество мест в центре сегмента
                                                                int count = s.optInt("Count");
                                                                if (count > 0) {
                                                                    // The text size is half the vertical distance
                                                                    // between the left-top and right-bottom corners. For
                                                                    // example, lty 100 and rby 180 give h1 80 and a text
                                                                    // size of 40.
                                                                    float h1 = rby>lty? rby-lty : lty-rby;
                                                                    float textSize = h1*0.5f;
                                                                    p1.setTextSize(textSize);
                                                                    // The width of a single digit is used for centering,
                                                                    // so a number with several digits starts half a
                                                                    // digit left of the middle and extends to the right.
                                                                    float f =p1.measureText("1");

                                                                    // x is the midpoint of ltx and rbx minus half a
                                                                    // digit width, and the baseline is the vertical
                                                                    // midpoint plus half the text size. For example, ltx
                                                                    // 200, rbx 300, lty 100 and rby 180 give x = 250 -
                                                                    // f/2 and y = 160.
                                                                    canvas.drawText(Integer.toString( count ), 
                                                                                    rbx>ltx? ltx + (rbx-ltx)/2 - f/2 :  rbx+(ltx-rbx)/2 - f/2 , 
                                                                                    rby>lty? lty + (rby-lty)/2 + textSize/2 :  rby+(lty-rby)/2 + textSize/2 , 
                                                                                    p1);

                                                                }
                                                            } 
                                                        }

                                                    }// zoneIndex->Segments
                                                }// zoneIndex
                                            }// zoneIndex->Zones 
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                    }
                    // The canvas is posted even when nothing was drawn, so a plain clear still
                    // reaches the screen.
                    va_holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Класс Thread для получения видеоаналитики
     */
    class VALoader extends Thread {

        /**
         * Остановлен ли получения видеоаналитики
         */
        public volatile boolean stopped = false;

        /**
         * Старт выполнения Thread
         */
        @Override
        public void run() {
            // The loop runs until stopped is set, until a response has no entity, or until any
            // exception occurs; one error ends the loader for good.
            try {
                if (filePath != null && filePath.length() > 0) {
                    // String.replace swaps every "/rtsp/" in the playback path for "/va/". For
                    // example, a path ending in /rtsp/cam1 becomes one ending in /va/cam1; a path
                    // without /rtsp/ is requested as it is.
                    String path = filePath.replace("/rtsp/", "/va/");
                    while (!stopped) {
                        // Each pass creates a new client, and it is shut down after the body has
                        // been read.
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpResponse response = httpclient.execute(new HttpGet(path));
                        HttpEntity entity = response.getEntity();
                        // A response without a body ends the loop, and no further analytics are
                        // fetched.
                        if(entity == null) {
                            break;
                        }

                        // Чтение полученного файла
                        String result = EntityUtils.toString(entity);
                        httpclient.getConnectionManager().shutdown();

                        // Парсинг полученного результата
                        final JSONObject obj = new JSONObject(result);
                        if (mainActivity != null) {
                            // drawVA works with views and the surface holder, so it is posted to
                            // the UI thread; obj is final so the Runnable can capture it.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawVA(obj);
                                }
                            });
                        }

                    }
                }
            } catch (Exception ex) {
                // Only the exception message is recorded; the loader is not restarted until
                // another play-started event creates a new one.
                SupportRequestActivity.addLogMessage("VALoader: exception=" + ex.getMessage());
            }
        }

    }

};

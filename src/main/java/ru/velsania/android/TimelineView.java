/*
 * Draws a scrollable, zoomable time ruler for a camera archive into an offscreen bitmap, and turns
 * touches on it into archive playback requests. The visible range starts at leftDate and spans
 * bitmap width / pixelsPerStep steps of millisecondsPerStep each. onDraw uses that mapping to
 * place event bars along the top, tick marks with labels above a bottom band of day names, and the
 * cursor. A tap sets the cursor and calls MainActivity.playCameraArchive, a one-finger drag pans
 * leftDate, and a two-finger pinch goes to ScaleListener, which stretches pixelsPerStep and moves
 * between the secondScales step sizes. Each change of leftDate through setLeftDate refetches the
 * visible events from the Events loader that reloadEvents starts; onSizeChanged must have created
 * the bitmap before onDraw paints into it.
 */
package ru.velsania.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimelineView extends View {

    /**
     * Receives playback requests and control-visibility calls; it stays null until init, and touch
     * handling checks for that before using it.
     */
    private MainActivity mainActivity;
    /**
     * Offscreen image that each draw fills and then copies to the view; it is sized to the view in
     * onSizeChanged and recycled when replaced or in destroy.
     */
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * Server offset from UTC in seconds, used for the formatters, the calendar, day names and the
     * Events loader.
     */
    private int serverTimeZoneOffset;

    /**
     * Pixel height of the bottom band holding day names; set on the first draw with a known height
     * to twice maxPixelsPerStep.
     */
    private int dayBlockHeight;

    /**
     * X of the last touch point, or -1 before any touch; the runnable only acts when it is at
     * least 0.
     */
    private float lastTouchX = -1;
    /**
     * zoomStarted and moveStarted mark the current gesture as a pinch or a drag, so ACTION_UP does
     * not also treat it as a tap; both reset on UP and in clear.
     */
    private boolean zoomStarted = false;
    private boolean moveStarted = false;
    /**
     * True when the user has panned or zoomed the cursor out of view; setCursor then stops moving
     * the view to follow the cursor until a tap resets it.
     */
    private boolean timelineMoved = false;

    private Events events;
    /**
     * Events inside the visible range, refreshed by onEventsUpdated and dropped by cancelEvents;
     * null means no event bars are drawn.
     */
    private ArrayList<Events.Event> eventList = null;

    /**
     * Time at the left edge of the view; setLeftDate changes this Date object in place, and null
     * means no range is set yet, so touches are ignored.
     */
    private Date leftDate = null;
    private Date cursorDate = null;

    private long millisecondsPerStep = 0; // one of secondScales, in milliseconds

    /**
     * On the first draw minPixelsPerStep becomes the base tick height and maxPixelsPerStep the
     * text size and starting step width; a value of 0 marks that this setup has not yet run.
     */
    private float minPixelsPerStep = 0;
    private float maxPixelsPerStep = 0;

    /**
     * Current horizontal distance between ticks; with millisecondsPerStep it converts pixels to
     * time as x / pixelsPerStep * millisecondsPerStep.
     */
    private float pixelsPerStep = 0;

    /**
     * Time of the last ACTION_DOWN, used to ignore moves in the first 200 ms so a tap is not read
     * as a drag.
     */
    private long lastTouchTime = 0;

    Handler moveCursorTimerHandler = new Handler();

    /**
     * Converts the last touch X into a time with the same formula as a tap and asks the activity
     * to play the archive from it, skipped until a touch, a range and the activity all exist.
     */
    Runnable moveCursorTimerRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d("moveCursorTimerRunnable", "moveCursorTimerRunnable");
            if (lastTouchX >= 0 && leftDate != null && mainActivity != null) {
                Date date = new Date(leftDate.getTime() + (long)(lastTouchX/pixelsPerStep*millisecondsPerStep));
                mainActivity.playCameraArchive(date);
            }
        }
    };

    private ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

    /**
     * Calendar reused by onDraw to walk tick times and read their second, minute, hour and day of
     * year in the server zone set by init.
     */
    private Calendar dt = Calendar.getInstance();

    /**
     * Rebuilt on every draw: entry 0 at x 0 for the first tick's day, then one entry for each tick
     * that falls on midnight; each day's band runs to the next entry's left or to the bitmap edge.
     */
    private ArrayList<ArrayList<Object>> days = new ArrayList<>(); // left, day name, day of year

    private SimpleDateFormat sdfTimeSec = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat sdfTimeMin = new SimpleDateFormat("HH:mm");

    private Paint paint = new Paint(0);
    private Paint cursorPaint;
    private Paint bgPaint;
    private Paint bgPaint2;
    private Paint eventsPaint;
    private Paint notAvEventsPaint;
    private Paint eventsPaint2;

    /**
     * Allowed step sizes in seconds from finest to coarsest; minPixelsPerStepOfSecondScales is
     * parallel to it and holds, for each scale, the step width it was entered at, which is the
     * floor for zooming out.
     */
    private long[] secondScales;
    private float[] minPixelsPerStepOfSecondScales;

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.WHITE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        cursorPaint = new Paint(0);
        cursorPaint.setColor(Color.RED);
        cursorPaint.setStrokeWidth(7);

        bgPaint = new Paint(0);
        bgPaint.setColor(0x33333333);
        bgPaint.setStyle(Paint.Style.FILL);

        bgPaint2 = new Paint(0);
        bgPaint2.setColor(0x11ffffff);
        bgPaint2.setStyle(Paint.Style.STROKE);
        bgPaint2.setStrokeWidth(1);

        eventsPaint = new Paint();
        // The gradients run over y 0 to 18, matching the 20 pixel high event bars drawn at the top
        // of the bitmap.
        eventsPaint.setShader(new LinearGradient(0, 0, 0, 18,
                Color.argb(255, 0, 165, 80), Color.argb(255, 0, 128, 0), Shader.TileMode.CLAMP));

        notAvEventsPaint = new Paint();
        notAvEventsPaint.setShader(new LinearGradient(0, 0, 0, 18,
                Color.argb(255, 165, 0, 80), Color.argb(255, 128, 0, 0), Shader.TileMode.CLAMP));

        eventsPaint2 = new Paint(0);
        eventsPaint2.setColor(0xff009900);
        eventsPaint2.setStyle(Paint.Style.STROKE);


        secondScales = new long[] {1, 5, 30, 60, 5*60, 15*60, 30*60, 60*60};
        // The view starts at the coarsest scale, so with the scales below the step is 3600 s, or
        // 3,600,000 ms.
        millisecondsPerStep = secondScales.length > 0 ? secondScales[secondScales.length-1]*1000 : 1000;

        // Entries stay 0 until a scale is reached; onDraw fills the last one and zooming in fills
        // the finer ones.
        minPixelsPerStepOfSecondScales = new float[secondScales.length];
    }

    /**
     * Stores the activity and server offset and redraws, so labels and day boundaries use the
     * server zone from then on.
     */
    public void init(MainActivity mainActivity, int timezone) {
        this.mainActivity = mainActivity;
        this.serverTimeZoneOffset = timezone;

        // The offset is in seconds. The formatters and calendar take the server's fixed-offset
        // zone, with no daylight saving, as Events does.
        TimeZone zone = Events.serverTimeZone(timezone);
        sdfTimeSec.setTimeZone(zone);
        sdfTimeMin.setTimeZone(zone);
        dt.setTimeZone(zone);

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch first shows the player controls; with no range set the event is consumed
        // without further effect.
        super.onTouchEvent(event);

        if (mainActivity != null) {
            mainActivity.showControlsOnClick();
        }

        if (leftDate == null) {
            return true;
        }

        // Exactly two pointers feed only the scale detector; any other count is handled as a
        // single-finger tap or drag.
        if (event.getPointerCount() == 2) {
            scaleGestureDetector.onTouchEvent(event);
        } else {
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    lastTouchTime = Calendar.getInstance().getTimeInMillis();
                    lastTouchX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    Log.d("", "UP, moveStarted=" + moveStarted);
                    // A release with no drag or pinch is a tap: for example at x 250, with 20 px
                    // per step and 3,600,000 ms per step, the time is leftDate plus 12.5 steps,
                    // that is 12.5 hours. timelineMoved is cleared only after setCursor, so if the
                    // view had been panned away, setCursor just stores the cursor without moving
                    // the view.
                    if (!moveStarted && !zoomStarted) {
                        Log.d("", "leftDate=" + leftDate + ", lastTouchX=" + lastTouchX + ", offset=" + ((long)(lastTouchX/pixelsPerStep*millisecondsPerStep)));
                        Date date = new Date(leftDate.getTime() + (long)(lastTouchX/pixelsPerStep*millisecondsPerStep));
                        setCursor(date);
                        this.mainActivity.playCameraArchive(date, false);
                        timelineMoved = false;
                    } else {
                        // After a drag or pinch, this records whether the cursor is still on
                        // screen.
                        updateTimelineMoved();
                    }
                    moveStarted = false;
                    zoomStarted = false;
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (zoomStarted == false) {
                        final float x = event.getX();
                        float dx = x - lastTouchX;
                        // lastTouchX advances even inside the 200 ms window, so movement during
                        // that window is dropped rather than added to the first pan.
                        lastTouchX = event.getX();

                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        // ignore movement right after touch down so a tap is not treated as a drag
                        if (currentTime - lastTouchTime > 200) {
                            moveStarted = true;
                            // Dragging right (positive dx) moves leftDate earlier, bringing older
                            // times into view; setLeftDate also refetches the visible events.
                            long offset = (long)(dx/pixelsPerStep*millisecondsPerStep);
                            setLeftDate(leftDate.getTime() - offset);
                            Log.d("", "leftDate" + leftDate);
                            updateTimelineMoved();
                        }

                        invalidate();
                    }
                    break;
                }
            }
        }

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void onDraw(Canvas c) {
        // Without a range the ruler is drawn from the current time, so dateLeft is never null
        // below.
        Date dateLeft = leftDate != null ? leftDate : new Date();
        // Layout sizes are taken once from the first nonzero height: for a 160 px view, ticks are
        // 16 px, text and the starting step width are 20 px, and the day band is 40 px. The
        // coarsest scale's floor is set to that starting width.
        if (minPixelsPerStep == 0) {
            int height = getHeight();
            if (height > 0) {
                minPixelsPerStep = (float) (0.1*height);
                maxPixelsPerStep = (float) (0.125*height);
                paint.setTextSize(maxPixelsPerStep);
                dayBlockHeight = (int)(2*maxPixelsPerStep);
                pixelsPerStep = maxPixelsPerStep;
                minPixelsPerStepOfSecondScales[secondScales.length-1] = pixelsPerStep;
            }
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Date dateRight;
        if (dateLeft != null) {
            if (eventList != null) {
                // Each event maps to x by its offset from the left edge over the visible span
                // times the bitmap width; a bar that starts left of the view is cut at x 0, and
                // every bar is drawn at least 10 px wide.
                dateRight = new Date(dateLeft.getTime() + (long)(bitmap.getWidth()/pixelsPerStep*millisecondsPerStep));
                long dR = dateRight.getTime();
                long dL = dateLeft.getTime();
                float startX;
                float width;
                long eventWidth = dR-dL;
                for (int i=0; i<eventList.size(); i++) {
                    Events.Event event = eventList.get(i);
                    startX = (event.Time-dL)/(float)eventWidth*bitmap.getWidth();
                    width = event.Duration/(float)eventWidth*bitmap.getWidth();
                    if (startX < 0) {
                        width += startX;
                        startX = 0;
                    }
                    // Events whose subject ID is 121 take the second gradient; all others take the
                    // first.
                    canvas.drawRect(startX, 0, startX+(width>10?width:10), 20, event.EventSubjectID == 121?notAvEventsPaint:eventsPaint);
                    canvas.drawLine(startX, 0, startX, 20, bgPaint2);
                    canvas.drawLine(startX+(width>10?width:10), 0, startX+(width>10?width:10), 20, bgPaint2);
                }
            }
            canvas.drawLine(0, 0, bitmap.getWidth(), 0, bgPaint2);
            canvas.drawLine(0, 20, bitmap.getWidth(), 20, bgPaint2);
            canvas.drawLine(0, bitmap.getHeight() - dayBlockHeight -1, bitmap.getWidth(), bitmap.getHeight() - dayBlockHeight -1, paint);

            // Distance in ms to the first whole multiple of the step counted from the epoch: with
            // a 60,000 ms step and dateLeft 45,000 ms past such a multiple, the first tick is
            // 15,000 ms in, at floor(0.25 * pixelsPerStep) px.
            long firstStepPos = millisecondsPerStep - (dateLeft.getTime() % millisecondsPerStep);
            dt.setTimeInMillis(dateLeft.getTime() + firstStepPos);

            days.clear();
            ArrayList<Object> day;
            day = new ArrayList<>();
            day.add(0f);
            day.add(Events.getVerboseDay(dt.getTime(), serverTimeZoneOffset));
            day.add((float)dt.get(Calendar.DAY_OF_YEAR));
            days.add(day);

            for (float posX=(float)Math.floor( firstStepPos/(float)(millisecondsPerStep) * pixelsPerStep);
                 posX<bitmap.getWidth();
                 posX+=pixelsPerStep) {
                // Every tick starts at the base height; ticks picked for a label are doubled and
                // get a time drawn 10 px above their top.
                float scaleSteps = minPixelsPerStep;
                int second = dt.get(Calendar.SECOND);
                int minute = dt.get(Calendar.MINUTE);
                int hour = dt.get(Calendar.HOUR_OF_DAY);
                String label = null;
                // Labels by scale: 1 s steps every 15 s, 5 s steps every 30 s, 30 s and 60 s steps
                // at minutes that are multiples of 5, 5 min steps at the quarter hours, 15 min
                // steps on the hour, 30 min steps every 3 hours, and 60 min steps every 6 hours.
                if (millisecondsPerStep == 1000) {
                    if (second % 60 == 0) {
                        scaleSteps *= 2;
                        label = sdfTimeSec.format(dt.getTime());
                    } else if (second % 15 == 0) {
                        scaleSteps = (int)(scaleSteps*2);
                        label = sdfTimeSec.format(dt.getTime());
                    }
                } else if (millisecondsPerStep <= 5 * 1000) {
                    if (second % 60 == 0) {
                        scaleSteps *= 2;
                        label = sdfTimeSec.format(dt.getTime());
                    } else if (second % 30 == 0) {
                        scaleSteps = (int)(scaleSteps*2);
                        label = sdfTimeSec.format(dt.getTime());
                    }
                } else if (millisecondsPerStep <= 60 * 1000) {
                    if (second == 0) {
                        if (minute == 0) {
                            scaleSteps *= 2;
                            label = sdfTimeMin.format(dt.getTime());
                        } else if (minute % 5 == 0) {
                            scaleSteps = (int) (scaleSteps * 2);
                            label = sdfTimeMin.format(dt.getTime());
                        }
                    }
                } else if (millisecondsPerStep == 60 * 5 * 1000) {
                    if (second == 0) {
                        if (minute == 30) {
                            scaleSteps *= 2;
                            label = sdfTimeMin.format(dt.getTime());
                        } else if (minute == 0) {
                            scaleSteps *= 2;
                            label = sdfTimeMin.format(dt.getTime());
                        } else if (minute % 15 == 0) {
                            scaleSteps *= 2;
                            label = sdfTimeMin.format(dt.getTime());
                        }
                    }
                } else if (millisecondsPerStep == 60 * 15 * 1000) {
                    if (second == 0) {
                        if (minute == 0) {
                            scaleSteps *= 2;
                            label = sdfTimeMin.format(dt.getTime());
                        }
                    }
                } else if (millisecondsPerStep == 60 * 30 * 1000) {
                    if (second == 0) {
                        if ((hour % 3 == 0) && minute == 0) {
                            scaleSteps *= 2;
                            label = sdfTimeMin.format(dt.getTime());
                        }
                    }
                } else if (millisecondsPerStep == 60 * 60 * 1000) {
                    if (second == 0) {
                        if (hour == 0) {
                            scaleSteps *= 2;
                            label = sdfTimeMin.format(dt.getTime());
                        } else if (hour % 6 == 0) {
                            scaleSteps = (int) (scaleSteps * 2);
                            label = sdfTimeMin.format(dt.getTime());
                        }
                    }
                }
                if (scaleSteps > 0) {
                    canvas.drawLine(posX, bitmap.getHeight() - dayBlockHeight - scaleSteps, posX, bitmap.getHeight() - dayBlockHeight, paint);
                    if (label != null) {
                        if (label.length() > 0) {
                            float labelWidth = paint.measureText(label);
                            canvas.drawText(label, posX - (labelWidth / 2), bitmap.getHeight() - dayBlockHeight - scaleSteps - 10, paint);
                        }
                    }
                }
                // A tick at 00:00:00 in the server zone starts a new day band at this x.
                if (second == 0 && minute == 0 && hour == 0) {
                    day = new ArrayList<>();
                    day.add(posX);
                    day.add(Events.getVerboseDay(dt.getTime(), serverTimeZoneOffset));
                    day.add((float)dt.get(Calendar.DAY_OF_YEAR));
                    days.add(day);
                }

                if (cursorDate != null) {
                    // The cursor x is its offset from the left edge over the visible span times
                    // the bitmap width; it is drawn as a white line from y 25 down to the day
                    // band, with a 24 px wide triangle pointing up from its foot.
                    long width = (long) (bitmap.getWidth() / pixelsPerStep * millisecondsPerStep);
                    long cursorPos = (long) ((float) (cursorDate.getTime() - dateLeft.getTime()) / width * bitmap.getWidth());
                    cursorPaint.setColor(Color.WHITE);
                    cursorPaint.setStrokeWidth(3);
                    canvas.drawLine(cursorPos, 25, cursorPos, bitmap.getHeight() - dayBlockHeight -1, cursorPaint);

                    Path path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(cursorPos-12, bitmap.getHeight() - dayBlockHeight -1);
                    path.lineTo(cursorPos+12, bitmap.getHeight() - dayBlockHeight -1);
                    path.lineTo(cursorPos, bitmap.getHeight() - dayBlockHeight -1-12);
                    path.lineTo(cursorPos-12, bitmap.getHeight() - dayBlockHeight -1);
                    path.close();
                    canvas.drawPath(path, cursorPaint);
                }
                // dt advances by one step to match posX moving by one step width.
                dt.setTimeInMillis(dt.getTimeInMillis() + millisecondsPerStep);
            }
            if (days != null) {
                if (days.size() > 0) {
                    float itemLeft;
                    float itemRight;
                    float textWidth;
                    String date;
                    Rect bounds;
                    for (int i=0; i<days.size(); i++) {
                        day = days.get(i);
                        itemLeft = (Float)day.get(0);
                        if (i<days.size()-1) {
                            itemRight = (Float)(days.get(i+1)).get(0);
                        } else {
                            itemRight = bitmap.getWidth();
                        }
                        canvas.drawRect(itemLeft, bitmap.getHeight() - dayBlockHeight, itemRight, bitmap.getHeight() - 1, bgPaint);
                        canvas.drawRect(itemLeft, bitmap.getHeight() - dayBlockHeight, itemRight, bitmap.getHeight() - 1, bgPaint2);
                        date = (String)day.get(1);
                        textWidth = paint.measureText(date);
                        // A day name is drawn, centered in its band, only if the band is more than
                        // 20 px wider than the text.
                        if (itemRight-itemLeft > textWidth + 20) {
                            bounds = new Rect();
                            paint.getTextBounds(date, 0, date.length(), bounds);
                            canvas.drawText(date, itemLeft+(itemRight-itemLeft)/2 - (textWidth/2), bitmap.getHeight() - (dayBlockHeight - bounds.height())/2, paint);
                        }
                    }
                }
            }
        }
        Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        c.drawBitmap(bitmap, src, dst, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH){
        // A zero size keeps the old bitmap; otherwise a new bitmap of the new size and a canvas
        // drawing into it replace the old ones.
        if (w > 0 && h > 0) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            canvas = new Canvas();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
        }
    }

    /**
     * Frees the bitmap and interrupts any running Events loader.
     */
    public void destroy() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (events != null) {
            events.interrupt();
            events = null;
        }
    }

    /**
     * The cursor is always stored, but the view moves to show it only while the user has not
     * panned it away.
     */
    public void setCursor(Date date) {
        cursorDate = date;
        if (timelineMoved) {
            return;
        }
        // With no range yet, a fresh Date lets setLeftDate pass its null check, and the cursor is
        // then centered: at 1000 px width and 20 px per one-hour step the span is 50 hours, so
        // leftDate is set 25 hours before the cursor.
        if (leftDate == null && date != null && bitmap != null) {
            leftDate = new Date();
            // center the cursor in the visible range
            setLeftDate(date.getTime() - (long) (bitmap.getWidth() / 2.0 / pixelsPerStep * millisecondsPerStep));
        } else if (leftDate != null && bitmap != null) {
            // A cursor outside the visible range moves the view so the cursor sits one step right
            // of the left edge; a fresh Date is assigned first, so the old leftDate object is not
            // changed.
            Date rightDate = new Date(leftDate.getTime() + (long) (bitmap.getWidth() / pixelsPerStep * millisecondsPerStep));
            if (leftDate.getTime() > date.getTime() || date.getTime() > rightDate.getTime()) {
                leftDate = new Date();
                setLeftDate(date.getTime() - 1 * millisecondsPerStep);
            }
        }
        invalidate();
    }

    /**
     * Sets timelineMoved when the cursor lies before the left edge or after the right edge, and
     * clears it when the cursor is visible; with no cursor the flag is left unchanged.
     */
    private void updateTimelineMoved() {
        if (cursorDate != null) {
            Date rightDate = new Date(leftDate.getTime() + (long) (bitmap.getWidth() / pixelsPerStep * millisecondsPerStep));
            if (leftDate.getTime() > cursorDate.getTime() || cursorDate.getTime() > rightDate.getTime()) {
                timelineMoved = true;
            } else {
                timelineMoved = false;
            }
        }
    }

    /**
     * Drops the range and cursor, so the next setCursor centers the view again and touches are
     * ignored until then.
     */
    public void clear() {
        leftDate = null;
        cursorDate = null;
        timelineMoved = false;
        zoomStarted = false;
        moveStarted = false;
        invalidate();
    }

    /**
     * Does nothing when there is no range or the time is unchanged; otherwise it updates leftDate
     * in place and refetches events for the new range.
     */
    private void setLeftDate(long milliseconds) {
        if (leftDate != null && leftDate.getTime() != milliseconds) {
            leftDate.setTime(milliseconds);
            onEventsUpdated();
        }
    }

    /**
     * Stops any current loader and starts a new one for the camera, passing this view and the
     * server offset.
     */
    public void reloadEvents(int cameraID) {
        Log.d("reloadEvents", "reloadEvents");
        cancelEvents();
        events = new Events((Activity)getContext(), this, cameraID, serverTimeZoneOffset);
        events.start();
    }

    /**
     * Clearing eventList stops the next draw from showing the old camera's events.
     */
    public void cancelEvents() {
        if (events != null) {
            events.interrupt();
            events = null;
        }
        eventList = null;
    }

    public void onEventsUpdated() {
        Log.d("onEventsUpdated", "onEventsUpdated");
        if (events != null && leftDate != null) {
            Date rightDate = new Date(leftDate.getTime() + (long)(bitmap.getWidth()/pixelsPerStep*millisecondsPerStep));
            // Events are requested grouped by minute for steps up to 60 s and by hour for larger
            // steps, over the same span that onDraw shows.
            String eGroup = millisecondsPerStep <= 60*1000 ? "minute":"hour";
            eventList = events.getEvents(leftDate, rightDate, eGroup);
        }
    }

    /**
     * Returns the start time of the event that Events.getPrevEvent finds for the cursor, or 0 when
     * there is no loader, no cursor or no such event.
     */
    public long getPrevEventTime(boolean contiguous) {
        if (events != null && cursorDate != null) {
            Events.Event event = events.getPrevEvent(cursorDate, contiguous);
            if (event != null) {
                return event.Time;
            }
        }
        return 0;
    }

    /**
     * Zooms around the pinch focus: it scales the step width, switches to a finer or coarser step
     * when the width reaches a limit for the current scale, then shifts leftDate to keep the
     * focused time in place.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!detector.isInProgress()) {
                return true;
            }

            Log.d("", "onScale: zoomStarted");
            zoomStarted = true;
            long oldWidth = (long) Math.floor(bitmap.getWidth() / pixelsPerStep * millisecondsPerStep);

            // Each callback's factor is clamped, so each callback changes pixelsPerStep by at
            // most 5%.
            float scaleFactor = Math.max(0.95f, Math.min(detector.getScaleFactor(), 1.05f));

            float newPixelsPerStep = pixelsPerStep * scaleFactor;

            int scaleIndex = 0;
            // If the current step is not in secondScales, scaleIndex ends at the array length and
            // is treated as the coarsest scale.
            while (scaleIndex < secondScales.length && secondScales[scaleIndex]*1000 != millisecondsPerStep) {
                scaleIndex++;
            }

            // Zooming in: the finest scale cannot grow further. Otherwise the switch to the next
            // finer scale happens once the width reaches ratio times this scale's floor. For
            // example, at 3600 s with a floor of 20 px and a ratio of 2, reaching 40 px switches
            // to 1800 s steps at 20 px, and 20 becomes the 1800 s floor.
            if (newPixelsPerStep > pixelsPerStep) {
                if (scaleIndex <= 0) {
                    newPixelsPerStep = pixelsPerStep;
                } else {
                    int finerScale = (int)(secondScales[scaleIndex - 1]);
                    int ratio = (int)(secondScales[scaleIndex]/finerScale);
                    if (ratio > 0 && (int)(newPixelsPerStep / minPixelsPerStepOfSecondScales[scaleIndex]) >= ratio) {
                        newPixelsPerStep = (int) (newPixelsPerStep / ratio);
                        minPixelsPerStepOfSecondScales[scaleIndex-1] = newPixelsPerStep;
                        millisecondsPerStep = 1000*secondScales[scaleIndex-1];
                    }
                }
            } else if (newPixelsPerStep < pixelsPerStep) {
                // Zooming out: the coarsest scale stops at its floor. A finer scale that drops
                // below its floor switches to the next coarser scale at that scale's floor times
                // the ratio, which keeps about the same time per pixel.
                if (scaleIndex >= secondScales.length-1) {
                    if (newPixelsPerStep < minPixelsPerStepOfSecondScales[minPixelsPerStepOfSecondScales.length-1]) {
                        newPixelsPerStep = minPixelsPerStepOfSecondScales[minPixelsPerStepOfSecondScales.length-1];
                    }
                } else if (newPixelsPerStep < minPixelsPerStepOfSecondScales[scaleIndex]) {
                    int ratio = (int) (secondScales[scaleIndex + 1] / secondScales[scaleIndex]);
                    if (ratio > 0) {
                        newPixelsPerStep = minPixelsPerStepOfSecondScales[scaleIndex + 1] * ratio;
                        millisecondsPerStep = 1000 * secondScales[scaleIndex + 1];
                    }
                }
            }
            pixelsPerStep = newPixelsPerStep;

            // The span grows by newWidth minus oldWidth, and leftDate moves back by that change
            // times focusX / width. For example, at 1000 px with the focus at 500 and a span going
            // from 50 to 52 hours, leftDate moves 1 hour earlier.
            long newWidth = (long) Math.floor(bitmap.getWidth() / pixelsPerStep * millisecondsPerStep);
            // keep the time under the focus point in place
            long leftProp = (long) Math.floor((newWidth - oldWidth) * detector.getFocusX() / bitmap.getWidth());
            setLeftDate(leftDate.getTime() - leftProp);

            updateTimelineMoved();
            invalidate();
            return true;
        }
    }

}

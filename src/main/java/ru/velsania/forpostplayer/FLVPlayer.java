/*
 * Plays an FLV stream fetched over HTTP on an Android view. A background reader thread downloads
 * the stream, splits it into FLV tags, and passes H.264 or H.265 units to a decoder thread and
 * audio samples to an audio player. The outer class holds the state the reader fills in from
 * stream metadata (video size, audio sample rate, codec, stereo). It also lays out the view:
 * fitting the video to the screen, pinch zoom, and panning through RelativeLayout margins. Call
 * init with a SurfaceView or TextureView first, then start with a URL; start stops any previous
 * reader before launching a new one, and listener callbacks are posted to the UI thread.
 */
package ru.velsania.forpostplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FLVPlayer extends Activity implements SurfaceHolder.Callback {
	/**
	 * The audio IDs are compared with the audiocodecid read from onMetaData. The video IDs are
	 * compared with the low four bits of a video tag's first byte; with H.265 the reader fixes the
	 * NALU length size at 4 instead of parsing a configuration record.
	 */
	public static final int AUDIO_CODEC_AAC = 10;
	public static final int AUDIO_CODEC_MP3 = 2;
	public static final int VIDEO_CODEC_H264 = 7;
	public static final int VIDEO_CODEC_H265 = 10;
	protected FLVReader flvReader = null;
	protected Surface surface = null;
	protected String url = null;
	public OnReadyListener onReadyListener = null;
	public OnErrorListener onErrorListener = null;
	public OnPlayStartedListener onPlayStartedListener = null;
	public OnFrameListener onFrameListener = null;
	public OnBufferingStartedListener onBufferingStartedListener = null;
	/**
	 * Every listener below is invoked through runOnUiThread, never directly from the reader or
	 * decoder threads.
	 */
	interface OnReadyListener {
		public void onReady();
	}
	interface OnFrameListener {
		public void onFrame(final Bitmap frame);
	}
	interface OnErrorListener {
		public void onError(String message);
	}
	interface OnPlayStartedListener {
		public void onPlayStarted();
	}
	interface OnBufferingStartedListener {
		public void onBufferingStarted(boolean buffering);
	}
	protected SurfaceView surfaceView = null;
	protected TextureView textureView = null;
	protected Activity mainActivity = null;
	/**
	 * Video size in pixels, taken from the onMetaData width and height; it stays 0 until metadata
	 * arrives, and the layout code then falls back to filling the parent.
	 */
	protected int width = 0;
	protected int height = 0;
	/**
	 * A value above 0 (from onMetaData) is what makes the reader create an audio player when the
	 * video sequence header arrives.
	 */
	protected int audioSampleRate = 0;
	protected int audioCodecID = 0;
	protected boolean isStereo = false;
	protected boolean isMuted = false;
	/**
	 * Passed unchanged to the renderer's bufferSizeInFrames; a value above 0 turns on initial
	 * buffering and the key-frame-only threshold.
	 */
	protected int bufferSizeInKB = 0;
	/**
	 * Milliseconds, used as both the connect and the read timeout of the HTTP connection.
	 */
	protected int timeout = 5000;

	public FLVReader getFlvReader() {
		return flvReader;
	}

	/**
	 * With a SurfaceView the player registers itself as the holder callback, so surfaceCreated can
	 * start the reader once a surface exists; a null view leaves the previous view in place.
	 */
	public void init(final Activity mainActivity, SurfaceView surfaceView, boolean isMuted) {
		this.mainActivity = mainActivity;
		if (surfaceView != null) this.surfaceView = surfaceView;
		this.isMuted = isMuted;

		if (surfaceView != null) {
			surfaceView.getHolder().addCallback(this);
			this.surface = surfaceView.getHolder().getSurface();
		}
	}

	/**
	 * A TextureView gets no callback; the reader thread waits for its SurfaceTexture itself.
	 */
	public void init(final Activity mainActivity, TextureView textureView, boolean isMuted) {
		this.mainActivity = mainActivity;
		if (textureView != null) this.textureView = textureView;
		this.isMuted = isMuted;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Raises the music stream to its maximum volume with no flags, each time this activity is
		// created.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	//This callback is invoked when the Surface first created
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		ForpostPlayer.addLogMessage("surfaceCreated");
		surface = holder.getSurface();
		// Starts playback only if start has already set a url and no reader is running;
		// startFlvReader returns at once when url is null.
		if (null == this.flvReader) {
			this.startFlvReader();
		}
		resetSurfaceViewOnUiThread();
	}

	//This callback is invoked when the format or size changes
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		ForpostPlayer.addLogMessage("surfaceChanged: format=" + format + ", width=" + width + ", height=" + height);
		surface = holder.getSurface(); //reset the reference to the surface
		// With an activity attached, layout is recomputed only for a full-size view (null or
		// MATCH_PARENT params), so a zoomed or panned layout set by changeScale survives surface
		// changes.
		if (this.mainActivity != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
			if (null == layoutParams || RelativeLayout.LayoutParams.MATCH_PARENT == layoutParams.width || RelativeLayout.LayoutParams.MATCH_PARENT == layoutParams.height) {
				ForpostPlayer.addLogMessage("surfaceChanged: layoutParams.width=" + (null == layoutParams ? "null" : layoutParams.width) + ", height=" + (null == layoutParams ? "null" : layoutParams.height));
				resetSurfaceViewOnUiThread();
			}
		} else {
			resetSurfaceViewOnUiThread();
		}
	}
	
	//This callback is invoked when the Surface destroyed
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		ForpostPlayer.addLogMessage("surfaceDestroyed");
		// Only the reference is cleared; a running reader and renderer keep the Surface object
		// they were handed.
		surface = null;
	}
	
	/**
	 * Stops the current reader first so only one reader thread feeds the view. A negative timeout
	 * keeps the previous value, 5000 ms by default.
	 */
	public void start(final String url, final boolean isAudio, int bufferSizeInKB, int timeout) {
		ForpostPlayer.addLogMessage("FLVPlayer.start: surface=" + (null == surface ? "null" : "not null"));
		this.stop();
		this.url = url;
		this.bufferSizeInKB = bufferSizeInKB;
		if (timeout >= 0) this.timeout = timeout;
		this.startFlvReader();
	}

	// starts a new reader thread for the current url
	protected void startFlvReader() {
		ForpostPlayer.addLogMessage("FLVPlayer.startFlvReader: url=" + (null == url ? "null" : url));
		if (url == null) return;
		// The TextureView constructor is preferred; with a SurfaceView, the renderer later takes
		// the outer surface field at the time the sequence header arrives.
		if (this.textureView != null) {
			flvReader = new FLVReader(url, textureView, this.bufferSizeInKB);
		} else {
			flvReader = new FLVReader(url, surface, this.bufferSizeInKB);
		}
		flvReader.start();
	}

	/**
	 * Sets the stop flag the read loop checks after each read, then waits up to 500 ms. Clearing
	 * url keeps surfaceCreated from restarting playback after a stop.
	 */
	public void stop() {
		ForpostPlayer.addLogMessage("FLVPlayer.stop: flvReader=" + (null == this.flvReader ? "null" : "not null"));
		if (this.flvReader != null) {
			flvReader.stopped = true;
			url = null;

			try {
				ForpostPlayer.addLogMessage("FLVPlayer: before flvReader.join");
				flvReader.join(500);
				ForpostPlayer.addLogMessage("FLVPlayer: after flvReader.join");
			} catch(InterruptedException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String stackTrace = sw.toString() + "\nmessage=" + e.getMessage();
				ForpostPlayer.addLogMessage("FLVPlayer: " + stackTrace);
			}

			// If the reader is still alive after the wait, its renderer and audio player are
			// stopped from this thread instead.
			if (!flvReader.isInterrupted() && flvReader.isAlive()) {
				ForpostPlayer.addLogMessage("FLVPlayer: flvReader.interrupt");
				flvReader.stopRenderer();
			}
			flvReader = null;
		}
	}

	/**
	 * Layout changes must run on the UI thread, while this is called from the reader thread and
	 * surface callbacks.
	 */
	protected void resetSurfaceViewOnUiThread() {
		if (surfaceView != null || textureView != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					resetSurfaceView();
				}
			});
		}
	}

	/**
	 * Fits the video into the screen with its aspect ratio kept and centres it. The ratios are
	 * compared as whole percentages, computed in double, so a zero width gives Infinity instead of
	 * an exception. For a 1080x1920 screen and 1920x1080 video, 56 < 177, so the width matches the
	 * parent and the height is 1080*1080/1920 = 607.
	 */
	public void resetSurfaceView() {
		View view = textureView != null ? textureView : surfaceView;
		if (view != null && mainActivity != null) {
			RelativeLayout.LayoutParams params;

			DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
			if ((int) ((double) metrics.widthPixels / width * 100f) < (int) ((double) metrics.heightPixels / height * 100f) && width > 0) {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ((double) metrics.widthPixels * height / width));
			} else if (height > 0) {
				params = new RelativeLayout.LayoutParams((int) ((double) metrics.heightPixels * width / height), RelativeLayout.LayoutParams.MATCH_PARENT);
			} else {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			}
			params.setMargins(0, 0, 0, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			view.setLayoutParams(params);
			view.invalidate();
		}
	}

	/**
	 * Zooms around the point (centerX, centerY) by growing the view past the screen and shifting
	 * it with negative margins. A scale of 1 restores the fitted layout.
	 */
	public void changeScale(float scale, float centerX, float centerY) {
		View view = textureView != null ? textureView : surfaceView;
		if (scale == 1f) {
			this.resetSurfaceView();
		} else if (view != null && mainActivity != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// Centring rules are dropped first so margins can position the view; they are added
			// back below for any dimension that still fits on screen.
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);

			DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
			int baseWidth, baseHeight;
			if ((int) ((double) metrics.widthPixels / width * 100f) < (int) ((double) metrics.heightPixels / height * 100f) && width > 0) {
				baseWidth = metrics.widthPixels;
				baseHeight = (int) ((double) metrics.widthPixels * height / width);
			} else if (height > 0) {
				baseWidth = (int) ((double) metrics.heightPixels * width / height);
				baseHeight = metrics.heightPixels;
			} else {
				baseWidth = 0;
				baseHeight = 0;
			}

			// The current on-screen size, or the fitted size when the params hold MATCH_PARENT or
			// another non-positive value, is the reference for keeping the pinch point still.
			int w = layoutParams.width > 0 ? layoutParams.width : baseWidth;
			int h = layoutParams.height > 0 ? layoutParams.height : baseHeight;
			int left = layoutParams.leftMargin;
			int right = layoutParams.rightMargin;
			int top = layoutParams.topMargin;
			int bottom = layoutParams.bottomMargin;

			layoutParams.width = (int) (baseWidth * scale);
			// The height follows the width so the fitted aspect ratio is kept at every scale.
			layoutParams.height = (int) ((double) layoutParams.width * baseHeight / baseWidth);
			if (layoutParams.width > metrics.widthPixels) {
				// Splits the growth between the sides in proportion to where the pinch point lies.
				// Example: a 1080 px screen, w = 1080, zero margins, scale 2 and centerX 540 give
				// left = 1080*540/1080 = 540 and right = 540, so the margins end at -540 on each
				// side.
				left = (int) ((layoutParams.width - w) * ((-left + centerX) / w));
				right = layoutParams.width - w - left;
				// If the new left margin would be positive and open a gap, the extra growth goes
				// to the right instead; the next check does the same for the right edge.
				if (layoutParams.leftMargin - left > 0) {
					right += layoutParams.leftMargin - left;
					left = layoutParams.leftMargin;
				}
				if (layoutParams.rightMargin - right > 0) {
					left -= layoutParams.rightMargin - right;
					right = layoutParams.rightMargin;
				}
				// The growth shares become margins: each side's old margin minus the amount it
				// grows.
				left = layoutParams.leftMargin - left;
				right = layoutParams.rightMargin - right;
			} else {
				left = 0;
				right = 0;
			}
			if (layoutParams.height > metrics.heightPixels) {
				top = (int) ((layoutParams.height - h) * ((-top + centerY) / h));
				bottom = layoutParams.height - h - top;
				if (layoutParams.topMargin - top > 0) {
					bottom += layoutParams.topMargin - top;
					top = layoutParams.topMargin;
				}
				if (layoutParams.bottomMargin - bottom > 0) {
					top -= layoutParams.bottomMargin - bottom;
					bottom = layoutParams.bottomMargin;
				}
				top = layoutParams.topMargin - top;
				bottom = layoutParams.bottomMargin - bottom;
			} else {
				top = 0;
				bottom = 0;
			}
			layoutParams.setMargins(left, top, right, bottom);
			ForpostPlayer.addLogMessage("layoutParams: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
			if (layoutParams.width <= metrics.widthPixels)
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			if (layoutParams.height <= metrics.heightPixels)
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			view.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Pans by a drag delta. The same amount is moved from one side's margin to the other, so the
	 * view's size is unchanged.
	 */
	public void changePos(float xPos, float yPos) {
		View view = textureView != null ? textureView : surfaceView;
		if (view != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

			layoutParams.leftMargin -= xPos;
			layoutParams.rightMargin += xPos;
			layoutParams.topMargin -= yPos;
			layoutParams.bottomMargin += yPos;
			// A positive margin would show a gap, so the excess moves to the opposite side and the
			// edge stays on the parent's edge. Example: left -100, right -300, xPos -150 give left
			// 50 and right -450, which become 0 and -400.
			if (layoutParams.leftMargin > 0) {
				layoutParams.rightMargin += layoutParams.leftMargin;
				layoutParams.leftMargin = 0;
			} else if (layoutParams.rightMargin > 0) {
				layoutParams.leftMargin += layoutParams.rightMargin;
				layoutParams.rightMargin = 0;
			}
			if (layoutParams.topMargin > 0) {
				layoutParams.bottomMargin += layoutParams.topMargin;
				layoutParams.topMargin = 0;
			} else if (layoutParams.bottomMargin > 0) {
				layoutParams.topMargin += layoutParams.bottomMargin;
				layoutParams.bottomMargin = 0;
			}
			ForpostPlayer.addLogMessage("changePos: leftMargin=" + layoutParams.leftMargin + ", rightMargin=" + layoutParams.rightMargin + ", topMargin=" + layoutParams.topMargin + ", bottomMargin=" + layoutParams.bottomMargin);
			view.setLayoutParams(layoutParams);
		}
	}

	protected void showError(String message) {
	}

	/**
	 * Healthy means a reader exists, a renderer has been created (after the first sequence
	 * header), neither thread is interrupted, and the renderer reports no error.
	 */
	public boolean isOK() {
		return flvReader != null && !flvReader.isInterrupted() &&
				flvReader.renderer != null && !flvReader.renderer.isInterrupted() &&
				!flvReader.renderer.isError();
	}

	public int getVideoWidth() {
		return width;
	}

	public int getVideoHeight() {
		return height;
	}

	public void pause(boolean pause) {
		if (this.flvReader != null) this.flvReader.paused = pause;
	}

	public void setMuted(boolean muted) {
		this.isMuted = muted;
		if (this.flvReader != null && this.flvReader.mp3Player != null) {
			this.flvReader.mp3Player.setMuted(muted);
		}
	}

	public boolean getMuted() {
		// The live audio player's state takes precedence; the stored flag only applies before the
		// player exists.
		if (this.flvReader != null && this.flvReader.mp3Player != null) {
			return this.flvReader.mp3Player.getMuted();
		}
		return isMuted;
	}

	public long getDuration() {
		if (this.flvReader != null && flvReader.renderer != null) {
			return this.flvReader.renderer.getDuration();
		}
		return 0;
	}

	/**
	 * Coordinates are in the window and use the measured size, so they reflect the current zoom
	 * and pan; a view must have been set through init.
	 */
	public Rect getVideoRect() {
		Rect rect = new Rect();
		View view = textureView != null ? textureView : surfaceView;
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		rect.left = loc[0];
		rect.top = loc[1];
		rect.right = rect.left + view.getMeasuredWidth();
		rect.bottom = rect.top + view.getMeasuredHeight();
		return rect;
	}

	public boolean isAudio() {
		// True only once onMetaData has supplied a positive audio sample rate.
		return audioSampleRate > 0;
	}

	/**
	 * Reader thread: downloads the stream and parses FLV tags as bytes arrive. It creates the
	 * renderer and audio player when a video sequence header arrives and feeds them from later
	 * tags.
	 */
	class FLVReader extends Thread {
		protected String url = null;
		/**
		 * False until the 9-byte FLV header has been seen and skipped; reset at each connection.
		 */
		protected boolean connected = false;
		/**
		 * Holds bytes not yet parsed, carried over between reads so a tag split across reads is
		 * parsed once complete.
		 */
		protected byte[] receivedData = null;
		protected int receivedDataLength = 0;
		/**
		 * Stays 0 until a sequence header is parsed, which is also where the renderer is created,
		 * so NALU packets are ignored before a renderer exists.
		 */
		protected int naluLengthSize = 0;
		protected H264Renderer renderer = null;
		protected MP3Player mp3Player = null;
		byte[] sps = null;
		byte[] pps = null;
		volatile boolean stopped = false;
		/**
		 * Whether the decoder already has parameter sets in the queue, either from the stream or
		 * injected from sps and pps.
		 */
		boolean spsReceived;
		boolean firstNALUReceived = false;
		int bufferSizeInKB = 0;
		long connectedMs = 0;
		public boolean paused = false;
		/**
		 * Set when the renderer queue grows too long; from then on only key-frame tags are queued,
		 * until the next connection.
		 */
		boolean keyFrameOnly = false;
		TextureView textureView = null;

		/**
		 * The surface argument is not stored; the renderer is built from the outer player's
		 * surface field.
		 */
		public FLVReader(String url, Surface surface, int bufferSizeInKB) {
			this.url = url;
			this.bufferSizeInKB = bufferSizeInKB;
		}

		public FLVReader(String url, TextureView textureView, int bufferSizeInKB) {
			this.url = url;
			this.bufferSizeInKB = bufferSizeInKB;
			this.textureView = textureView;
		}

		@Override
		public void run() {
			ForpostPlayer.addLogMessage("FLVReader started");

			String message = "";

			try {
				// Waits up to 20 x 100 ms = 2 s for the TextureView's SurfaceTexture, then wraps
				// it in the outer surface field the renderer uses.
				if (this.textureView != null) {
					for (int i = 0; this.textureView.getSurfaceTexture() == null && i < 20; i++) {
						Thread.sleep(100);
					}
					if (this.textureView.getSurfaceTexture() != null) {
						surface = new Surface(this.textureView.getSurfaceTexture());
					} else {
						ForpostPlayer.addLogMessage("FLVReader.run: textureView.getSurfaceTexture() is null");
					}
				} else {
					ForpostPlayer.addLogMessage("FLVReader.run: textureView is null");
				}

				connected = false;
				keyFrameOnly = false;
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.connect();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

					// Reads in 10 KB chunks; dataReceived accumulates them, so tags larger than a
					// chunk still parse.
					byte[] data = new byte[10240];
					sps = null;
					pps = null;
					spsReceived = false;
					connectedMs = System.currentTimeMillis();

					try {
						InputStream inputStream = conn.getInputStream();
						while (true) {
							int len = inputStream.read(data);
							if (len != -1) {
								dataReceived(data, len);
								// The stop flag and interruption are checked only after a read
								// returns, so stopping can wait up to the read timeout.
								if (!stopped && !isInterrupted()) continue;
								inputStream.close();
							}
							// End of stream leaves "read error=-1"; a requested stop leaves an
							// empty message, which the loop below skips anyway.
							message = len < 0 ? "read error=" + len : "";
							break;
						}
					} catch(Exception e) {
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						message = sw.toString();
					}
				} else {
					message = "response: code=" + conn.getResponseCode() + ", message=" + conn.getResponseMessage();
				}
				conn.disconnect();
			} catch(Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				message = sw.toString();
			}

			// Runs only when the reader ended on its own. It first lets the renderer drain its
			// queue, then reports the connection error once.
			while (!stopped && !isInterrupted()) {
				// let the renderer play out the frames already queued
				if (renderer != null && !renderer.stopped && renderer.nalUnits != null && renderer.nalUnits.size() > 0) {
					try {
						sleep(50);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				if (onErrorListener != null) {
					final String err = message;
					runOnUiThread(new Runnable() {
						public void run() {
							showError("Ошибка подключения к серверу: " + (err != null && err.length() > 0 ? err : "неизвестная ошибка"));
							String errorMessage = "FLVReader: server read error=" + (err != null && err.length() > 0 ? err : "unknown error, url=" + url);
							ForpostPlayer.addLogMessage(errorMessage);
							onErrorListener.onError(errorMessage);
						}
					});
				}
				break;
			}

			// The renderer and audio player are stopped whether reading ended by error, end of
			// stream or stop request.
			stopRenderer();

			ForpostPlayer.addLogMessage("FLVReader finished");
		}

		/**
		 * Sets both stop flags before joining, so both threads wind down together. Each join waits
		 * at most 500 ms; a renderer still alive then has its decoder stopped directly.
		 */
		protected void stopRenderer() {
			ForpostPlayer.addLogMessage("FLVReader: stopRenderer");
			if (this.renderer != null) this.renderer.stopped = true;
			if (this.mp3Player != null) this.mp3Player.stopped = true;
			if (this.renderer != null) {
				try {
					ForpostPlayer.addLogMessage("FLVReader: before renderer.join");
					this.renderer.join(500);
					ForpostPlayer.addLogMessage("FLVReader: after renderer.join");
				} catch (InterruptedException e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String stackTrace = sw.toString() + "\nmessage=" + e.getMessage();
					ForpostPlayer.addLogMessage("FLVReader: " + stackTrace);
				}

				if (!renderer.isInterrupted() && renderer.isAlive()) {
					ForpostPlayer.addLogMessage("FLVReader: renderer is not interrupted, stop decoder");
					renderer.stopDecoder();
				}
			}
			if (this.mp3Player != null) {
				try {
					ForpostPlayer.addLogMessage("FLVReader: before mp3player.join");
					this.mp3Player.join(500);
					ForpostPlayer.addLogMessage("FLVReader: after mp3player.join");
				} catch (InterruptedException e) {
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String stackTrace = sw.toString() + "\nmessage=" + e.getMessage();
					ForpostPlayer.addLogMessage("FLVReader: " + stackTrace);
				}
			}
		}

		/**
		 * Appends the new bytes to the carry-over buffer, parses as many complete tags as it
		 * holds, then keeps only the unparsed tail.
		 */
		protected void dataReceived(byte[] data, int len) {
			if (receivedDataLength == 0) {
				receivedData = new byte[len];
				System.arraycopy(data, 0, receivedData, 0, len);
				receivedDataLength = len;
			} else {
				byte[] temp = new byte[receivedDataLength + len];
				System.arraycopy(receivedData, 0, temp, 0, receivedDataLength);
				System.arraycopy(data, 0, temp, receivedDataLength, len);
				receivedData = temp;
				receivedDataLength += len;
			}

			int elementsProcessed = 0;
			if (!connected) {
				byte[] bytes = receivedData;
				// The first read must hold the 9-byte header with the FLV signature; otherwise
				// nothing is parsed and the bytes stay buffered.
				if (len < 9 || bytes[0] != 'F' || bytes[1] != 'L' || bytes[2] != 'V') return; // not FLV format
				// Bytes 5 to 8 hold the big-endian header size, normally 9, where tag parsing
				// starts. A value with the top bit set is negative, and all buffered bytes are
				// then skipped.
				elementsProcessed = ((bytes[5] & 255) << 24) + ((bytes[6] & 255) << 16) + ((bytes[7] & 255) << 8) + (bytes[8] & 255); // header size
				if (elementsProcessed < 0) elementsProcessed = receivedDataLength;
				connected = true;
			}

			byte[] bytes = receivedData;
			int length = receivedDataLength;
			int index = 0;
			int dataSize = 0;
			// Each tag is preceded by a 4-byte previous-tag-size and has an 11-byte header. A
			// break leaves elementsProcessed at the incomplete tag so it is kept, and continue
			// skips to the next tag through the loop update. Example: 30 buffered bytes and start
			// 9 give a header end at 24; with dataSize 20 only 6 bytes remain, so parsing stops
			// and bytes from 9 on are kept.
			for (; length - elementsProcessed >= 4; elementsProcessed = index + dataSize) {
				index = elementsProcessed + 4; // previous tag size (not used)
				if (length - index < 11) break; // not enough data for new frame

				byte tagType = bytes[index];
				index++;
				dataSize = ((bytes[index] & 255) << 16) + ((bytes[index + 1] & 255) << 8) + (bytes[index + 2] & 255);
				index += 3;
				// A 24-bit timestamp in milliseconds; the extended byte skipped next is not added,
				// so this value wraps after 0xFFFFFF.
				int timestamp = ((bytes[index] & 255) << 16) + ((bytes[index + 1] & 255) << 8) + (bytes[index + 2] & 255);
				index += 3;
				index += 1 + 3; // extended timestamp and stream ID (not used)
				if (length - index < dataSize) break; // not enough data for frame
				int tagEnd = index + dataSize;

				// The first data byte carries the frame type (high nibble, 1 key frame, 2 inter
				// frame) and the codec ID (low nibble); five bytes cover it, the packet type and
				// the 3-byte composition time.
				if (tagType == 9 && dataSize > 0) { // video tag
					byte codecId = (byte) (bytes[index] & 15);
					byte frameType = (byte) ((bytes[index] & 255) >> 4);
					if ((codecId == VIDEO_CODEC_H264 || codecId == VIDEO_CODEC_H265)
							&& (frameType == 1 || frameType == 2) && dataSize >= 5) {
						byte packetType = bytes[index + 1];
						int naluIndex = index + 5; // skip flags, packet type and composition time
						// Packet type 0 is the decoder configuration, which (re)creates the
						// renderer; packet type 1 carries length-prefixed NAL units.
						if (packetType == 0) {
							if (codecId == VIDEO_CODEC_H265) {
								this.naluLengthSize = 4;
							} else {
								int pos = naluIndex;
								if (tagEnd - pos < 6) continue; // incomplete decoder configuration
								byte version = bytes[pos];
								pos++;
								byte profile = bytes[pos];
								pos++;
								byte compatibleProfiles = bytes[pos];
								pos++;
								byte avcLevel = bytes[pos];
								pos++;

								// The low two bits store the NALU length size minus one, so a byte
								// 0xFF gives 4.
								naluLengthSize = (bytes[pos] & 3) + 1;
								pos++;

								sps = null;
								pps = null;
								byte numSps = (byte) (bytes[pos] & 31);
								pos++;
								// Only the first SPS and the first PPS are kept, each prefixed
								// with the 00 00 00 01 start code the decoder input uses; the
								// others are skipped by their lengths.
								for (int i = 0; i < numSps; i++) {
									if (tagEnd - pos < 2) break;
									int spsSize = ((bytes[pos] & 255) << 8) + (bytes[pos + 1] & 255);
									pos += 2;
									if (tagEnd - pos < spsSize) break;
									if (sps == null) {
										sps = new byte[spsSize + 4];
										sps[0] = 0;
										sps[1] = 0;
										sps[2] = 0;
										sps[3] = 1;
										System.arraycopy(bytes, pos, sps, 4, spsSize);
									}
									pos += spsSize;
								}
								byte numPps = pos < tagEnd ? bytes[pos] : 0;
								pos++;
								for (int i = 0; i < numPps; i++) {
									if (tagEnd - pos < 2) break;
									int ppsSize = ((bytes[pos] & 255) << 8) + (bytes[pos + 1] & 255);
									pos += 2;
									if (tagEnd - pos < ppsSize) break;
									if (pps == null) {
										pps = new byte[ppsSize + 4];
										pps[0] = 0;
										pps[1] = 0;
										pps[2] = 0;
										pps[3] = 1;
										System.arraycopy(bytes, pos, pps, 4, ppsSize);
									}
									pos += ppsSize;
								}
							}
							resetSurfaceViewOnUiThread();

							// A new configuration replaces the running renderer, and its audio
							// player is stopped with it.
							if (renderer != null) stopRenderer();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								renderer = new H264RendererLollipop(surface, width, height, sps, pps, codecId);
							} else {
								renderer = new H264Renderer(surface, width, height, sps, pps, codecId);
							}
							renderer.bufferSizeInFrames = bufferSizeInKB;
							renderer.activity = mainActivity;

							renderer.onErrorListener = new H264Renderer.OnErrorListener() {
								public void onError(final String error) {
									if (onErrorListener != null) {
										runOnUiThread(new Runnable() {
											public void run() {
												showError("Ошибка декодирования:\n" + error);
												String errorMessage = "renderer.onErrorListener: error=" + error;
												ForpostPlayer.addLogMessage(errorMessage);
												onErrorListener.onError(errorMessage);
											}
										});
									}
									// Interrupting the reader ends the read loop after the next
									// read returns.
									FLVReader.this.interrupt();
								}
							};
							renderer.onDebugListener = new H264Renderer.OnDebugListener() {
								public void onDebug(String message) {
								}
							};
							renderer.onPlayStartedListener = new H264Renderer.OnPlayStartedListener() {
								public void onPlayStarted() {
									// Audio starts only when video playback starts, so both begin
									// together; the mute setting is applied again after starting.
									if (mp3Player != null) {
										mp3Player.start();
										if (isMuted) mp3Player.setMuted(true);
									}
									if (onPlayStartedListener != null) {
										runOnUiThread(new Runnable() {
											public void run() {
												onPlayStartedListener.onPlayStarted();
											}
										});
									}
								}
							};
							renderer.onFrameListener = new H264Renderer.OnFrameListener() {
								public void onFrame(final Bitmap bmp) {
									if (onFrameListener != null) {
										runOnUiThread(new Runnable() {
											public void run() {
												onFrameListener.onFrame(bmp);
											}
										});
									}
								}
							};
							renderer.onBufferingStartedListener = new H264Renderer.OnBufferingStartedListener() {
								public void onBufferingStarted(final boolean buffering) {
									// Audio buffering follows the video's buffering state.
									if (mp3Player != null) mp3Player.isBuffering = buffering;
									if (onBufferingStartedListener != null) {
										runOnUiThread(new Runnable() {
											public void run() {
												onBufferingStartedListener.onBufferingStarted(buffering);
											}
										});
									}
								}
							};
							// The audio player is created only when metadata has already given a
							// sample rate; audio tags before this point are dropped.
							if (audioSampleRate > 0) {
								mp3Player = new MP3Player(audioSampleRate, isStereo ? 2 : 1, audioCodecID);
								mp3Player.setMuted(isMuted);
								if (renderer.bufferSizeInFrames > 0) {
									renderer.isBuffering = true;
									mp3Player.isBuffering = true;
								}
							}
							renderer.start();
							if (onReadyListener != null) {
								runOnUiThread(new Runnable() {
									public void run() {
										onReadyListener.onReady();
									}
								});
							}
						} else if (packetType == 1 && naluLengthSize > 0) {
							int nalLength;
							// Each unit has a big-endian length of naluLengthSize bytes. Example:
							// 00 00 01 2C with size 4 gives 300. With four bytes a set top bit
							// yields a negative length, which stops the loop.
							for (; naluIndex - index < dataSize; naluIndex += nalLength) {
								if (tagEnd - naluIndex < naluLengthSize) break;
								nalLength = 0;
								for (int i = 0; i < naluLengthSize; i++) {
									nalLength += (bytes[naluIndex + i] & 255) << ((naluLengthSize - i - 1) * 8);
								}
								naluIndex += naluLengthSize;
								if (nalLength < 0 || naluIndex >= tagEnd || tagEnd - naluIndex < nalLength) break;
								byte unitType = (byte) (bytes[naluIndex] & 31);

								// H.264 units of type 6 and 9 are dropped; for H.265, units whose
								// low five bits equal 14 are dropped.
								if ((codecId != VIDEO_CODEC_H265 || unitType == 14)
									&& (codecId != VIDEO_CODEC_H264 || (unitType == 6 || unitType == 9))) continue;
								Log.d("", "unitType=" + unitType);
								// For H.264, before any parameter sets are queued: a type 8 unit
								// in the stream marks them as received and type 7 passes through.
								// Any other unit first queues the stored SPS and PPS with its own
								// timestamp, or is dropped when none are stored.
								if (!spsReceived && codecId != VIDEO_CODEC_H265) {
									if (unitType == 8) {
										spsReceived = true;
									} else if (unitType != 7) {
										if (sps != null && pps != null) {
											if (System.currentTimeMillis() - connectedMs > 0) {
												H264Renderer.NALU nalu = renderer.createNALU();
												nalu.data = new byte[sps.length];
												System.arraycopy(sps, 0, nalu.data, 0, sps.length);
												nalu.timestamp = timestamp;
												renderer.nalUnits.add(nalu);

												nalu = renderer.createNALU();
												nalu.data = new byte[pps.length];
												System.arraycopy(pps, 0, nalu.data, 0, pps.length);
												nalu.timestamp = timestamp;
												renderer.nalUnits.add(nalu);

												spsReceived = true;
											} else {
												continue;
											}
										} else {
											continue;
										}
									}
								}

								if (!firstNALUReceived) {
									firstNALUReceived = true;
									ForpostPlayer.addLogMessage("FLVReader: first NALU received");
								}

								// While paused, units are dropped rather than queued, so resuming
								// continues from live data.
								if (paused) continue;
								if (keyFrameOnly && frameType != 1) continue;

								H264Renderer.NALU nalu = renderer.createNALU();
								nalu.data = new byte[nalLength + 4];
								nalu.data[0] = 0;
								nalu.data[1] = 0;
								nalu.data[2] = 0;
								nalu.data[3] = 1;
								System.arraycopy(bytes, naluIndex, nalu.data, 4, nalLength);
								nalu.timestamp = timestamp;
								renderer.nalUnits.add(nalu);

								int count = renderer.nalUnits.size();
								// Example: with bufferSizeInFrames 10, more than 200 queued units
								// switches the reader to key frames only.
								if (renderer.bufferSizeInFrames > 0 && count > renderer.bufferSizeInFrames * 20) {
									keyFrameOnly = true;
								}
							}
						}
					}
				} else if (tagType == 8) { // audio tag
					// An AAC tag whose second byte is 0 carries the decoder configuration; it is
					// queued even while paused so audio can still be decoded on resume.
					boolean aacConfig = audioCodecID == AUDIO_CODEC_AAC && dataSize > 1 && bytes[index + 1] == 0;
					if (mp3Player != null && dataSize > 0 && (!paused || aacConfig)) {
						MP3Player.Sample sample = mp3Player.createSample();
						sample.data = new byte[dataSize - 1];
						// The first byte holds the audio format flags and is stripped; the player
						// gets only the payload.
						System.arraycopy(bytes, index + 1, sample.data, 0, dataSize - 1);
						sample.timestamp = timestamp;
						mp3Player.samples.add(sample);
					}
				}

				// Reads the AMF0 onMetaData message: a skipped type byte, a 2-byte-length name,
				// then an ECMA array of named properties.
				if (tagType == 18) { // script data tag
					try {
						int pos = index + 1;
						if (tagEnd - pos < 2) continue;
						int keyLength = ((bytes[pos] & 255) << 8) + (bytes[pos + 1] & 255);
						pos += 2;
						if (tagEnd - pos < keyLength + 1) continue;
						String key = new String(Arrays.copyOfRange(bytes, pos, pos + keyLength), "UTF-8");
						pos += keyLength;
						if (!key.equals("onMetaData")) continue;
						byte metaType = bytes[pos];
						pos++;
						if (metaType != 8) continue; // not associative array in metadata

						if (tagEnd - pos < 4) continue;
						// The array count is read but not used; parsing continues until the tag
						// ends or a property type is not handled.
						int arrLength = (bytes[pos] << 24) + (bytes[pos + 1] << 16) + (bytes[pos + 2] << 8) + bytes[pos + 3];
						pos += 4;
						byte propertyType;
						while (pos < index + dataSize) {
							if (tagEnd - pos < 2) break;
							keyLength = ((bytes[pos] & 255) << 8) + (bytes[pos + 1] & 255);
							pos += 2;
							if (tagEnd - pos < keyLength + 1) break;
							key = new String(Arrays.copyOfRange(bytes, pos, pos + keyLength), "UTF-8");
							pos += keyLength;
							propertyType = bytes[pos];
							pos++;
							// Type 0 is an 8-byte big-endian double and type 1 a one-byte boolean;
							// a value cut off by the tag end stops parsing.
							if ((propertyType == 0 && tagEnd - pos < 8) || (propertyType == 1 && tagEnd - pos < 1)) break;
							if (key.equals("duration") && propertyType == 0) {
								pos += 8;
							} else if (key.equals("width") && propertyType == 0) {
								width = (int) ByteBuffer.wrap(Arrays.copyOfRange(bytes, pos, pos + 8)).getDouble();
								pos += 8;
							} else if (key.equals("height") && propertyType == 0) {
								height = (int) ByteBuffer.wrap(Arrays.copyOfRange(bytes, pos, pos + 8)).getDouble();
								pos += 8;
							} else if (key.equals("audiosamplerate") && propertyType == 0) {
								audioSampleRate = (int) ByteBuffer.wrap(Arrays.copyOfRange(bytes, pos, pos + 8)).getDouble();
								pos += 8;
								ForpostPlayer.addLogMessage("audioSampleRate=" + audioSampleRate);
							} else if (key.equals("audiodatarate") && propertyType == 0) {
								ForpostPlayer.addLogMessage("audioDataRate=" + (int) ByteBuffer.wrap(Arrays.copyOfRange(bytes, pos, pos + 8)).getDouble());
								pos += 8;
							} else if (key.equals("audiocodecid") && propertyType == 0) {
								audioCodecID = (int) ByteBuffer.wrap(Arrays.copyOfRange(bytes, pos, pos + 8)).getDouble();
								pos += 8;
								ForpostPlayer.addLogMessage("audioCodecID=" + audioCodecID);
							} else if (key.equals("stereo") && propertyType == 1) {
								byte stereo = bytes[pos];
								isStereo = stereo == 1;
								ForpostPlayer.addLogMessage("isStereo=" + isStereo);
								pos++;
							} else if (propertyType == 0) {
								pos += 8;
							} else {
								break; // unhandled property type, stop parsing
							}
						}
						ForpostPlayer.addLogMessage("onMetaData: width=" + width + ", height=" + height);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			// Keeps only the unparsed tail. Example: 100 buffered bytes with 60 processed leave
			// 40; when everything was processed the buffer is dropped.
			if (receivedDataLength <= elementsProcessed) {
				receivedData = null;
				receivedDataLength = 0;
			} else if (elementsProcessed > 0) {
				byte[] temp = new byte[receivedDataLength - elementsProcessed];
				System.arraycopy(receivedData, elementsProcessed, temp, 0, receivedDataLength - elementsProcessed);
				receivedData = temp;
				receivedDataLength -= elementsProcessed;
			}
		}
	}
}

/*
 * Runs a decoding loop on its own thread. Other threads append units to nalUnits, and run() takes
 * them in order, feeds each to MediaCodec and drains every ready output. Output is rendered to the
 * surface or, with no surface, handed to onFrameListener as a Bitmap. Setting stopped ends the
 * loop, and the decoder is then released on this thread. stopDecoder, queueInput and drainOutput
 * are synchronized on the renderer, so a stopDecoder from another thread cannot release the
 * decoder in the middle of a queue or drain; those two then find it null and return.
 */
package ru.velsania.forpostplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decodes the queued H.264 or H.265 NAL units with MediaCodec onto the surface, paced by the
 * frames' timestamps (milliseconds). With bufferSizeInFrames above 0 it holds playback, buffering,
 * until that many units are queued, and again whenever the queue runs dry.
 */
public class H264Renderer extends Thread {

	public interface OnErrorListener {
		void onError(String error);
	}

	public interface OnDebugListener {
		void onDebug(String message);
	}

	public interface OnPlayStartedListener {
		void onPlayStarted();
	}

	public interface OnFrameListener {
		void onFrame(Bitmap frame);
	}

	public interface OnBufferingStartedListener {
		void onBufferingStarted(boolean buffering);
	}

	public class NALU {
		public byte[] data;
		public long timestamp;
	}

	/**
	 * A shared queue: producers add at the end and run() removes index 0, so units play in arrival
	 * order.
	 */
	public final List<NALU> nalUnits = Collections.synchronizedList(new ArrayList<NALU>());
	public int bufferSizeInFrames = 0;
	public Activity activity = null;
	public volatile boolean stopped = false;
	public volatile boolean isBuffering = false;

	public OnErrorListener onErrorListener = null;
	public OnDebugListener onDebugListener = null;
	public OnPlayStartedListener onPlayStartedListener = null;
	public OnFrameListener onFrameListener = null;
	public OnBufferingStartedListener onBufferingStartedListener = null;

	protected final Surface surface;
	protected final int width;
	protected final int height;
	protected final byte[] sps;
	protected final byte[] pps;
	protected final int codecId;
	protected MediaCodec decoder = null;
	protected volatile boolean error = false;
	protected boolean playStarted = false;
	protected long firstTimestamp = -1;
	protected volatile long lastTimestamp = -1;
	private long clockTimestamp = -1;
	private long clockMs = 0;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;

	public H264Renderer(Surface surface, int width, int height, byte[] sps, byte[] pps, int codecId) {
		this.surface = surface;
		this.width = width;
		this.height = height;
		this.sps = sps;
		this.pps = pps;
		this.codecId = codecId;
	}

	public NALU createNALU() {
		return new NALU();
	}

	public boolean isError() {
		return error;
	}

	/**
	 * The span played so far, in milliseconds.
	 */
	public long getDuration() {
		return firstTimestamp < 0 ? 0 : lastTimestamp - firstTimestamp;
	}

	/**
	 * A second call finds decoder null and does nothing. An exception from stop() is only logged,
	 * so release() still runs.
	 */
	public synchronized void stopDecoder() {
		if (decoder != null) {
			try {
				decoder.stop();
			} catch (Exception e) {
				ForpostPlayer.addLogMessage("H264Renderer.stopDecoder: " + e);
			}
			decoder.release();
			decoder = null;
		}
	}

	protected void startDecoder() throws Exception {
		String mime = codecId == FLVPlayer.VIDEO_CODEC_H265 ? "video/hevc" : "video/avc";
		// A width or height of 0 or below falls back to 1920 or 1080. sps and pps are set as csd-0
		// and csd-1 only when they are given.
		MediaFormat format = MediaFormat.createVideoFormat(mime, width > 0 ? width : 1920, height > 0 ? height : 1080);
		if (sps != null) format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
		if (pps != null) format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
		decoder = MediaCodec.createDecoderByType(mime);
		decoder.configure(format, surface, null, 0);
		decoder.start();
		buffersChanged();
	}

	protected ByteBuffer getInputBuffer(int index) {
		return inputBuffers[index];
	}

	protected ByteBuffer getOutputBuffer(int index) {
		return outputBuffers[index];
	}

	protected void buffersChanged() {
		inputBuffers = decoder.getInputBuffers();
		outputBuffers = decoder.getOutputBuffers();
	}

	protected void setBuffering(boolean buffering) {
		isBuffering = buffering;
		if (onBufferingStartedListener != null) onBufferingStartedListener.onBufferingStarted(buffering);
	}

	@Override
	public void run() {
		NALU pending = null;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		try {
			startDecoder();
			if (isBuffering) setBuffering(true);
			while (!stopped) {
				// With bufferSizeInFrames at 0 the loop never buffers. Otherwise buffering begins
				// when nothing is pending and the queue is empty, and ends once the queue holds
				// that many units; with 5, the fifth queued unit releases playback.
				if (bufferSizeInFrames > 0) {
					if (!isBuffering && pending == null && nalUnits.isEmpty()) {
						setBuffering(true);
					} else if (isBuffering && nalUnits.size() >= bufferSizeInFrames) {
						// Resetting the clock makes the first unit after the wait play at once.
						// Without it, time spent buffering for under a second would count as
						// lateness, and the backlog would be fed with no waits.
						clockTimestamp = -1;
						setBuffering(false);
					}
				}
				if (pending == null && !isBuffering && !nalUnits.isEmpty()) {
					pending = nalUnits.remove(0);
					pace(pending.timestamp);
				}
				// When no input buffer frees up within 10 ms, or the decoder is gone, the unit
				// stays pending and is retried on the next turn rather than lost.
				if (pending != null && queueInput(pending)) {
					pending = null;
				}
				drainOutput(info);
				// The loop sleeps 5 ms only when it has nothing to feed, so a pending unit is
				// retried at once.
				if (pending == null && (isBuffering || nalUnits.isEmpty())) {
					sleep(5);
				}
			}
		} catch (InterruptedException e) {
			ForpostPlayer.addLogMessage("H264Renderer interrupted");
		} catch (Exception e) {
			error = true;
			if (onErrorListener != null) onErrorListener.onError(e.toString());
		}
		stopDecoder();
	}

	/**
	 * Waits until the frame's time has come, counted from the first frame after a start or
	 * buffering; a jump of over a second sets the clock anew.
	 */
	private void pace(long timestamp) throws InterruptedException {
		long now = System.currentTimeMillis();
		// Example: with the clock set at timestamp 1000, a unit stamped 1040 that arrives 10 ms
		// later waits 30 ms. A gap of over a second either way, such as a next unit stamped 5000,
		// resets the clock and plays at once.
		long wait = clockTimestamp < 0 ? 0 : (timestamp - clockTimestamp) - (now - clockMs);
		if (wait > 1000 || wait < -1000) {
			wait = 0;
			clockTimestamp = -1;
		}
		if (clockTimestamp < 0) {
			clockTimestamp = timestamp;
			clockMs = now;
		}
		if (wait > 0) sleep(wait);
	}

	private synchronized boolean queueInput(NALU nalu) {
		if (decoder == null) return false;
		int index = decoder.dequeueInputBuffer(10000);
		if (index < 0) return false;
		ByteBuffer buffer = getInputBuffer(index);
		buffer.clear();
		buffer.put(nalu.data);
		// Timestamps are in milliseconds and MediaCodec takes microseconds, hence the factor of
		// 1000; the 10000 timeout above is likewise 10 ms.
		decoder.queueInputBuffer(index, 0, nalu.data.length, nalu.timestamp * 1000, 0);
		if (firstTimestamp < 0) firstTimestamp = nalu.timestamp;
		lastTimestamp = nalu.timestamp;
		return true;
	}

	private synchronized void drainOutput(MediaCodec.BufferInfo info) {
		if (decoder == null) return;
		int index;
		// A zero timeout never blocks: the loop takes every ready output and stops at
		// INFO_TRY_AGAIN_LATER. Other negative codes, such as a format change, are skipped.
		while ((index = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				buffersChanged();
				continue;
			}
			if (index < 0) continue;
			if (!playStarted) {
				playStarted = true;
				if (onPlayStartedListener != null) onPlayStartedListener.onPlayStarted();
			}
			if (surface == null && onFrameListener != null && info.size > 0) {
				Bitmap frame = toBitmap(getOutputBuffer(index), info);
				if (frame != null) onFrameListener.onFrame(frame);
			}
			// Every output buffer is returned to the codec here; it is rendered only when there is
			// a surface.
			decoder.releaseOutputBuffer(index, surface != null);
		}
	}

	/**
	 * A decoded YUV 4:2:0 frame (planar or semi-planar, as the decoder says) as an ARGB bitmap, or
	 * null when the buffer holds less than a whole frame.
	 */
	private Bitmap toBitmap(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		MediaFormat format = decoder.getOutputFormat();
		int w = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : width;
		int h = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : height;
		if (w <= 0 || h <= 0 || info.size < w * h * 3 / 2) return null;
		// Only COLOR_FormatYUV420Planar is read as planar. Any other or missing colour format is
		// read as interleaved U,V pairs after the Y plane.
		boolean planar = format.containsKey(MediaFormat.KEY_COLOR_FORMAT)
				&& format.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
		byte[] yuv = new byte[info.size];
		buffer.position(info.offset);
		buffer.get(yuv);
		int[] argb = new int[w * h];
		int chroma = w * h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Each 2x2 block of pixels shares one chroma sample: at w 640, pixel (5, 3) uses
				// index 1 * 320 + 2 = 322.
				int c = (y / 2) * (w / 2) + x / 2;
				int lum = (yuv[y * w + x] & 255) - 16;
				int u = (planar ? yuv[chroma + c] : yuv[chroma + 2 * c]) & 255;
				int v = (planar ? yuv[chroma + chroma / 4 + c] : yuv[chroma + 2 * c + 1]) & 255;
				// This is a fixed-point BT.601 conversion, with coefficients scaled by 256 and
				// +128 for rounding. Y 235 with U and V at 128 gives 255 in every channel, which
				// is white.
				int r = clamp((298 * lum + 409 * (v - 128) + 128) >> 8);
				int g = clamp((298 * lum - 100 * (u - 128) - 208 * (v - 128) + 128) >> 8);
				int b = clamp((298 * lum + 516 * (u - 128) + 128) >> 8);
				argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}

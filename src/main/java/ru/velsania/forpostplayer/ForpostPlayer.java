package ru.velsania.forpostplayer;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.TextureView;

/**
 * The player that the app's screens use: drives an FLVPlayer set up on the given TextureView and
 * passes its events on with the player that raised them.
 */
public class ForpostPlayer {

	public interface OnReadyListener {
		void onReady(ForpostPlayer player);
	}

	public interface OnErrorListener {
		void onError(ForpostPlayer player, String errorMessage);
	}

	public interface OnPlayStartedListener {
		void onPlayStarted(ForpostPlayer player);
	}

	public interface OnBufferingStartedListener {
		void onBufferingStarted(ForpostPlayer player, boolean start);
	}

	public OnReadyListener onReadyListener = null;
	public OnErrorListener onErrorListener = null;
	public OnPlayStartedListener onPlayStartedListener = null;
	public OnBufferingStartedListener onBufferingStartedListener = null;

	/** NAL units that FLVPlayer queues before it plays, at the start and whenever the queue runs dry. */
	private static final int BUFFER_SIZE_IN_FRAMES = 5;

	final FLVPlayer flvPlayer = new FLVPlayer();

	public static void addLogMessage(String message) {
		Log.d("ForpostPlayer", message);
	}

	public ForpostPlayer(TextureView textureView, Activity activity) {
		flvPlayer.init(activity, textureView, false);
		flvPlayer.onReadyListener = new FLVPlayer.OnReadyListener() {
			public void onReady() {
				if (onReadyListener != null) onReadyListener.onReady(ForpostPlayer.this);
			}
		};
		flvPlayer.onErrorListener = new FLVPlayer.OnErrorListener() {
			public void onError(String message) {
				if (onErrorListener != null) onErrorListener.onError(ForpostPlayer.this, message);
			}
		};
		flvPlayer.onPlayStartedListener = new FLVPlayer.OnPlayStartedListener() {
			public void onPlayStarted() {
				if (onPlayStartedListener != null) onPlayStartedListener.onPlayStarted(ForpostPlayer.this);
			}
		};
		flvPlayer.onBufferingStartedListener = new FLVPlayer.OnBufferingStartedListener() {
			public void onBufferingStarted(boolean buffering) {
				if (onBufferingStartedListener != null) onBufferingStartedListener.onBufferingStarted(ForpostPlayer.this, buffering);
			}
		};
	}

	/**
	 * Plays the FLV stream at path. A width or height above 0 stands until the stream's metadata
	 * gives its own.
	 */
	public void start(String path, int width, int height) {
		if (width > 0) flvPlayer.width = width;
		if (height > 0) flvPlayer.height = height;
		flvPlayer.start(path, true, BUFFER_SIZE_IN_FRAMES, -1);
	}

	public void stop() {
		flvPlayer.stop();
	}

	public void pause(boolean pause) {
		flvPlayer.pause(pause);
	}

	public void setMuted(boolean muted) {
		flvPlayer.setMuted(muted);
	}

	public boolean getMuted() {
		return flvPlayer.getMuted();
	}

	public long getDuration() {
		return flvPlayer.getDuration();
	}

	public void changeScale(float scale, float centerX, float centerY) {
		flvPlayer.changeScale(scale, centerX, centerY);
	}

	public void changePos(float xPos, float yPos) {
		flvPlayer.changePos(xPos, yPos);
	}

	public Rect getVideoRect() {
		return flvPlayer.getVideoRect();
	}
}

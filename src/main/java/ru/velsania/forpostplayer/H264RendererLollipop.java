/*
 * Reads each decoder buffer by index through the API 21 calls, so no arrays are cached.
 * buffersChanged, still called by the base class after start and on INFO_OUTPUT_BUFFERS_CHANGED,
 * has nothing to refresh.
 */
package ru.velsania.forpostplayer;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * H264Renderer through MediaCodec's API 21 buffer calls.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class H264RendererLollipop extends H264Renderer {

	public H264RendererLollipop(Surface surface, int width, int height, byte[] sps, byte[] pps, int codecId) {
		super(surface, width, height, sps, pps, codecId);
	}

	@Override
	protected ByteBuffer getInputBuffer(int index) {
		return decoder.getInputBuffer(index);
	}

	@Override
	protected ByteBuffer getOutputBuffer(int index) {
		return decoder.getOutputBuffer(index);
	}

	@Override
	protected void buffersChanged() {
	}
}

/*
 * Runs on its own thread: other threads append samples, and run() opens an AudioTrack, then takes
 * the samples one at a time. Each is fed to a MediaCodec decoder created on first need, and every
 * ready block of PCM is written to the track. Setting stopped ends the loop. Any failure is only
 * logged, and the decoder and track are released on this thread either way.
 */
package ru.velsania.forpostplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decodes the queued FLV audio (MP3, or AAC whose FLV packet type leads each sample: 0 for the
 * decoder configuration, 1 for raw data) with MediaCodec and plays it through AudioTrack.
 */
public class MP3Player extends Thread {

	public class Sample {
		public byte[] data;
		public long timestamp;
	}

	/**
	 * The position in this table is the AAC sampling frequency index, so the order matters: 44100
	 * is index 4.
	 */
	private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	public final List<Sample> samples = Collections.synchronizedList(new ArrayList<Sample>());
	public volatile boolean stopped = false;
	public volatile boolean isBuffering = false;

	private final int sampleRate;
	private final int channels;
	private final int audioCodecID;
	/**
	 * Kept so that a track created after setMuted still starts at the chosen volume.
	 */
	private volatile boolean muted = false;
	private MediaCodec decoder = null;
	private AudioTrack audioTrack = null;

	public MP3Player(int sampleRate, int channels, int audioCodecID) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.audioCodecID = audioCodecID;
	}

	public Sample createSample() {
		return new Sample();
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
		AudioTrack track = audioTrack;
		if (track != null) track.setStereoVolume(muted ? 0f : 1f, muted ? 0f : 1f);
	}

	public boolean getMuted() {
		return muted;
	}

	@Override
	public void run() {
		boolean aac = audioCodecID == FLVPlayer.AUDIO_CODEC_AAC;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		try {
			int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			// The track buffer is twice the larger of the minimum size and 4096 bytes: a minimum
			// of 3528 gives 8192, and one of 6000 gives 12000.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096) * 2, AudioTrack.MODE_STREAM);
			setMuted(muted);
			audioTrack.play();

			while (!stopped) {
				// While buffering, samples stay queued rather than being dropped.
				if (isBuffering || samples.isEmpty()) {
					sleep(5);
					continue;
				}
				Sample sample = samples.remove(0);
				byte[] data = sample.data;
				if (aac) {
					if (data.length < 1) continue;
					byte[] payload = new byte[data.length - 1];
					System.arraycopy(data, 1, payload, 0, payload.length);
					// Only the first configuration packet starts the decoder, and later ones are
					// skipped. Raw AAC that arrives before any configuration starts the decoder
					// with defaultAacConfig instead.
					if (data[0] == 0) {
						if (decoder == null) startDecoder(payload);
						continue;
					}
					data = payload;
				}
				if (decoder == null) startDecoder(aac ? defaultAacConfig() : null);
				// A sample for which no input buffer frees up within 10 ms is dropped.
				int index = decoder.dequeueInputBuffer(10000);
				if (index >= 0) {
					ByteBuffer input = decoder.getInputBuffer(index);
					input.clear();
					input.put(data);
					decoder.queueInputBuffer(index, 0, data.length, sample.timestamp * 1000, 0);
				}
				// Drains without blocking. Each write to the streaming AudioTrack blocks while the
				// track is full, which keeps decoding in step with playback.
				while ((index = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (index < 0) continue;
					ByteBuffer output = decoder.getOutputBuffer(index);
					byte[] pcm = new byte[info.size];
					output.position(info.offset);
					output.get(pcm);
					audioTrack.write(pcm, 0, pcm.length);
					decoder.releaseOutputBuffer(index, false);
				}
			}
		} catch (Exception e) {
			ForpostPlayer.addLogMessage("MP3Player: " + e);
		}
		if (decoder != null) {
			try {
				decoder.stop();
			} catch (Exception e) {
				ForpostPlayer.addLogMessage("MP3Player: " + e);
			}
			decoder.release();
		}
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	private void startDecoder(byte[] config) throws Exception {
		String mime = audioCodecID == FLVPlayer.AUDIO_CODEC_AAC ? MediaFormat.MIMETYPE_AUDIO_AAC : MediaFormat.MIMETYPE_AUDIO_MPEG;
		MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channels);
		if (config != null) format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
		decoder = MediaCodec.createDecoderByType(mime);
		decoder.configure(format, null, null, 0);
		decoder.start();
	}

	/**
	 * The AudioSpecificConfig of AAC LC at this sample rate and channel count, for a stream that
	 * sends no configuration of its own.
	 */
	private byte[] defaultAacConfig() {
		// A rate missing from the table falls back to index 4, which is 44100.
		int rateIndex = 4;
		for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
			if (AAC_SAMPLE_RATES[i] == sampleRate) rateIndex = i;
		}
		// Packs 5 bits of object type 2 (AAC LC), 4 bits of rate index and 4 bits of channel
		// count, then 3 zero bits. For 44100 Hz stereo that is 4096 + 512 + 16 = 4624, the bytes
		// 0x12 0x10.
		int config = (2 << 11) | (rateIndex << 7) | (channels << 3);
		return new byte[] {(byte) (config >> 8), (byte) config};
	}
}

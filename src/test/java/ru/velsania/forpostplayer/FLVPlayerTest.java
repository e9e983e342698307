/*
 * Checks the video path under the player screens. H264Renderer must turn decoder output into
 * bitmaps when it has no surface. FLVReader must split an FLV byte stream, fed in arbitrary
 * chunks, into metadata, parameter sets and NAL units queued on its renderer. setUp registers a
 * decoder that returns its input unchanged, so the bytes queued are the bytes converted. The FLV
 * input is built by hand with tag.
 */
package ru.velsania.forpostplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostRunner;

@RunWith(HostRunner.class)
public class FLVPlayerTest {

    /**
     * FLVReader is an inner class, so it is created from this player, which also receives the
     * parsed metadata.
     */
    private final FLVPlayer player = new FLVPlayer();

    @Before
    public void setUp() throws Exception {
        Host.startDevice();
    }

    @Test
    public void withoutASurfaceEachDecodedFrameComesAsABitmap() throws Exception {
        H264Renderer renderer = new H264RendererLollipop(null, 4, 2, null, null, FLVPlayer.VIDEO_CODEC_H264);
        List<Bitmap> frames = new ArrayList<Bitmap>();
        renderer.onFrameListener = frames::add;
        // a 4x2 red frame as the decoder gives it: Y 81, then U 90 and V 240 interleaved
        H264Renderer.NALU frame = renderer.createNALU();
        // Eight luma bytes cover the 4x2 pixels, then four chroma bytes cover the 2x1 chroma
        // samples.
        frame.data = new byte[] {81, 81, 81, 81, 81, 81, 81, 81, 90, (byte) 240, 90, (byte) 240};
        renderer.nalUnits.add(frame);
        renderer.start();
        assertTrue(Host.waitFor(() -> !frames.isEmpty(), 5000));
        // Setting stopped and joining ends the renderer thread before the bitmap is inspected.
        renderer.stopped = true;
        renderer.join(2000);
        assertEquals(4, frames.get(0).getWidth());
        // Pixel (3, 1) is the last one, so the conversion covered the whole frame.
        assertEquals(0xFFFF0000, frames.get(0).getPixel(3, 1));
    }

    /**
     * Writes one FLV tag: the type, a 3-byte size and timestamp, a zero extended timestamp and
     * stream ID, the body, then the 4-byte previous-tag size. write keeps only the low 8 bits,
     * which splits each value into bytes. The trailer uses only its last byte, so bodies must stay
     * under 245 bytes. For example, a 47-byte body gives size bytes 0 0 47 and trailer 0 0 0 58.
     */
    private static void tag(ByteArrayOutputStream out, int type, int timestamp, int... body) {
        int[] header = {type, body.length >> 16, body.length >> 8, body.length, timestamp >> 16, timestamp >> 8, timestamp, 0, 0, 0, 0};
        for (int b : header) out.write(b);
        for (int b : body) out.write(b);
        for (int b : new int[] {0, 0, 0, body.length + 11}) out.write(b);
    }

    @Test
    public void flvIsReadIntoMetadataParameterSetsAndNalUnits() throws Exception {
        ByteArrayOutputStream flv = new ByteArrayOutputStream();
        // Signature, version 1, flags 5 for audio and video, a header length of 9, then a zero
        // previous-tag size: 13 bytes in all.
        flv.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
        // onMetaData: width 640 (0x4084000000000000), stereo true
        tag(flv, 18, 0, 2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 8, 0, 0, 0, 2,
                0, 5, 'w', 'i', 'd', 't', 'h', 0, 0x40, 0x84, 0, 0, 0, 0, 0, 0,
                0, 6, 's', 't', 'e', 'r', 'e', 'o', 1, 1, 0, 0, 9);
        // AVC sequence header, NAL length size 2: SPS 67 01 02, PPS 68 03
        int[] avcHeader = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, 0xfd, 0xe1, 0, 3, 0x67, 1, 2, 1, 0, 2, 0x68, 3};
        tag(flv, 9, 0, avcHeader);
        // a frame of two NAL units: an SEI (skipped) and an IDR slice
        tag(flv, 9, 40, 0x17, 1, 0, 0, 0, 0, 2, 0x06, 9, 0, 3, 0x65, 7, 8);
        byte[] bytes = flv.toByteArray();

        FLVPlayer.FLVReader reader = player.new FLVReader("https://vs.video.example/none", (Surface) null, 0);
        // The frame tag is the last 29 of 140 bytes, and cut leaves its final body byte and the
        // trailer for a separate chunk.
        int cut = bytes.length - 5;
        // The first chunk ends inside the metadata body, which runs to byte 71, so the reader must
        // keep partial tags across calls.
        reader.dataReceived(bytes, 60);
        byte[] rest = new byte[bytes.length - 60];
        System.arraycopy(bytes, 60, rest, 0, rest.length);
        // the sequence header starts the renderer; stop it to look at its queue
        int headerEnd = 13 + 11 + 47 + 4 + 11 + 21 + 4;
        reader.dataReceived(rest, headerEnd - 60);
        reader.renderer.stopped = true;
        reader.renderer.join(2000);
        byte[] frame = new byte[bytes.length - headerEnd];
        System.arraycopy(bytes, headerEnd, frame, 0, frame.length);
        reader.dataReceived(frame, cut - headerEnd);
        // Nothing is queued while the frame tag is incomplete.
        assertEquals(0, reader.renderer.nalUnits.size());
        reader.dataReceived(new byte[] {bytes[cut], bytes[cut + 1], bytes[cut + 2], bytes[cut + 3], bytes[cut + 4]}, 5);

        assertEquals(640, player.getVideoWidth());
        assertTrue(player.isStereo);
        // The 0xfd byte in the sequence header gives a length size of 2.
        assertEquals(2, reader.naluLengthSize);
        // Parameter sets are stored with a 4-byte start code in front.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 1, 2}, reader.sps);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x68, 3}, reader.pps);
        List<H264Renderer.NALU> units = reader.renderer.nalUnits;
        // The SEI unit is dropped, and the two parameter sets come before the slice, which keeps
        // the tag's timestamp of 40.
        assertEquals(3, units.size());
        assertArrayEquals(reader.sps, units.get(0).data);
        assertArrayEquals(reader.pps, units.get(1).data);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 7, 8}, units.get(2).data);
        assertEquals(40, units.get(2).timestamp);

        // a repeated sequence header replaces the renderer and stops the one before it
        ByteArrayOutputStream repeated = new ByteArrayOutputStream();
        tag(repeated, 9, 80, avcHeader);
        // The first repeat replaces the stopped renderer, and the renderer it starts is the one
        // the second repeat must stop.
        reader.dataReceived(repeated.toByteArray(), repeated.size());
        H264Renderer replaced = reader.renderer;
        reader.dataReceived(repeated.toByteArray(), repeated.size());
        replaced.join(2000);
        assertFalse(replaced.isAlive());
        // Stops the last renderer so no thread outlives the test.
        reader.stopRenderer();
    }
}

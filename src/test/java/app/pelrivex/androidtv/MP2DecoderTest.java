package app.pelrivex.androidtv;

import static org.junit.Assert.assertEquals;

import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

@RunWith(RobolectricTestRunner.class)
public class MP2DecoderTest {
    /**
     * tone.mp2 holds 12 MPEG-1 layer II frames of 192 bytes (48 kHz mono, 64 kb/s) made with ffmpeg from
     * a 1 kHz sine of amplitude 0.5; each must come out of the native library as 1152 stereo pairs with
     * both channels equal and the tone's level (RMS 0.5/sqrt 2), past the first frame's filter ramp.
     */
    @Test public void decodesLayerTwoFramesToStereoPcmAtTheSourceLevel() throws Exception {
        byte[] stream;
        try (InputStream in = MP2DecoderTest.class.getResourceAsStream("/tone.mp2")) { stream = in.readAllBytes(); }
        MP2Decoder decoder = new MP2Decoder(44100);
        double squares = 0; long count = 0;
        for (int frame = 0; frame < stream.length / 192; frame++) {
            DecoderInputBuffer input = decoder.dequeueInputBuffer();
            input.data.put(stream, frame * 192, 192);
            input.timeUs = frame * 24000L;
            input.flip();
            decoder.queueInputBuffer(input);
            SimpleDecoderOutputBuffer output;
            while ((output = decoder.dequeueOutputBuffer()) == null) Thread.sleep(1);
            ShortBuffer pcm = output.data.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            assertEquals(2304, pcm.remaining());
            for (int i = 0; frame > 0 && i < 2304; i += 2) {
                assertEquals(pcm.get(i), pcm.get(i + 1));
                squares += 2.0 * pcm.get(i) * pcm.get(i); count += 2;
            }
            output.release();
        }
        decoder.release();
        assertEquals(48000, decoder.rate);
        assertEquals(0.5 / Math.sqrt(2), Math.sqrt(squares / count) / 32768, 0.01);
    }

    /** An MPEG-2 layer II frame (version bits 10: 24 kHz mono, 64 kb/s, 384 bytes of silence) tells the sink 24 kHz, not 48. */
    @Test public void mpegTwoFramesGiveHalfTheSampleRate() throws Exception {
        MP2Decoder decoder = new MP2Decoder(48000);
        DecoderInputBuffer input = decoder.dequeueInputBuffer();
        byte[] frame = new byte[384];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xF5; frame[2] = (byte) 0x84; frame[3] = (byte) 0xC0;
        input.data.put(frame);
        input.flip();
        decoder.queueInputBuffer(input);
        SimpleDecoderOutputBuffer output;
        while ((output = decoder.dequeueOutputBuffer()) == null) Thread.sleep(1);
        assertEquals(2304, output.data.remaining() / 2);
        output.release();
        decoder.release();
        assertEquals(24000, decoder.rate);
    }
}

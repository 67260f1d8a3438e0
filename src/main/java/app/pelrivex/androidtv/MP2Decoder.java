/*
 * Adapts a native MPEG audio frame decoder to Media3's SimpleDecoder. Each input buffer is copied
 * into a byte array, checked, and its header is read to set rate. nativeDecode turns the frame
 * into 16-bit samples, which are written little-endian into the output buffer. The native handle
 * is created in the constructor, replaced on reset and destroyed in release.
 */
package app.pelrivex.androidtv;

import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;

import java.nio.ByteOrder;

/** Media3 audio decoder for MP2 frames backed by a native library. */
final class MP2Decoder extends SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException> {
    /**
     * Native decoder state; 0 means it was not created or has been released.
     */
    long handle;
    int rate;
    MP2Decoder(int rate) throws DecoderException {
        // Pools of 16 input and 16 output buffers.
        super(new DecoderInputBuffer[16], new SimpleDecoderOutputBuffer[16]);
        this.rate = rate; handle = nativeCreate();
        if (handle == 0) throw new DecoderException("MP2 decoder could not start.");
        setInitialInputBufferSize(4096);
    }
    @Override public String getName() { return "Pelrivex PL_MPEG MP2"; }
    @Override protected DecoderInputBuffer createInputBuffer() { return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL); }
    @Override protected SimpleDecoderOutputBuffer createOutputBuffer() { return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer); }
    @Override protected DecoderException createUnexpectedDecodeException(Throwable error) { return new DecoderException("MP2 audio decode failed.", error); }
    @Override protected DecoderException decode(DecoderInputBuffer input, SimpleDecoderOutputBuffer output, boolean reset) {
        // A reset replaces the native state, so nothing decoded before a flush carries into later
        // frames.
        if (reset) { nativeDestroy(handle); handle = nativeCreate(); }
        if (input.data == null) return new DecoderException("MP2 frame is empty.");
        byte[] frame = new byte[input.data.remaining()]; input.data.get(frame);
        // Frames shorter than 7 bytes are rejected before any header byte is read.
        if (frame.length < 7) return new DecoderException("MP2 frame is truncated.");
        // Sampling frequency index from the third header byte.
        int frequencyIndex = (frame[2] >>> 2) & 3;
        // Index 3 is reserved in the header. For example, index 1 with bit 4 set and bit 3 clear
        // gives 48000 >> 1 = 24000 Hz.
        if (frequencyIndex >= 3) return new DecoderException("Unsupported MP2 sample rate.");
        // Indices 0 to 2 map to 44100, 48000 and 32000 Hz; the version bits of the second byte
        // halve that for MPEG-2 (10) and quarter it for MPEG 2.5 (00).
        rate = new int[]{44100, 48000, 32000}[frequencyIndex] >> ((frame[1] & 8) != 0 ? 0 : (frame[1] & 16) != 0 ? 1 : 2);
        short[] samples = nativeDecode(handle, frame);
        if (samples == null) return new DecoderException("This MPEG audio frame is not supported by the MP2 path.");
        // Two bytes per sample; the short view writes without moving output.data's position, so
        // the next line exposes exactly the bytes written.
        output.init(input.timeUs, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        output.data.position(0); output.data.limit(samples.length * 2);
        return null;
    }
    /**
     * The handle is zeroed after it is destroyed so the freed native state is no longer
     * referenced.
     */
    @Override public void release() { super.release(); nativeDestroy(handle); handle = 0; }
    static native long nativeCreate(); static native short[] nativeDecode(long h, byte[] frame); static native void nativeDestroy(long h);
    static { System.loadLibrary("screenhouseaudio"); }
}

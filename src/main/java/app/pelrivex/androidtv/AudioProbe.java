/*
 * Passes audio through unchanged in a Media3 processor chain while summing squared sample values,
 * so rms() reports the level over every sample seen so far. Only 16-bit and float PCM are
 * accepted.
 */
package app.pelrivex.androidtv;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class AudioProbe extends BaseAudioProcessor {
    volatile double squares;
    volatile long samples;

    @Override protected AudioFormat onConfigure(AudioFormat input) throws UnhandledAudioFormatException {
        if (input.encoding != C.ENCODING_PCM_16BIT && input.encoding != C.ENCODING_PCM_FLOAT)
            throw new UnhandledAudioFormatException(input);
        return input;
    }

    @Override public void queueInput(ByteBuffer input) {
        if (!input.hasRemaining()) return;
        // duplicate reads the samples without moving input's position, so the whole buffer is
        // still copied to the output afterward.
        ByteBuffer copy = input.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        long count = 0;
        if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) {
            while (copy.remaining() >= 4) {
                double value = copy.getFloat(); sum += value * value; count++;
            }
        } else while (copy.remaining() >= 2) {
            // Dividing by 32768 maps shorts onto the same -1 to 1 scale as float samples.
            double value = copy.getShort() / 32768.0; sum += value * value; count++;
        }
        squares += sum; samples += count;
        ByteBuffer output = replaceOutputBuffer(input.remaining());
        output.put(input); output.flip();
    }
    /**
     * max(1, samples) returns 0 before any input instead of NaN; the totals are never reset.
     */
    double rms() { return Math.sqrt(squares / Math.max(1, samples)); }
}

/*
 * Adds an MP2 audio decoder to Media3's decoder-based audio renderer. It accepts only tracks whose
 * sample MIME type is audio/mpeg-L2, creates an MP2Decoder at the track's sample rate, and
 * describes its output to the sink as stereo 16-bit PCM.
 */
package app.pelrivex.androidtv;

import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.DecoderException;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

final class MP2Renderer extends DecoderAudioRenderer<MP2Decoder> {
    MP2Renderer(Handler handler, AudioRendererEventListener listener, AudioSink sink) {
        super(handler, listener, sink);
    }

    @Override
    public String getName() {
        return "ScreenhouseMP2AudioRenderer";
    }

    @Override
    protected int supportsFormatInternal(Format format) {
        // Any other MIME type, including a null one, is reported unsupported, so the player can
        // give the track to another renderer.
        return "audio/mpeg-L2".equals(format.sampleMimeType)
                ? C.FORMAT_HANDLED
                : C.FORMAT_UNSUPPORTED_TYPE;
    }

    @Override
    protected MP2Decoder createDecoder(Format format, CryptoConfig crypto) throws DecoderException {
        // The crypto config is ignored, and only the input sample rate is passed to the decoder.
        return new MP2Decoder(format.sampleRate);
    }

    @Override
    protected Format getOutputFormat(MP2Decoder decoder) {
        // The output is always declared as two-channel 16-bit PCM, whatever the input's channel
        // count.
        return new Format.Builder()
                .setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setChannelCount(2)
                .setSampleRate(decoder.rate)
                .setPcmEncoding(C.ENCODING_PCM_16BIT)
                .build();
    }
}

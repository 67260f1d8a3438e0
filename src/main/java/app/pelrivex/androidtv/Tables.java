package app.pelrivex.androidtv;

/**
 * PLACEHOLDER TABLE. The media service's real scramble table cannot be had, so MEDIA is filled
 * from a fixed linear congruential sequence instead. The app and the media stand-in in stubs/ both
 * read it from here, so the scramble stays its own inverse between them.
 */
final class Tables {
    /**
     * MediaWire.scramble indexes (key & 0x0fff) + (i - 6) % length with a length of at most 255,
     * so the largest index is 0x0fff + 254 and the table holds 0x0fff + 255 entries.
     */
    static final byte[] MEDIA = new byte[0x0fff + 255];

    static {
        int seed = 0x2545f491;
        for (int i = 0; i < MEDIA.length; i++) { seed = seed * 1103515245 + 12345; MEDIA[i] = (byte) (seed >>> 16); }
    }
}

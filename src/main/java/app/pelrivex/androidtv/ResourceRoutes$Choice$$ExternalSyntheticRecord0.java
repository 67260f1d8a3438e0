package app.pelrivex.androidtv;

public final class ResourceRoutes$Choice$$ExternalSyntheticRecord0 {
    /**
     * Computes the udp hash times 31 plus Long.hashCode(expires). true hashes to 1231 and false to
     * 1237.
     */
    public static int m(boolean udp, long expires) {
        return (Boolean.hashCode(udp) * 31) + Long.hashCode(expires);
    }
}

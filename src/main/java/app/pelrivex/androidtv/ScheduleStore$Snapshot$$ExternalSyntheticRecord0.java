package app.pelrivex.androidtv;

import java.util.Objects;

public final class ScheduleStore$Snapshot$$ExternalSyntheticRecord0 {
    public static int m(long age, Object programmes) {
        // Computes the age hash times 31 plus the list hash; a null list counts as 0.
        return Objects.hashCode(programmes) + (Long.hashCode(age) * 31);
    }
}

/*
 * Turns a channel's programmes into contiguous cells that cover a time window with no gaps, and
 * finds the cell under a given instant. floor() rounds down to a multiple of 1800, so 4000 becomes
 * 3600.
 */
package app.pelrivex.androidtv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class GuideTimeline {
    static final long HALF_HOUR = 1800, WINDOW = 7200;

    record Cell(long start, long end, Catalog.Programme programme) {}

    static long floor(long epoch) { return Math.floorDiv(epoch, HALF_HOUR) * HALF_HOUR; }

    // Lays programmes out over [start, end), filling gaps with empty cells.
    static List<Cell> cells(List<Catalog.Programme> programmes, long start, long end) {
        var ordered = new ArrayList<>(programmes);
        ordered.sort(Comparator.comparingLong(Catalog.Programme::start));
        var cells = new ArrayList<Cell>();
        // Example: window [0, 7200) with [600, 3600) and [3000, 9000) gives a gap [0, 600), then
        // [600, 3600), then the overlap trimmed and clipped to [3600, 7200).
        long cursor = start;
        for (var programme : ordered) {
            // Skips empty or reversed programmes, ones already covered, and ones starting after
            // the window.
            if (programme.end() <= programme.start() || programme.end() <= cursor || programme.start() >= end)
                continue;
            long beginning = Math.max(cursor, programme.start());
            long ending = Math.min(end, programme.end());
            if (beginning > cursor) cells.add(new Cell(cursor, beginning, null));
            if (ending > beginning) {
                cells.add(new Cell(beginning, ending, programme));
                cursor = ending;
            }
        }
        if (cursor < end) cells.add(new Cell(cursor, end, null));
        return cells;
    }

    static Cell selected(List<Cell> cells, long epoch) {
        // Cells are half-open, so an instant on a boundary belongs to the later cell; outside the
        // window the result is null.
        for (var cell : cells) if (epoch >= cell.start() && epoch < cell.end()) return cell;
        return null;
    }
}

package app.pelrivex.androidtv;

import android.view.KeyEvent;
import android.widget.GridLayout;

/**
 * The Movies & Series grid: at most 8 tiles, 4 to a row. Tiles are direct children, so an index
 * from render() names a tile.
 */
final class VODGrid extends GridLayout {
    final MainActivity activity;
    boolean pages;

    VODGrid(MainActivity activity) { super(activity); this.activity = activity; setColumnCount(4); }

    /**
     * true for a collection's pages: Down from the bottom row and Up from the top row turn the page.
     */
    void connect(boolean pages) { this.pages = pages; }

    /**
     * Off the first or last page, the key turns the page instead of moving focus. Only ACTION_DOWN
     * turns; the matching ACTION_UP is consumed too.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int index = indexOfChild(getFocusedChild()), code = event.getKeyCode();
        int delta = index < 0 ? 0 : code == KeyEvent.KEYCODE_DPAD_DOWN && index / 4 == (getChildCount() - 1) / 4 ? 1
                : code == KeyEvent.KEYCODE_DPAD_UP && index / 4 == 0 ? -1 : 0;
        if (!pages || delta == 0 || activity.page + delta < 1 || activity.page + delta > activity.total) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) activity.turnVODPage(delta, index % 4);
        return true;
    }
}

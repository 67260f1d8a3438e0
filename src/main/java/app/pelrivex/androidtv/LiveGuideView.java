/*
 * Draws a scrollable programme grid for a list of channels, with a hint line under it. The state
 * it shares is channels, selected, top, cursor and windowStart. Key handling changes that state
 * through move, present, shift and focusChannel, and each of these recomputes the accessibility
 * summary with updateSelection and repaints. Guide data for the visible rows is requested from the
 * repository after a 180 ms debounce, and a self-reposting runnable refreshes the grid once a
 * minute while the view is attached. Pressing Enter watches live, plays a replay or asks first;
 * holding it for 600 ms toggles a favorite instead.
 */
package app.pelrivex.androidtv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** 2-hour live guide. */
final class LiveGuideView extends LinearLayout {
    final MainActivity activity;
    final GuideRepository repository;
    final Grid grid;
    final TextView hint;
    /**
     * Spoken by accessibility and drawn in place of rows when the list is empty; notifySelection
     * compares against its previous value.
     */
    String selectionSummary = "";
    final Handler main = new Handler(Looper.getMainLooper());
    List<Catalog.Channel> channels = new ArrayList<>();
    /**
     * Both values are epoch seconds, not milliseconds: windowStart is the snapped left edge of the
     * grid and cursor is the instant whose cell is selected.
     */
    long windowStart = GuideTimeline.floor(now()), cursor = now();
    /**
     * selected indexes channels, and top is the first channel row drawn.
     */
    int selected = 0, top = 0;
    final DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
        .withZone(ZoneId.systemDefault()), date = DateTimeFormatter.ofPattern("EEE, MMM d · z", Locale.getDefault())
        .withZone(ZoneId.systemDefault());
    final Runnable load = this::loadVisible;
    /**
     * Reposts itself every 60 s, so resume removes any pending copy first to keep a single chain
     * running.
     */
    final Runnable minute = new Runnable() { public void run() { updateSelection(); grid.invalidate(); loadVisible(); main.postDelayed(this, 60_000); } };
    /**
     * Cleared by stop so that queued loads and late repository callbacks do nothing.
     */
    boolean active = true;

    LiveGuideView(MainActivity a, GuideRepository r) {
        super(a); activity = a; repository = r; setOrientation(VERTICAL);
        // A zero height with weight 1 gives the grid all the space above the hint.
        grid = new Grid(); addView(grid, new LayoutParams(MATCH_PARENT, 0, 1));
        hint = a.label("", 13); hint.setTextColor(0xffb8c2d5); addView(hint);
    }

    static long now() { return System.currentTimeMillis() / 1000L; }
    String t(String english, String chinese) { return activity.t(english, chinese); }
    int dp(float value) { return activity.dp(value); }

    /**
     * Replaces the list while keeping the selection by channel id; if the old id is gone, the
     * selection falls back to row 0.
     */
    void setChannels(List<Catalog.Channel> next) {
        String selectedId = channels.isEmpty() ? null : channels.get(selected).id(); channels = new ArrayList<>(next);
        // With duplicate ids the last match wins, because the loop does not break.
        selected = 0; for (int i = 0; i < channels.size(); i++) if (channels.get(i).id().equals(selectedId)) selected = i;
        top = Math.min(top, Math.max(0, channels.size() - 1)); ensureVisible();
        hint.setText(channels.size() + t(channels.size() == 1 ? " channel · " : " channels · ", " 个频道 · ")
            + t("↑↓ Channels  ←→ Programmes  Select: watch  Hold: favorite  ⏯ Now  ⏪/⏩ Day",
            "↑↓ 频道  ←→ 节目  确认：观看  长按：收藏  播放/暂停：现在  快退/快进：日期"));
        updateSelection(); grid.invalidate(); queueLoad();
    }

    List<Catalog.Channel> visible() {
        if (channels.isEmpty()) return Collections.emptyList();
        // Asks for one row more than rows(), which is how many onDraw paints, so the next row is
        // fetched ahead; for example top 10 with 8 rows yields channels 10 to 18.
        return new ArrayList<>(channels.subList(top, Math.min(channels.size(), top + grid.rows() + 1)));
    }

    /**
     * Returns the selected window's cells for one row. Demo mode builds ten synthetic programmes
     * starting two hours before the current slot, lasting 60, 30, 30, 60 and so on minutes (7
     * hours in all), with titles rotated by the channel's position so rows differ. Otherwise the
     * repository entry is used, and a missing entry yields no programmes.
     */
    List<GuideTimeline.Cell> cells(Catalog.Channel channel) {
        List<Catalog.Programme> source = Collections.emptyList();
        if (AppState.demo) {
            source = new ArrayList<>();
            long s = GuideTimeline.floor(now()) - 7200;
            String[] titles = {"Morning Stories", "World Report", "Afternoon Edition", "The Evening Show", "Cinema Tonight", "Late Edition"};
            int offset = Math.max(0, activity.channels.indexOf(channel));
            for (int i = 0; i < 10; i++) {
                long dur = i % 3 == 0 ? 3600 : 1800; source.add(new Catalog.Programme("", "", titles[(i + offset) % titles.length], s, s + dur)); s += dur;
            }
        } else if (repository != null) { GuideRepository.Entry entry = repository.get(channel); if (entry != null) source = entry.programmes(); }
        return GuideTimeline.cells(source, windowStart, windowStart + GuideTimeline.WINDOW);
    }

    /**
     * Debounce: calls within 180 ms of each other collapse into a single loadVisible.
     */
    void queueLoad() { main.removeCallbacks(load); main.postDelayed(load, 180); }
    void loadVisible() {
        if (!active || repository == null || !isAttachedToWindow()) return;
        // The callback checks the state again because it can arrive after stop or detach; the
        // update right after the request shows whatever is already cached.
        repository.request(visible(), () -> { if (active && isAttachedToWindow()) { updateSelection(); grid.invalidate(); } });
        updateSelection(); grid.invalidate();
    }
    void ensureVisible() {
        // Scrolls as little as possible to keep selected in [top, top + rows); for example with 8
        // rows, top 0 and selected 9, top becomes 2. The clamp then keeps the last page full, and
        // with fewer channels than rows top stays 0.
        int rows = grid.rows(); if (selected < top) top = selected; if (selected >= top + rows) top = selected - rows + 1;
        top = Math.max(0, Math.min(top, Math.max(0, channels.size() - rows)));
    }

    String missing(Catalog.Channel channel) {
        // Placeholder text for a gap. When the cursor is within two minutes of now, the
        // repository's current title is preferred; otherwise a null entry means data is still
        // loading.
        if (repository != null && Math.abs(cursor - now()) < 120) { String title = repository.currentTitle(channel); if (!title.isEmpty()) return t("Now: ", "正在播放：") + title; }
        if (AppState.demo) return t("Programme information unavailable", "暂无节目信息");
        GuideRepository.Entry entry = repository == null ? null : repository.get(channel);
        return entry == null ? t("Loading guide…", "正在加载节目表…") : t("Programme information unavailable", "暂无节目信息");
    }

    void updateSelection() {
        String old = selectionSummary;
        // With no channels, selected is never read; the summary becomes an instruction instead.
        if (channels.isEmpty()) { selectionSummary = t("No matching channels. Clear the search or filters.", "没有符合的频道，请清除搜索或筛选。"); notifySelection(old); return; }
        Catalog.Channel channel = channels.get(selected);
        GuideTimeline.Cell cell = GuideTimeline.selected(cells(channel), cursor);
        Catalog.Programme program = cell == null ? null : cell.programme();
        String title = program == null ? missing(channel) : program.title();
        String times = program == null ? "" : time.format(Instant.ofEpochSecond(program.start())) + "–" + time.format(Instant.ofEpochSecond(program.end()));
        selectionSummary = channel.title() + " · " + title + " · " + date.format(Instant.ofEpochSecond(cursor)) + " " + times;
        notifySelection(old);
    }

    /**
     * Announces only real changes, so the minute tick does not make accessibility services repeat
     * the same text.
     */
    void notifySelection(String old) { if (!selectionSummary.equals(old)) grid.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED); }

    /**
     * If the channel is not in the list, selected keeps its old value, but the time still moves to
     * at.
     */
    void focusChannel(Catalog.Channel channel, long at) {
        for (int i = 0; i < channels.size(); i++) if (channels.get(i).id().equals(channel.id())) selected = i;
        cursor = at; windowStart = GuideTimeline.floor(at); ensureVisible(); updateSelection(); grid.requestFocus(); grid.invalidate(); queueLoad();
    }
    void present() { windowStart = GuideTimeline.floor(now()); cursor = now(); updateSelection(); grid.requestFocus(); grid.invalidate(); queueLoad(); }
    /**
     * Moves the window by seconds, clamped between the slot seven days back and the slot one day
     * ahead, and puts the cursor at the new window start.
     */
    void shift(long seconds) { windowStart = Math.max(GuideTimeline.floor(now() - 7 * 86400L), Math.min(GuideTimeline.floor(now() + 86400L), windowStart + seconds)); cursor = windowStart; updateSelection(); grid.requestFocus(); grid.invalidate(); }

    /**
     * Channel steps are clamped to the list. A time step jumps from cell to cell: right goes to
     * the current cell's end, and left goes to one second before its start so the previous cell is
     * chosen. With no cell it moves by half an hour. The cursor is limited to the range from seven
     * days (604800 s) back to one day ahead. If it leaves the window, windowStart is re-snapped
     * around it.
     */
    void move(int channelDelta, int timeDelta) {
        if (channels.isEmpty()) return;
        if (channelDelta != 0) { selected = Math.max(0, Math.min(channels.size() - 1, selected + channelDelta)); ensureVisible(); queueLoad(); }
        if (timeDelta != 0) {
            List<GuideTimeline.Cell> rowCells = cells(channels.get(selected));
            GuideTimeline.Cell current = GuideTimeline.selected(rowCells, cursor);
            long next = current == null ? cursor + timeDelta * GuideTimeline.HALF_HOUR : (timeDelta > 0 ? current.end() : current.start() - 1);
            cursor = Math.max(now() - 604800, Math.min(now() + 86400, next));
            if (cursor < windowStart || cursor >= windowStart + GuideTimeline.WINDOW) windowStart = GuideTimeline.floor(cursor);
        }
        updateSelection(); grid.invalidate();
    }

    /**
     * With no programme, or one airing now, the channel plays live. An ended programme plays as a
     * replay when demo mode is on or the channel has a non-empty playbackurl field. Anything else,
     * such as a future programme, opens a dialog that offers live viewing.
     */
    void activate() {
        if (channels.isEmpty()) return;
        Catalog.Channel channel = channels.get(selected); GuideTimeline.Cell cell = GuideTimeline.selected(cells(channel), cursor); Catalog.Programme program = cell == null ? null : cell.programme();
        if (program == null || (program.start() <= now() && program.end() > now())) { watch(channel); return; }
        if (program.end() <= now() && (AppState.demo || !channel.fields().getOrDefault("playbackurl", "").isEmpty())) { activity.play(new MediaStream.Route("replay", null, 0, channel, program, 0), "h264.ts"); return; }
        new AlertDialog.Builder(activity).setTitle(program.title()).setMessage(channel.title() + " · " + time.format(Instant.ofEpochSecond(program.start())) + "–" + time.format(Instant.ofEpochSecond(program.end())))
            .setPositiveButton(t("Watch live", "观看直播"), (d, w) -> watch(channel)).setNegativeButton(t("Cancel", "取消"), null).show();
    }
    void watch(Catalog.Channel channel) { activity.play(new MediaStream.Route("live", null, 0, channel, null, 0), "h264.ts"); }

    /**
     * Clears every posted runnable, including load, the minute tick and a pending long-press
     * favorite.
     */
    void stop() { active = false; main.removeCallbacksAndMessages(null); grid.cancelLongPressAction(); }
    void resume() { active = true; main.removeCallbacks(minute); main.postDelayed(minute, 60_000); queueLoad(); updateSelection(); grid.invalidate(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); resume(); }
    /**
     * stop runs before the superclass detaches so that no posted work outlives the window.
     */
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    final class Grid extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Runs 600 ms after Enter goes down if the key is still held, and sets hold so the key-up
         * does not also activate. In favorites-only mode the list is rebuilt from the favorites,
         * which may drop the current channel; setChannels then reselects by id or falls back to
         * row 0.
         */
        boolean hold; final Runnable favorite = () -> { if (channels.isEmpty()) return; hold = true; Catalog.Channel channel = channels.get(selected); AppState.favoriteToggle(activity, channel); if (activity.favoritesOnly) { List<Catalog.Channel> next = new ArrayList<>(); for (Catalog.Channel entry : channels) if (AppState.favorite(activity, entry)) next.add(entry); setChannels(next); } Toast.makeText(activity, t("Favorite updated", "收藏已更新"), Toast.LENGTH_SHORT).show(); invalidate(); };
        Grid() { super(activity); setFocusable(true); setContentDescription("TV guide"); setBackgroundColor(MainActivity.BG); }
        /**
         * The channel column is 180 dp wide, or a quarter of the width if that is smaller.
         */
        float channelWidth() { return Math.min(dp(180), getWidth() * 0.25f); }
        /**
         * Counts whole 48 dp rows under the 30 dp header, with a minimum of 1, so it stays usable
         * before layout when the height is 0.
         */
        int rows() { return Math.max(1, (getHeight() - dp(30)) / dp(48)); }
        void cancelLongPressAction() { main.removeCallbacks(favorite); }
        /**
         * A new height changes rows(), so the scroll position is corrected and the visible rows
         * are loaded again.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) { ensureVisible(); queueLoad(); }
        void box(Canvas canvas, float l, float t, float r, float b, int color) { if (r <= l) return; paint.setColor(color); canvas.drawRoundRect(l, t, r, b, dp(4), dp(4), paint); }
        /**
         * Labels narrower than 12 dp are skipped; longer text is cut off with an ellipsis at the
         * end.
         */
        void text(Canvas canvas, String value, float x, float y, float width, int color, int sp) { if (width < dp(12)) return; text.setColor(color); text.setTextSize(activity.spPixels(sp)); canvas.drawText(TextUtils.ellipsize(value, text, width, TextUtils.TruncateAt.END).toString(), x, y, text); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float channelW = channelWidth(), programW = getWidth() - channelW, headerH = dp(30), rowH = dp(48);
            if (programW <= 0) return;
            text(canvas, date.format(Instant.ofEpochSecond(windowStart)), dp(10), dp(20), channelW - dp(18), 0xffb8c2d5, 12);
            // Four header times at half-hour steps, each placed in a quarter of the programme
            // area.
            for (int part = 0; part < 4; part++) text(canvas, time.format(Instant.ofEpochSecond(windowStart + part * GuideTimeline.HALF_HOUR)), channelW + part * programW / 4 + dp(6), dp(20), programW / 4 - dp(12), 0xffffffff, 13);
            if (channels.isEmpty()) { text(canvas, selectionSummary, dp(10), headerH + dp(40), getWidth() - dp(20), 0xffb8c2d5, 16); return; }
            for (int i = top; i < Math.min(channels.size(), top + rows()); i++) {
                Catalog.Channel channel = channels.get(i); float y = headerH + (i - top) * rowH; boolean rowSelected = i == selected && hasFocus();
                box(canvas, 0, y + dp(2), channelW - dp(4), y + rowH - dp(2), rowSelected ? 0xff35445e : 0xff172033);
                text(canvas, (AppState.favorite(activity, channel) ? "★ " : "") + channel.title(), dp(10), y + dp(29), channelW - dp(20), 0xffffffff, 15);
                for (GuideTimeline.Cell cell : cells(channel)) {
                    // Seconds map linearly to pixels; for example, with programW 1200 px and a
                    // 7200 s window, a cell starting 1800 s after windowStart begins at channelW +
                    // 300.
                    float left = channelW + (cell.start() - windowStart) * programW / GuideTimeline.WINDOW, right = channelW + (cell.end() - windowStart) * programW / GuideTimeline.WINDOW;
                    // A cell is marked focused only in the selected row while the grid holds
                    // focus; nowPlaying shades whatever programme is airing at this moment.
                    boolean focused = rowSelected && cursor >= cell.start() && cursor < cell.end(), nowPlaying = cell.programme() != null && cell.programme().start() <= now() && cell.programme().end() > now();
                    box(canvas, left + dp(2), y + dp(2), right - dp(2), y + rowH - dp(2), focused ? 0xfff0f3f8 : nowPlaying ? 0xff283b55 : MainActivity.CARD);
                    text(canvas, cell.programme() == null ? missing(channel) : cell.programme().title(), left + dp(10), y + dp(29), right - left - dp(20), focused ? 0xff000000 : cell.programme() == null ? 0xffb8c2d5 : 0xffffffff, 14);
                    // The outline pass switches paint to STROKE and back to FILL, because box
                    // reuses the same Paint.
                    if (focused) { paint.setColor(0xffffffff); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); canvas.drawRoundRect(left + dp(2), y + dp(2), right - dp(2), y + rowH - dp(2), dp(4), dp(4), paint); paint.setStyle(Paint.Style.FILL); }
                }
            }
            // The now marker is drawn only when the current time falls inside the window, spanning
            // all painted rows.
            long current = now(); if (current >= windowStart && current < windowStart + GuideTimeline.WINDOW) { float x = channelW + (current - windowStart) * programW / GuideTimeline.WINDOW; paint.setColor(0xffff755e); paint.setStrokeWidth(dp(1)); canvas.drawLine(x, headerH, x, headerH + rows() * rowH, paint); canvas.drawCircle(x, headerH, dp(3), paint); }
        }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(info); info.setText(selectionSummary); }
        @Override protected void onFocusChanged(boolean gained, int direction, Rect previous) { super.onFocusChanged(gained, direction, previous); if (gained) updateSelection(); invalidate(); }
        @Override public boolean onKeyDown(int code, KeyEvent event) {
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                // Returning false on the first row lets focus move up out of the grid.
                if (selected == 0) return false;
                move(-1, 0); return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                move(1, 0); return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) { move(0, code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1); return true; }
            if (code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_PAGE_DOWN) { move(code == KeyEvent.KEYCODE_PAGE_UP ? -rows() : rows(), 0); return true; }
            // Only the first press (no repeats) arms the long-press timer; whether it counts as a
            // tap or a hold is decided on key-up.
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { if (event.getRepeatCount() == 0) { hold = false; main.postDelayed(favorite, 600); } return true; }
            return super.onKeyDown(code, event);
        }
        @Override public boolean onKeyUp(int code, KeyEvent event) {
            // A canceled key, or one whose hold already toggled a favorite, does not activate.
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { cancelLongPressAction(); if (!event.isCanceled() && !hold) activate(); return true; }
            return super.onKeyUp(code, event);
        }
    }
}

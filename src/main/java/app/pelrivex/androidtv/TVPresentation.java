/*
 * Measures the screen and derives the scaling used to size the TV interface. The base scale comes
 * from the appearance preference or, in auto mode, from whether the UI or the physical output is
 * 4K; layoutScale shrinks it further on narrow windows. dp and columns size views with
 * layoutScale, and static helpers build the shared backdrop, panel and focus drawables.
 */
package app.pelrivex.androidtv;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

final class TVPresentation {
    static final Typeface EDITORIAL = Typeface.create("serif", Typeface.BOLD);
    final int width, height, outputWidth, outputHeight;
    final float density, scale, layoutScale;
    final String preference;

    TVPresentation(int width, int height, float density, int outputWidth, int outputHeight,
                   String preference) {
        this.width = width; this.height = height;
        // A density of zero, a negative one, NaN or infinity falls back to 1.
        this.density = density > 0f && Float.isFinite(density) ? density : 1f;
        this.outputWidth = outputWidth; this.outputHeight = outputHeight;
        this.preference = preference; scale = scale(width, height, outputWidth, outputHeight, preference);
        // reference is the width in dp divided by 960; for example, 1920 px at density 2 gives 1,
        // while 1280 px at density 2 gives about 0.67, clamped to the range 0.35 to 1.
        float reference = width / (this.density * 960f);
        layoutScale = scale * Math.min(1f, Math.max(.35f, reference));
    }

    static float scale(int width, int height, int outputWidth, int outputHeight,
                       String preference) {
        // Any other preference, including the default auto, decides by resolution.
        if ("comfortable".equals(preference)) return 1f;
        if ("cinema".equals(preference)) return .84f;
        // && binds tighter than ||, so either the UI size or the output size qualifies on its own;
        // 3840 × 2160 qualifies, 1920 × 1080 does not.
        boolean fourK = Math.max(width, height) >= 3000 && Math.min(width, height) >= 1800
                || Math.max(outputWidth, outputHeight) >= 3000
                && Math.min(outputWidth, outputHeight) >= 1800;
        return fourK ? .84f : 1f;
    }

    static TVPresentation read(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int physicalWidth = metrics.widthPixels, physicalHeight = metrics.heightPixels;
        try {
            // The physical mode can be larger than the UI metrics; if the query throws, the output
            // size stays equal to the UI size.
            Display.Mode mode = activity.getWindowManager().getDefaultDisplay().getMode();
            physicalWidth = mode.getPhysicalWidth(); physicalHeight = mode.getPhysicalHeight();
        } catch (RuntimeException ignored) { }
        return new TVPresentation(metrics.widthPixels, metrics.heightPixels, metrics.density,
                physicalWidth, physicalHeight,
                AppState.prefs(activity).getString("appearanceDensity", "auto"));
    }

    /**
     * For example, density 2, layoutScale 0.84 and a value of 10 give 16.8, which rounds to 17 px.
     */
    int dp(float value) { return Math.round(density * value * layoutScale); }

    int columns() {
        int gutters = dp(80);
        int card = dp(170);
        // Width 1920 at density 2 with layoutScale 1 gives (1920 − 160) / 340 = 5 columns; the
        // result is always kept between 4 and 7.
        return Math.max(4, Math.min(7, Math.max(1, width - gutters) / Math.max(1, card)));
    }

    String displaySummary() {
        return String.format(Locale.ROOT, "UI %d × %d · Output %d × %d",
                width, height, outputWidth, outputHeight);
    }

    static GradientDrawable backdrop() {
        // A diagonal gradient from top-left to bottom-right over three fixed dark colours.
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ 0xff151b2b, 0xff090d16, 0xff000000 });
    }

    static GradientDrawable panel(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * StateListDrawable uses the first state that matches, so focused wins over pressed and the
     * empty state set must come last as the default; the focus border is at least 1 px.
     */
    static StateListDrawable focus(float radius, float borderDp) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable selected = panel(0xfff0f3f8, radius);
        selected.setStroke(Math.max(1, Math.round(borderDp)), 0xffffffff);
        drawable.addState(new int[]{ android.R.attr.state_focused }, selected);
        drawable.addState(new int[]{ android.R.attr.state_pressed }, panel(0xffd5dce8, radius));
        GradientDrawable normal = panel(0xff171e2c, radius);
        normal.setStroke(1, 0xff273044);
        drawable.addState(new int[0], normal);
        return drawable;
    }

}

/*
 * Draws placeholder artwork for a title. The constructor derives up to two uppercase initials and
 * picks a tint from the title's hash. onBoundsChange builds a diagonal gradient from that tint
 * across the current bounds. draw paints the gradient, then a faint circle and line, then the
 * centred initials, using the shader built at the last bounds change.
 */
package app.pelrivex.androidtv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Locally generated artwork showing a title's initials over a tinted gradient. */
final class CinemaArtwork extends Drawable {
  final int tint;
  final String initials;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  Shader gradient;

  CinemaArtwork(String title) {
    // Takes the first code point of each whitespace-separated word and stops after two, so "  the
    // long night" gives "TL". An empty title splits into one empty word and so gives empty
    // initials.
    String[] words = title.trim().split("\\s+");
    StringBuilder value = new StringBuilder();
    for (String word : words) {
      if (!word.isEmpty()) {
        value.appendCodePoint(word.codePointAt(0));
      }
      if (value.codePointCount(0, value.length()) >= 2) {
        break;
      }
    }
    initials = value.toString().toUpperCase(java.util.Locale.ROOT);
    int[] palette = {0xff344b6b, 0xff5b3f64, 0xff355b58, 0xff6b5140};
    // floorMod keeps the index in 0..3 even when hashCode is negative, so equal titles always get
    // the same tint.
    tint = palette[Math.floorMod(title.hashCode(), palette.length)];
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    gradient = new LinearGradient(
        bounds.left,
        bounds.top,
        bounds.right,
        bounds.bottom,
        tint,
        0xff0c11a0,
        Shader.TileMode.CLAMP);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect b = getBounds();
    paint.setShader(gradient);
    canvas.drawRect(b, paint);
    paint.setShader(null);
    paint.setColor(0x18ffffff);
    float width = b.width();
    float height = b.height();
    canvas.drawCircle(b.right + width * 0.10f, b.top + height * 0.25f, width * 0.80f, paint);
    paint.setColor(0x20ffffff);
    paint.setStrokeWidth(Math.max(1f, width * 0.006f));
    canvas.drawLine(b.left, b.bottom - height * 0.20f, b.right, b.top + height * 0.20f, paint);
    paint.setTypeface(TVPresentation.EDITORIAL);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(width * 0.30f);
    paint.setColor(0xb3ffffff);
    // Shifting by half of ascent plus descent puts the visual middle of the text, not its
    // baseline, at the vertical centre.
    float baseline = b.exactCenterY() - (paint.ascent() + paint.descent()) / 2f;
    canvas.drawText(initials, b.exactCenterX(), baseline, paint);
  }

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter colorFilter) {}

  @Override
  public int getOpacity() {
    return PixelFormat.OPAQUE;
  }
}

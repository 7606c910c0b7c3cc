/*
 * Draws one of five stroked line icons, picked by name, as a Drawable that scales to any bounds. A
 * single Paint supplies its color, alpha and color filter. Each draw builds a fresh Path in
 * 24-unit coordinates, scales the canvas to the bounds and strokes the path. The glyph stretches
 * when the bounds are not square.
 */
package app.browser;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Flat thin-stroke navigation glyphs (back / forward / refresh / external / close), tintable. */
public final class NavIconDrawable extends Drawable {
    public final Paint p;
    public final String name;

    public NavIconDrawable(int color, String name) {
        this.name = name;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units, so it scales with the icon: at 48 by 48 pixels the canvas
        // scale is 2 and the stroke is about 3.6 pixels.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.p = paint;
    }

    @Override
    public void draw(Canvas canvas) {
        // The saved count lets restoreToCount undo the translate and scale, so the caller's canvas
        // is unchanged afterward.
        int s = canvas.save();
        canvas.translate(this.getBounds().left, this.getBounds().top);
        float sx = (float)this.getBounds().width() / 24.0f;
        float sy = (float)this.getBounds().height() / 24.0f;
        // Glyphs are drawn on a 24x24 grid and scaled to the bounds
        canvas.scale(sx, sy);
        Path path = new Path();
        String str = this.name;
        // A name matching no case draws an empty path, so nothing appears.
        switch (str) {
            case "close":
                path.moveTo(6, 6);
                path.lineTo(18, 18);
                path.moveTo(18, 6);
                path.lineTo(6, 18);
                break;

            case "refresh":
                // A circle of radius 8 around the grid centre drawn for 300 of 360 degrees,
                // leaving a 60-degree gap near the upper right beside the arrowhead.
                path.addArc(4, 4, 20, 20, -45, 300);
                path.moveTo(20, 3);
                path.lineTo(20, 9);
                path.lineTo(14, 9);
                break;

            case "back":
                path.moveTo(15, 5);
                path.lineTo(8, 12);
                path.lineTo(15, 19);
                break;

            case "forward":
                path.moveTo(9, 5);
                path.lineTo(16, 12);
                path.lineTo(9, 19);
                break;

            // A box open at the top right with an arrow leaving through the gap; the quadTo calls
            // round three of its corners.
            case "external":
                path.moveTo(14, 3);
                path.lineTo(21, 3);
                path.lineTo(21, 10);
                path.moveTo(21, 3);
                path.lineTo(10, 14);
                path.moveTo(10, 3);
                path.lineTo(5, 3);
                path.quadTo(3, 3, 3, 5);
                path.lineTo(3, 19);
                path.quadTo(3, 21, 5, 21);
                path.lineTo(19, 21);
                path.quadTo(21, 21, 21, 19);
                path.lineTo(21, 14);
        }
        canvas.drawPath(path, this.p);
        canvas.restoreToCount(s);
    }

    @Override public void setAlpha(int a) { this.p.setAlpha(a); this.invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { this.p.setColorFilter(cf); this.invalidateSelf(); }
    @SuppressWarnings("deprecation")
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * The intrinsic size matches the 24-unit grid, so drawing at intrinsic size uses a scale of 1.
     */
    @Override public int getIntrinsicWidth() { return 24; }
    @Override public int getIntrinsicHeight() { return 24; }
}

/*
 * Shared look for the app's hand-built views: a fixed palette of ARGB colors, a dp-to-pixel
 * helper, rounded background shapes, ready-made text labels and small vector icons. The helpers
 * need a Context only to read screen density or layout direction. Icons are Drawables that repaint
 * themselves from a kind name on every draw, so one icon works at any bounds size.
 */
package il.dorreren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

final class GuardUi {
    static final int BG = 0xFF0C0F18;
    static final int CARD = 0xFF151E2B;
    static final int LINE = 0xFF2C3645;
    static final int TEXT = 0xFFE3E7EE;
    static final int MUTED = 0xFF949BAE;
    static final int GREEN = 0xFF28D2AC;
    static final int RED = 0xFFF15168;
    static final int AMBER = 0xFFE9B044;
    static final int BLUE = 0xFF4A76FF;

    private GuardUi() {}

    /**
     * Multiplies by screen density and rounds to the nearest pixel; for example 20 dp at density
     * 2.625 is 52.5, which rounds to 53.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The corner radius is given in dp; a stroke color of 0 means no border, and any other value
     * always gets a 1 dp border.
     */
    static GradientDrawable shape(Context c, int color, int stroke, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        if (stroke != 0) g.setStroke(dp(c, 1), stroke);
        return g;
    }

    /**
     * Layout and text direction follow the configuration, so START gravity aligns right in
     * right-to-left locales; bold means the medium sans-serif face, not a synthetic bold style.
     */
    static TextView label(Context c, String text, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        int dir = c.getResources().getConfiguration().getLayoutDirection();
        t.setLayoutDirection(dir);
        t.setTextDirection(dir == View.LAYOUT_DIRECTION_RTL
                ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        t.setGravity(Gravity.START);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    /**
     * Each call returns a new drawable; an unknown name draws a filled arrowhead instead of
     * failing.
     */
    static Drawable icon(String name, int color) {
        return new Icon(name, color);
    }

    /**
     * Color and alpha are kept in fields and reapplied to the Paint at the start of each draw,
     * because the shield and alert shapes switch the paint color partway through.
     */
    private static final class Icon extends Drawable {
        private final String kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int color;
        private int alpha = 255;

        Icon(String kind, int color) {
            this.kind = kind;
            this.color = color;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Restoring to this count at the end undoes the translate, the scale and the satellite
            // rotation, so the caller's canvas is left unchanged.
            int save = canvas.save();
            // Icons are drawn in a 24x24 unit viewport scaled to the bounds.
            canvas.translate(b.left, b.top);
            // Non-square bounds stretch the icon; the 1.8 stroke is in viewport units, so 48 px
            // bounds give a scale of 2 and a 3.6 px line.
            canvas.scale(b.width() / 24f, b.height() / 24f);
            paint.setColor(color);
            // setColor resets alpha to the color's own alpha, which is then scaled by the drawable
            // alpha; an opaque color with setAlpha(128) gives 255 * 128 / 255 = 128.
            paint.setAlpha(paint.getAlpha() * alpha / 255);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            Path p = new Path();
            switch (kind) {
                case "shield":
                case "alert":
                    p.moveTo(12, 2); p.lineTo(21, 6); p.lineTo(20, 14);
                    p.cubicTo(19, 19, 15, 22, 12, 23); p.cubicTo(9, 22, 5, 19, 4, 14);
                    p.lineTo(3, 6); p.close();
                    // The outline is filled solid, then the inner mark is stroked in the
                    // background color so it looks cut out of the shield.
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(p, paint);
                    paint.setColor(BG);
                    paint.setAlpha(paint.getAlpha() * alpha / 255);
                    paint.setStyle(Paint.Style.STROKE);
                    if (kind.equals("alert")) {
                        canvas.drawLine(12, 8, 12, 13, paint);
                        canvas.drawPoint(12, 17, paint);
                    } else {
                        p.reset(); p.moveTo(8, 12); p.lineTo(11, 15); p.lineTo(16, 9);
                        canvas.drawPath(p, paint);
                    }
                    break;
                case "settings":
                    // Eight teeth, each the same rectangle turned a further 45 degrees about the
                    // center, with each rotation undone before the next.
                    for (int i = 0; i < 8; i++) {
                        int s = canvas.save();
                        canvas.rotate(i * 45, 12, 12); canvas.drawRect(10, 2, 14, 5, paint);
                        canvas.restoreToCount(s);
                    }
                    canvas.drawCircle(12, 12, 7, paint); canvas.drawCircle(12, 12, 2.5f, paint);
                    break;
                case "layers":
                    p.moveTo(3,8); p.lineTo(12,3); p.lineTo(21,8); p.lineTo(12,13); p.close();
                    canvas.drawPath(p, paint);
                    p.reset(); p.moveTo(3,13); p.lineTo(12,18); p.lineTo(21,13); canvas.drawPath(p, paint);
                    p.reset(); p.moveTo(3,17); p.lineTo(12,22); p.lineTo(21,17); canvas.drawPath(p, paint);
                    break;
                case "satellite":
                    canvas.rotate(-35, 12, 12);
                    canvas.drawRoundRect(9, 7, 15, 16, 1, 1, paint);
                    canvas.drawRect(2, 8, 7, 15, paint); canvas.drawRect(17, 8, 22, 15, paint);
                    canvas.drawLine(7, 11, 9, 11, paint); canvas.drawLine(15, 11, 17, 11, paint);
                    canvas.drawLine(12, 16, 12, 21, paint);
                    break;
                case "search":
                    canvas.drawCircle(10, 10, 6, paint); canvas.drawLine(15, 15, 21, 21, paint);
                    break;
                case "clear":
                    canvas.drawCircle(12, 12, 9, paint); canvas.drawLine(9, 9, 15, 15, paint); canvas.drawLine(15, 9, 9, 15, paint);
                    break;
                case "fill":
                    canvas.drawLine(17, 17, 6, 6, paint); canvas.drawLine(6, 6, 6, 15, paint); canvas.drawLine(6, 6, 15, 6, paint);
                    break;
                case "back":
                    canvas.drawLine(15, 5, 8, 12, paint); canvas.drawLine(8, 12, 15, 19, paint);
                    break;
                case "pin":
                    // The control points at y -1 lie above the viewport, but the curve's top only
                    // reaches y 1.5 (at t = 0.5: (9 - 3 - 3 + 9) / 8), so the pin stays inside.
                    p.moveTo(12, 22); p.cubicTo(10, 19, 4, 12, 4, 9); p.cubicTo(4, -1, 20, -1, 20, 9); p.cubicTo(20, 12, 14, 19, 12, 22);
                    canvas.drawPath(p, paint); canvas.drawCircle(12, 8, 3, paint);
                    break;
                default:
                    p.moveTo(12, 2); p.lineTo(21, 22); p.lineTo(12, 17); p.lineTo(3, 22); p.close();
                    paint.setStyle(Paint.Style.FILL); canvas.drawPath(p, paint);
                    break;
            }
            canvas.restoreToCount(save);
        }

        /**
         * Only stored here; it takes effect on the next draw.
         */
        @Override public void setAlpha(int alpha) { this.alpha = alpha; }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}

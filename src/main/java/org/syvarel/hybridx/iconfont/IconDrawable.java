/*
 * Draws a string as a drawable whose intrinsic size is the text's measured size. Each setter that
 * changes the text's size or shape (text size, alignment, typeface, text) calls update, which
 * rebuilds the single-line layout and invalidates. Colour, alpha and filter changes only
 * invalidate, because they do not change the size. Until one of the rebuilding setters runs there
 * is no layout, so the drawable reports no intrinsic size and draws nothing.
 */
package org.syvarel.hybridx.iconfont;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Draws a text (an icon font's glyph) as a drawable, sized to the text.
 */
public class IconDrawable extends Drawable {

    private final Context context;
    /**
     * Holds the size, colour, alpha, filter and typeface that both measuring and drawing use.
     */
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private String text = "";
    private StaticLayout layout;

    public IconDrawable(Context context) {
        this.context = context;
    }

    public void setTextSize(int unit, float size) {
        // The size is converted to pixels through the display metrics, so
        // (TypedValue.COMPLEX_UNIT_DIP, 24) gives 72 px on a 3x screen.
        paint.setTextSize(TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics()));
        update();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        update();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        update();
    }

    /**
     * Null is stored as "", so update always has a string to measure.
     */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        update();
    }

    private void update() {
        // Ceiling of the measured width, so a width of 20.3 px gives 21 and the glyph is not cut
        // off.
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        // Empty text measures 0, so the width is raised to 1 to give the layout a positive width.
        layout = new StaticLayout(text, paint, Math.max(width, 1), alignment, 1f, 0f, false);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return layout == null ? -1 : layout.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return layout == null ? -1 : layout.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        if (layout == null) {
            return;
        }
        Rect b = getBounds();
        canvas.save();
        // Centres the layout in the bounds: with bounds 48 px wide and a layout 20 px wide, it
        // shifts by 14 px.
        canvas.translate(b.left + (b.width() - layout.getWidth()) / 2f, b.top + (b.height() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

// Stand-in for the unserved library com.rtugeek.android.colorseekbar (ColorSeekBar): a colour bar (positions 0..100)
// with an optional alpha bar below it (positions 0..255, 0 = opaque); dragging either bar reports the new colour.
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    /**
     * These seed colours are fixed in this stub, while the library lets them be set from XML or
     * code.
     */
    private static final int[] COLORS = {0xFFFFFFFF, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF};
    private static final int MAX_POSITION = 100;
    private static final int MAX_ALPHA_POSITION = 255;

    private OnColorChangeListener onColorChangeListener;
    private int colorBarPosition, alphaBarPosition;
    private boolean showAlphaBar, firstDraw = true, draggingAlphaBar;
    private float barHeight, thumbHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        // The XML attributes go only to View in this stub, which keeps fixed 2 dp and 16 dp sizes
        // and no alpha bar, whereas the library's ColorSeekBar reads its own attributes, such as
        // bar height, thumb height, colour seeds and alpha bar, from them.
        super(context, attrs);
        barHeight = dpToPx(2);
        thumbHeight = dpToPx(16);
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        onColorChangeListener = listener;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        invalidate();
    }

    public void setShowAlphaBar(boolean show) {
        showAlphaBar = show;
        requestLayout();
        invalidate();
    }

    /** @param dp bar height in dp */
    public void setBarHeight(float dp) {
        barHeight = dpToPx(dp);
        requestLayout();
        invalidate();
    }

    /** @param dp thumb diameter in dp */
    public void setThumbHeight(float dp) {
        thumbHeight = dpToPx(dp);
        requestLayout();
        invalidate();
    }

    /** True until the bar has been drawn once. */
    public boolean isFirstDraw() {
        return firstDraw;
    }

    /** The colour at the colour bar's position, with the alpha bar's alpha. */
    public int getColor() {
        float f = colorBarPosition / (float) MAX_POSITION * (COLORS.length - 1);
        int i = Math.min((int) f, COLORS.length - 2);
        float t = f - i;
        int rgb = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = (COLORS[i] >> shift) & 0xFF, to = (COLORS[i + 1] >> shift) & 0xFF;
            rgb |= Math.round(from + (to - from) * t) << shift;
        }
        return ((MAX_ALPHA_POSITION - alphaBarPosition) << 24) | rgb;
    }

    private float barLeft() {
        return getPaddingLeft() + thumbHeight / 2;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - thumbHeight / 2;
    }

    private float colorBarY() {
        return getPaddingTop() + thumbHeight / 2;
    }

    private float alphaBarY() {
        return colorBarY() + thumbHeight * 1.25f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (getPaddingTop() + getPaddingBottom() + (showAlphaBar ? thumbHeight * 2.25f : thumbHeight));
        setMeasuredDimension(resolveSize((int) dpToPx(200), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        firstDraw = false;
        float left = barLeft(), right = barRight();
        int opaque = getColor() | 0xFF000000;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(left, 0, right, 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRect(left, colorBarY() - barHeight / 2, right, colorBarY() + barHeight / 2, paint);
        drawThumb(canvas, left + (right - left) * colorBarPosition / MAX_POSITION, colorBarY(), opaque);

        if (showAlphaBar) {
            paint.setShader(new LinearGradient(left, 0, right, 0, opaque, opaque & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(left, alphaBarY() - barHeight / 2, right, alphaBarY() + barHeight / 2, paint);
            drawThumb(canvas, left + (right - left) * alphaBarPosition / MAX_ALPHA_POSITION, alphaBarY(), getColor());
        }
    }

    private void drawThumb(Canvas canvas, float x, float y, int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y, thumbHeight / 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1));
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, thumbHeight / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the touch moves the bar nearer to it
                draggingAlphaBar = showAlphaBar && Math.abs(event.getY() - alphaBarY()) < Math.abs(event.getY() - colorBarY());
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                float width = barRight() - barLeft();
                float fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (event.getX() - barLeft()) / width));
                if (draggingAlphaBar) {
                    alphaBarPosition = Math.round(fraction * MAX_ALPHA_POSITION);
                } else {
                    colorBarPosition = Math.round(fraction * MAX_POSITION);
                }
                invalidate();
                if (onColorChangeListener != null) {
                    onColorChangeListener.onColorChangeListener(colorBarPosition, alphaBarPosition, getColor());
                }
                return true;
            default:
                return true;
        }
    }
}

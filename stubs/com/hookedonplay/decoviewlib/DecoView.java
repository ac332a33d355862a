// Stand-in for the DecoView library's view (not served here): draws each series as a ring arc
// from twelve o'clock; an event animates its series to the event's value (kept in range, NaN as
// the minimum) with a ValueAnimator.
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {
    private final List<SeriesItem> series = new ArrayList<>();
    private final List<float[]> values = new ArrayList<>(); // {value, shown}
    private final List<ValueAnimator> animators = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Matrix rotation = new Matrix();

    public DecoView(Context context) { this(context, null); }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public int addSeries(SeriesItem item) {
        series.add(item);
        values.add(new float[]{item.initialValue, item.initialVisibility ? 1f : 0f});
        invalidate();
        return series.size() - 1;
    }

    /**
     * Every event is taken as a move that also shows its series; the library's DecoEvent also
     * carries an event type (such as show, hide, effect or colour change), which this stub neither
     * has nor acts on.
     */
    public void addEvent(DecoEvent event) {
        if (event.index < 0 || event.index >= series.size()) throw new IllegalArgumentException("No series " + event.index);
        SeriesItem item = series.get(event.index);
        final float[] state = values.get(event.index);
        float target = Float.isNaN(event.value) ? item.minValue : Math.max(item.minValue, Math.min(item.maxValue, event.value));
        state[1] = 1f;
        ValueAnimator animator = ValueAnimator.ofFloat(state[0], target);
        animator.setStartDelay(event.delay);
        animator.setDuration(event.duration);
        animator.setInterpolator(item.interpolator);
        animator.addUpdateListener(a -> { state[0] = (Float) a.getAnimatedValue(); invalidate(); });
        animators.add(animator);
        animator.start();
    }

    public void deleteAll() {
        for (ValueAnimator animator : animators) animator.cancel();
        animators.clear();
        series.clear();
        values.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f, radius = Math.min(w, h) / 2f;
        for (int i = 0; i < series.size(); i++) {
            SeriesItem item = series.get(i);
            float[] state = values.get(i);
            float fraction = Math.min(1f, (state[0] - item.minValue) / (item.maxValue - item.minValue));
            float rx = radius - item.lineWidth / 2f - item.inset.x, ry = radius - item.lineWidth / 2f - item.inset.y;
            if (state[1] == 0f || !(fraction > 0f) || rx <= 0f || ry <= 0f) continue;
            bounds.set(cx - rx, cy - ry, cx + rx, cy + ry);
            paint.setStrokeWidth(item.lineWidth);
            paint.setStrokeCap(item.capRounded ? Paint.Cap.ROUND : Paint.Cap.BUTT);
            paint.setColor(item.color);
            paint.setShader(null);
            if (item.color != item.endColor) {
                SweepGradient gradient = new SweepGradient(cx, cy, new int[]{item.color, item.endColor}, new float[]{0f, fraction});
                rotation.setRotate(-90f, cx, cy);
                gradient.setLocalMatrix(rotation);
                paint.setShader(gradient);
            }
            // The arc always starts at twelve o'clock and spans at most one full turn here, while
            // the library's DecoView lets configureAngles set the total angle and the rotation.
            canvas.drawArc(bounds, -90f, 360f * fraction, false, paint);
        }
    }
}

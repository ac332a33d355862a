// Stand-in for the DecoView library's SeriesItem (not served here): one ring's colour (two
// colours: a gradient along the arc), range and start value, line width, caps, inset, animation
// interpolator and whether it shows before an event moves it. DecoView reads the fields.
package com.hookedonplay.decoviewlib.charts;

import android.graphics.PointF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class SeriesItem {
    public int color;
    public int endColor;
    public float minValue = 0f;
    public float maxValue = 100f;
    public float initialValue = 0f;
    public boolean initialVisibility = false;
    public float lineWidth = 30f;
    public boolean capRounded = false;
    public Interpolator interpolator = new AccelerateDecelerateInterpolator();
    public PointF inset = new PointF(0f, 0f);

    private SeriesItem() { }

    public static class Builder {
        private final SeriesItem item = new SeriesItem();

        public Builder(int color) { this(color, color); }

        public Builder(int color, int endColor) {
            item.color = color;
            item.endColor = endColor;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            if (maxValue <= minValue) throw new IllegalArgumentException("max must be above min");
            item.minValue = minValue;
            item.maxValue = maxValue;
            item.initialValue = initialValue;
            return this;
        }

        public Builder setInitialVisibility(boolean visible) { item.initialVisibility = visible; return this; }
        public Builder setLineWidth(float lineWidth) { item.lineWidth = lineWidth; return this; }
        public Builder setCapRounded(boolean capRounded) { item.capRounded = capRounded; return this; }
        public Builder setInterpolator(Interpolator interpolator) { item.interpolator = interpolator; return this; }
        public Builder setInset(PointF inset) { item.inset = inset; return this; }
        public SeriesItem build() { return item; }
    }
}

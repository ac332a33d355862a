// Stand-in for OpenTok's BaseVideoRenderer (the SDK's native code can't load here): the view a
// publisher or subscriber shows video in. With no camera or decoder it paints the 4:3 video area
// dark, filling the view (STYLE_VIDEO_FILL) or fitted in it, and hides while paused.
package com.opentok.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private boolean fill;
    private final View view;

    BaseVideoRenderer(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                int w = getWidth(), h = getHeight();
                int fw = fill ? w : Math.min(w, h * 4 / 3), fh = fill ? h : Math.min(h, w * 3 / 4);
                canvas.clipRect((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
                canvas.drawColor(Color.DKGRAY);
            }
        };
    }

    public void setStyle(String key, String value) {
        if (STYLE_VIDEO_SCALE.equals(key)) fill = STYLE_VIDEO_FILL.equals(value);
        view.invalidate();
    }

    View getView() { return view; }
    void setPaused(boolean paused) { view.setVisibility(paused ? View.INVISIBLE : View.VISIBLE); }
}

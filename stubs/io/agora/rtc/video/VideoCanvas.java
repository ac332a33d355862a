// Stand-in for Agora RTC's VideoCanvas (the SDK's native code can't run here): binds a renderer
// view to a user id (0: the local user) and a render mode.
package io.agora.rtc.video;

import android.view.SurfaceView;

public class VideoCanvas {
    public static final int RENDER_MODE_FIT = 2;

    public final SurfaceView view;
    public final int renderMode;
    public final int uid;

    public VideoCanvas(SurfaceView view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}

// Stand-in for OpenTok's PublisherKit (the SDK's native code can't load here): the local preview
// view and the listener Session tells, on the main thread, when publishing starts, ends or fails.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    private final BaseVideoRenderer renderer;
    PublisherListener listener;

    PublisherKit(Context context) { renderer = new BaseVideoRenderer(context); }
    public void setPublisherListener(PublisherListener listener) { this.listener = listener; }
    public BaseVideoRenderer getRenderer() { return renderer; }
    public View getView() { return renderer.getView(); }
}

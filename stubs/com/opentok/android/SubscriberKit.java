// Stand-in for OpenTok's SubscriberKit (the SDK's native code can't load here): shows a received
// stream in its renderer view; Session tells its listeners on the main thread when the
// subscription starts (with its first video data) or ends. Video-quality events come only from
// the remote side.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);
        void onVideoDisabled(SubscriberKit subscriber, String reason);
        void onVideoEnabled(SubscriberKit subscriber, String reason);
        void onVideoDisableWarning(SubscriberKit subscriber);
        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final BaseVideoRenderer renderer;
    private final Stream stream;
    SubscriberListener listener;
    VideoListener videoListener;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        renderer = new BaseVideoRenderer(context);
    }

    public void setSubscriberListener(SubscriberListener listener) { this.listener = listener; }
    public void setVideoListener(VideoListener listener) { videoListener = listener; }
    public BaseVideoRenderer getRenderer() { return renderer; }
    public View getView() { return renderer.getView(); }
    public Stream getStream() { return stream; }
}

// Stand-in for Agora RTC's event handler (the SDK's native code can't run here): the callbacks
// the app overrides. RtcEngine calls them on the main thread; the remote side's events are played
// by calling them. Those the app extends with super log the event.
package io.agora.rtc;

import android.util.Log;

public abstract class IRtcEngineEventHandler {
    public abstract void onJoinChannelSuccess(String channel, int uid, int elapsed);
    public abstract void onRejoinChannelSuccess(String channel, int uid, int elapsed);
    public abstract void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);
    public abstract void onUserOffline(int uid, int reason);
    public abstract void onUserMuteVideo(int uid, boolean muted);
    public abstract void onConnectionInterrupted();
    public abstract void onConnectionLost();

    public void onRemoteSubscribeFallbackToAudioOnly(int uid, boolean isFallbackOrRecover) {
        Log.i("RtcEngine", uid + (isFallbackOrRecover ? " audio only" : " video back"));
    }

    public void onRemoteVideoTransportStats(int uid, int delay, int lost, int rxKBitRate) {
        Log.v("RtcEngine", uid + " delay " + delay + " lost " + lost + " rx " + rxKBitRate);
    }

    public void onUploadLogResult(String requestId, boolean success, int reason) {
        Log.i("RtcEngine", "log " + requestId + (success ? " uploaded" : " failed " + reason));
    }
}

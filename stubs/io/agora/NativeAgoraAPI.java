// Stand-in for the older Agora signaling SDK's NativeAgoraAPI (not served here): delivers the
// signaling events to the callback set with callbackSet, on the main thread.
package io.agora;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class NativeAgoraAPI {

    /** The signaling events; the app's callback extends it. */
    public abstract static class CallBack {
        public void onLoginSuccess(int uid, int fd) {
            Log.i("AgoraSignal", "logged in as uid " + uid);
        }

        public void onLoginFailed(int ecode) {
            Log.w("AgoraSignal", "login failed: " + ecode);
        }

        public abstract void onMessageSendError(String messageID, int ecode);
        public abstract void onMessageChannelReceive(String channelID, String account, int uid, String msg);
    }

    interface Event { void on(CallBack callBack); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private CallBack callBack;

    public void callbackSet(CallBack callBack) { this.callBack = callBack; }

    /** Delivered to the callback set when the event is handled, on the main thread. */
    void deliver(Event event) {
        main.post(() -> { if (callBack != null) event.on(callBack); });
    }
}

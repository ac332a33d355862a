// Stand-in for Agora RTM's RtmClient (the SDK is not served here): in-process, no network. login
// takes a user id; channels are RtmChannel; answers come on the main thread; failures are logged
// unless setLogFilter(0).
package io.agora.rtm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RtmClient {
    private static final int ERR_INVALID_USER_ID = 3;
    private static final int ERR_ALREADY_LOGGED_IN = 8;
    private static final int ERR_NOT_LOGGED_IN = 101;

    final Handler main = new Handler(Looper.getMainLooper());
    private int logFilter = 15;
    private String userId;

    private RtmClient() { }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) {
        if (context == null || appId == null || appId.trim().isEmpty()) {
            throw new IllegalArgumentException("RtmClient.createInstance needs a context and an app id");
        }
        return new RtmClient();
    }

    public void setLogFilter(int filter) { logFilter = filter; }

    /** The user id (not blank, at most 64 characters) names this client in its channels. */
    public void login(String token, String userId, ResultCallback<Void> callback) {
        if (userId == null || userId.trim().isEmpty() || userId.length() > 64) {
            fail(callback, ERR_INVALID_USER_ID, "invalid user id: " + userId);
        } else if (this.userId != null) {
            fail(callback, ERR_ALREADY_LOGGED_IN, "already logged in as " + this.userId);
        } else {
            this.userId = userId;
            succeed(callback);
        }
    }

    public void logout(ResultCallback<Void> callback) {
        if (userId == null) {
            fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
        } else {
            userId = null;
            succeed(callback);
        }
    }

    /** Null for a missing channel id. */
    public RtmChannel createChannel(String channelId, RtmChannelListener listener) {
        return channelId == null || channelId.isEmpty() ? null : new RtmChannel(this, channelId, listener);
    }

    public RtmMessage createMessage(String text) { return new RtmMessage(text); }
    String getUserId() { return userId; }

    void succeed(ResultCallback<Void> callback) {
        if (callback != null) main.post(() -> callback.onSuccess(null));
    }

    void fail(ResultCallback<Void> callback, int code, String description) {
        if (logFilter != 0) Log.w("RtmClient", description);
        if (callback != null) main.post(() -> callback.onFailure(new ErrorInfo(code, description)));
    }
}

// Stand-in for the older Agora signaling SDK's AgoraAPIOnlySignal (not served here): in-process,
// no network. login2 checks app id and account (uid 0: one is assigned); channelJoin/Leave keep
// the channels; a channel message reaches the channel's members, here the sender itself.
package io.agora;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class AgoraAPIOnlySignal extends NativeAgoraAPI {
    private static final int ERR_INVALID_APP_ID = 1;
    private static final int ERR_INVALID_ACCOUNT = 2;
    private static final int ERR_NOT_LOGGED_IN = 3;
    private static final int ERR_NOT_IN_CHANNEL = 4;
    private static AgoraAPIOnlySignal instance;
    private static int logins;

    private final String appId;
    private final Set<String> channels = new HashSet<>();
    private String account;
    private int uid;

    private AgoraAPIOnlySignal(String appId) { this.appId = appId; }

    /** The process's signaling client, for one app id at a time. */
    public static synchronized AgoraAPIOnlySignal getInstance(String appId) {
        if (instance == null || !instance.appId.equals(appId)) instance = new AgoraAPIOnlySignal(appId);
        return instance;
    }

    public void login2(String appId, String account, String token, int uid, String deviceID,
                       int retryTimeInS, int retryCount) {
        if (appId == null || !appId.equals(this.appId)) {
            deliver(c -> c.onLoginFailed(ERR_INVALID_APP_ID));
        } else if (account == null || account.trim().isEmpty()) {
            deliver(c -> c.onLoginFailed(ERR_INVALID_ACCOUNT));
        } else {
            this.account = account;
            this.uid = uid != 0 ? uid : new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
            final int loggedInUid = this.uid;
            final int fd = ++logins;
            deliver(c -> c.onLoginSuccess(loggedInUid, fd));
        }
    }

    public void channelJoin(String channelID) {
        if (channelID != null && !channelID.isEmpty()) channels.add(channelID);
    }

    public void channelLeave(String channelID) { channels.remove(channelID); }

    public void messageChannelSend(String channelID, String msg, String msgID) {
        if (account == null) {
            deliver(c -> c.onMessageSendError(msgID, ERR_NOT_LOGGED_IN));
        } else if (!channels.contains(channelID)) {
            deliver(c -> c.onMessageSendError(msgID, ERR_NOT_IN_CHANNEL));
        } else {
            final String from = account;
            final int fromUid = uid;
            deliver(c -> c.onMessageChannelReceive(channelID, from, fromUid, msg));
        }
    }
}

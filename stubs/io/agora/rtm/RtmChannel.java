// Stand-in for Agora RTM's RtmChannel (the SDK is not served here): its members are the clients
// of this process that joined the same channel id; a message reaches every other member.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtmChannel {
    private static final int ERR_NOT_LOGGED_IN = 101;
    private static final int ERR_NOT_JOINED = 102;
    private static final int ERR_EMPTY_MESSAGE = 1;
    private static final Map<String, List<RtmChannel>> MEMBERS = new HashMap<>();

    private final RtmClient client;
    private final String channelId;
    private final RtmChannelListener listener;
    private RtmChannelMember self;

    RtmChannel(RtmClient client, String channelId, RtmChannelListener listener) {
        this.client = client;
        this.channelId = channelId;
        this.listener = listener;
    }

    /**
     * Joining notifies no one in this stub, unlike Agora RTM, which reports a new member to the
     * others through onMemberJoined and onMemberCountUpdated; leave likewise sends no
     * onMemberLeft.
     */
    public void join(ResultCallback<Void> callback) {
        String userId = client.getUserId();
        if (userId == null) {
            client.fail(callback, ERR_NOT_LOGGED_IN, "join " + channelId + ": not logged in");
            return;
        }
        if (self == null) {
            self = new RtmChannelMember(userId);
            List<RtmChannel> members = MEMBERS.get(channelId);
            if (members == null) MEMBERS.put(channelId, members = new ArrayList<>());
            members.add(this);
        }
        client.succeed(callback);
    }

    public void leave(ResultCallback<Void> callback) {
        if (self == null) {
            client.fail(callback, ERR_NOT_JOINED, "not in " + channelId);
            return;
        }
        MEMBERS.get(channelId).remove(this);
        self = null;
        client.succeed(callback);
    }

    public void sendMessage(RtmMessage message, ResultCallback<Void> callback) {
        if (self == null) {
            client.fail(callback, ERR_NOT_JOINED, "not in " + channelId);
        } else if (message == null || message.getText() == null || message.getText().isEmpty()) {
            client.fail(callback, ERR_EMPTY_MESSAGE, "empty message");
        } else {
            final RtmChannelMember from = self;
            for (RtmChannel member : MEMBERS.get(channelId)) {
                if (member != this && member.listener != null) {
                    final RtmChannelListener to = member.listener;
                    client.main.post(() -> to.onMessageReceived(message, from));
                }
            }
            client.succeed(callback);
        }
    }
}

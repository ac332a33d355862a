// Stand-in for Agora RTM's RtmChannelListener (the SDK is not served here): what a channel
// member hears, called on the main thread.
package io.agora.rtm;

import java.util.List;

public interface RtmChannelListener {
    void onMemberCountUpdated(int memberCount);
    void onAttributesUpdated(List<RtmChannelAttribute> attributes);
    void onMessageReceived(RtmMessage message, RtmChannelMember member);
    void onImageMessageReceived(RtmImageMessage message, RtmChannelMember member);
    void onFileMessageReceived(RtmFileMessage message, RtmChannelMember member);
    void onMemberJoined(RtmChannelMember member);
    void onMemberLeft(RtmChannelMember member);
}

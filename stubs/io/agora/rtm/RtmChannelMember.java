// Stand-in for Agora RTM's RtmChannelMember (the SDK is not served here): a member's user id.
package io.agora.rtm;

public class RtmChannelMember {
    private final String userId;

    RtmChannelMember(String userId) { this.userId = userId; }
    public String getUserId() { return userId; }
}

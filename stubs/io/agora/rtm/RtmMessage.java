// Stand-in for Agora RTM's RtmMessage (the SDK is not served here): a text message.
package io.agora.rtm;

public class RtmMessage {
    static final int MESSAGE_TYPE_TEXT = 1;

    private final String text;

    RtmMessage(String text) { this.text = text; }
    public int getMessageType() { return MESSAGE_TYPE_TEXT; }
    public String getText() { return text; }
}

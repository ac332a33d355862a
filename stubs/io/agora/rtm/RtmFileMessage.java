// Stand-in for Agora RTM's RtmFileMessage (the SDK is not served here): only a parameter type of
// RtmChannelListener; the stand-in carries text messages only.
package io.agora.rtm;

public class RtmFileMessage {
}

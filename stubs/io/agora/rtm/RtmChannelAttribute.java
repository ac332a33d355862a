// Stand-in for Agora RTM's RtmChannelAttribute (the SDK is not served here): only the element
// type of RtmChannelListener.onAttributesUpdated; the stand-in keeps no channel attributes.
package io.agora.rtm;

public class RtmChannelAttribute {
}

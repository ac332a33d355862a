// Stand-in for Agora RTM's RtmClientListener (the SDK is not served here): only the type of
// createInstance's listener argument, which the app passes as null.
package io.agora.rtm;

public interface RtmClientListener {
}

// Stand-in for OpenTok's Connection (the SDK's native code can't load here): a client's
// connection to a session; the app compares them to tell its own signals from others'.
package com.opentok.android;

public class Connection {
    private final String connectionId;

    Connection(String connectionId) { this.connectionId = connectionId; }

    @Override
    public String toString() { return "Connection " + connectionId; }
}

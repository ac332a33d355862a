// Stand-in for OpenTok's OpentokError (the SDK's native code can't load here): an error message.
package com.opentok.android;

public class OpentokError {
    private final String message;

    OpentokError(String message) { this.message = message; }
    public String getMessage() { return message; }
}

// Stand-in for OpenTok's Stream (the SDK's native code can't load here): a stream's name and
// whether it carries a camera or a shared screen.
package com.opentok.android;

public class Stream {

    public enum StreamVideoType { StreamVideoTypeCamera, StreamVideoTypeScreen }

    private final String name;
    private final StreamVideoType videoType;

    Stream(String name, StreamVideoType videoType) {
        this.name = name;
        this.videoType = videoType;
    }

    public String getName() { return name; }
    public StreamVideoType getStreamVideoType() { return videoType; }
}

// Stand-in for Agora RTC's VideoEncoderConfiguration (the SDK's native code can't run here): the
// local video's size, frame rate, bitrate (0 = standard) and orientation.
package io.agora.rtc.video;

public class VideoEncoderConfiguration {
    public static final int STANDARD_BITRATE = 0;
    public static final VideoDimensions VD_640x360 = new VideoDimensions(640, 360);

    public enum FRAME_RATE { FRAME_RATE_FPS_15 }

    public enum ORIENTATION_MODE { ORIENTATION_MODE_FIXED_PORTRAIT }

    public static class VideoDimensions {
        final int width;
        final int height;

        VideoDimensions(int width, int height) { this.width = width; this.height = height; }
    }

    private final String description;

    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate,
                                     ORIENTATION_MODE orientationMode) {
        description = dimensions.width + "x" + dimensions.height + " " + frameRate + " bitrate "
                + (bitrate == STANDARD_BITRATE ? "standard" : bitrate + " kbps") + " " + orientationMode;
    }

    @Override
    public String toString() { return description; }
}

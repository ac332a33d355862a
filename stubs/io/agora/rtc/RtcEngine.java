// Stand-in for Agora RTC's RtcEngine (the SDK's native code can't run here): one engine at a time,
// no network or media. joinChannel answers onJoinChannelSuccess with the given or an assigned
// uid; a muted uid's bound view hides; the call log (setLogFilter 0 stops it) is "uploaded" to
// the app's files directory. Callbacks come on the main thread; remote events: call the handler.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.*;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class RtcEngine {
    private static RtcEngine instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final File filesDir;
    private final IRtcEngineEventHandler handler;
    private final StringBuilder log = new StringBuilder();
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    private int logFilter = 15;
    private boolean destroyed;
    private String channel;

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        filesDir = context.getFilesDir();
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (context == null || appId == null || appId.trim().isEmpty()) {
            throw new IllegalArgumentException("RtcEngine.create needs a context and an app id");
        }
        destroy();
        instance = new RtcEngine(context, handler);
        return instance;
    }

    public static synchronized void destroy() {
        if (instance == null) return;
        instance.leaveChannel();
        instance.destroyed = true;
        instance = null;
    }

    public static SurfaceView CreateRendererView(Context context) { return new SurfaceView(context); }
    public void setLogFilter(int filter) { logFilter = filter; }
    /**
     * Video and audio switches only add a log line in this stub, unlike Agora RTC, which starts or
     * stops capture, sending and rendering.
     */
    public void enableVideo() { log("video on"); }
    public void disableVideo() { log("video off"); }
    public void disableAudio() { log("audio off"); }
    public void setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) { log("encoder " + configuration); }
    public void setupLocalVideo(VideoCanvas canvas) { log("local view " + canvas.view); }

    public void setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvases.put(canvas.uid, canvas);
        log("remote view of " + canvas.uid);
    }

    /**
     * Agora RTC stops or resumes receiving the uid's video and leaves the view's visibility to the
     * app; this stub receives nothing and only toggles the view.
     */
    public void muteRemoteVideoStream(int uid, boolean muted) {
        VideoCanvas canvas = remoteCanvases.get(uid);
        if (canvas != null && canvas.view != null) canvas.view.setVisibility(muted ? View.INVISIBLE : View.VISIBLE);
        log("remote video of " + uid + (muted ? " muted" : " unmuted"));
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (destroyed) return -7;
        if (channelName == null || channelName.isEmpty()) return -2;
        final int uid = optionalUid != 0 ? optionalUid : new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        final long start = SystemClock.elapsedRealtime();
        channel = channelName;
        log("joined " + channelName + " as " + uid);
        main.post(() -> {
            if (!destroyed && channelName.equals(channel) && handler != null) {
                handler.onJoinChannelSuccess(channelName, uid, (int) (SystemClock.elapsedRealtime() - start));
            }
        });
        return 0;
    }

    public void leaveChannel() {
        if (channel == null) return;
        log("left " + channel);
        channel = null;
        remoteCanvases.clear();
    }

    /**
     * Writes the recorded log to a file in the app's files directory in this stub, unlike Agora
     * RTC, which sends its log to Agora's servers; the failure reason passed on is 1 here.
     */
    public String uploadLogFile() {
        if (destroyed) return null;
        final String requestId = UUID.randomUUID().toString();
        final boolean success = write(new File(filesDir, "agora-rtc-" + requestId + ".log"));
        main.post(() -> { if (handler != null) handler.onUploadLogResult(requestId, success, success ? 0 : 1); });
        return requestId;
    }

    private boolean write(File file) {
        try (Writer out = new FileWriter(file)) {
            out.write(log.toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void log(String line) {
        if (logFilter != 0 && !destroyed) log.append(SystemClock.elapsedRealtime()).append(' ').append(line).append('\n');
    }
}

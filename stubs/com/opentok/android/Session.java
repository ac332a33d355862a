// Stand-in for OpenTok's Session (the SDK's native code can't load here), no network: connect
// checks its arguments and answers onConnected; a signal comes back to this session's own
// SignalListener with its own connection; publish/subscribe answer through their listeners;
// disconnect ends them, then onDisconnected; onPause hides the video views until onResume.
// Callbacks come on the main thread; the remote side is played by calling the app's listeners.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);
        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);
        void onReconnected(Session session);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public static class Builder {
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() { return new Session(apiKey, sessionId); }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private final String sessionId;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private ReconnectionListener reconnectionListener;
    private SignalListener signalListener;
    private Connection connection;
    private PublisherKit publisher;
    private Stream published;
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    Session(String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) { sessionListener = listener; }
    public void setConnectionListener(ConnectionListener listener) { connectionListener = listener; }
    public void setReconnectionListener(ReconnectionListener listener) { reconnectionListener = listener; }
    public void setSignalListener(SignalListener listener) { signalListener = listener; }

    /** This session's own connection while connected, else null. */
    public Connection getConnection() { return connection; }

    /**
     * In this stub, connect opens no network link: it creates a connection with a random id
     * locally and posts onConnected. OpenTok's Session instead connects to its servers using the
     * token.
     */
    public void connect(String token) {
        if (connection != null) return;
        if (isEmpty(apiKey) || isEmpty(sessionId) || isEmpty(token)) {
            error("Connect failed: api key, session id and token are required");
            return;
        }
        connection = new Connection(UUID.randomUUID().toString());
        main.post(() -> { if (sessionListener != null) sessionListener.onConnected(this); });
    }

    /**
     * Here a signal reaches only this session's own SignalListener, with this session's connection
     * as the sender. In OpenTok, a signal with no target goes to every client connected to the
     * session.
     */
    public void sendSignal(String type, String data) {
        final Connection from = connection;
        if (from == null) error("Signal not sent: the session is not connected");
        else main.post(() -> { if (signalListener != null) signalListener.onSignalReceived(this, type, data, from); });
    }

    public void publish(PublisherKit p) {
        if (p == null) return;
        if (connection == null) {
            final OpentokError error = new OpentokError("Publish failed: the session is not connected");
            main.post(() -> { if (p.listener != null) p.listener.onError(p, error); });
            return;
        }
        final Stream stream = new Stream(null, Stream.StreamVideoType.StreamVideoTypeCamera);
        publisher = p;
        published = stream;
        main.post(() -> { if (p.listener != null) p.listener.onStreamCreated(p, stream); });
    }

    /** The subscription starts, and the stand-in's blank frame is its first video data. */
    public void subscribe(SubscriberKit s) {
        if (s == null) return;
        if (connection == null) {
            final OpentokError error = new OpentokError("Subscribe failed: the session is not connected");
            main.post(() -> { if (s.listener != null) s.listener.onError(s, error); });
            return;
        }
        subscribers.add(s);
        main.post(() -> { if (s.listener != null) s.listener.onConnected(s); });
        main.post(() -> { if (s.videoListener != null) s.videoListener.onVideoDataReceived(s); });
    }

    public void disconnect() {
        if (connection == null) return;
        final PublisherKit p = publisher;
        final Stream stream = published;
        if (p != null) main.post(() -> { if (p.listener != null) p.listener.onStreamDestroyed(p, stream); });
        for (SubscriberKit s : subscribers) main.post(() -> { if (s.listener != null) s.listener.onDisconnected(s); });
        publisher = null;
        published = null;
        subscribers.clear();
        connection = null;
        main.post(() -> { if (sessionListener != null) sessionListener.onDisconnected(this); });
    }

    public void onPause() { setVideoPaused(true); }
    public void onResume() { setVideoPaused(false); }

    private void setVideoPaused(boolean paused) {
        if (publisher != null) publisher.getRenderer().setPaused(paused);
        for (SubscriberKit subscriber : subscribers) subscriber.getRenderer().setPaused(paused);
    }

    private void error(String message) {
        final OpentokError error = new OpentokError(message);
        main.post(() -> { if (sessionListener != null) sessionListener.onError(this, error); });
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}

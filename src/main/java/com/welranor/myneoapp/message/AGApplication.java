package com.welranor.myneoapp.message;

import android.content.Context;

import com.welranor.myneoapp.R;

import io.agora.AgoraAPIOnlySignal;

/**
 * Holds the process's client of the older Agora signaling for the live screen (DummyStreaming),
 * made for the project's Agora app id (string agora_app_id, the id the screen logs in with).
 * The first call, with a context, makes it; later calls and mInstance return the same one.
 */
public class AGApplication {
    public static AGApplication mInstance;

    private final AgoraAPIOnlySignal mAgoraAPI;

    private AGApplication(Context context) {
        mAgoraAPI = AgoraAPIOnlySignal.getInstance(context.getString(R.string.agora_app_id));
    }

    public static synchronized AGApplication getMInstance(Context context) {
        if (mInstance == null) mInstance = new AGApplication(context.getApplicationContext());
        return mInstance;
    }

    public static AGApplication getMInstance() {
        return mInstance;
    }

    public AgoraAPIOnlySignal getmAgoraAPI() {
        return mAgoraAPI;
    }
}

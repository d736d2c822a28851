package com.iflytek.aftts.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.iflytek.aftts.IAFTTSService;
import com.iflytek.aftts.ITtsListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TTS service, the other program that answers the action
 * com.iflytek.autofly.AFTtsService; it is no speech engine. It "speaks" a text word by word, one
 * word a step on the main looper, and reports progress as the percent of the words done.
 */
public class StubTtsService extends Service {

    public static final long STEP_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** What each session is playing. */
    private final Map<String, Playback> playing = new HashMap<>();
    private int lastSessionId;

    private final class Playback implements Runnable {
        final int words;
        final ITtsListener listener;
        int done;

        Playback(String text, ITtsListener listener) {
            this.words = text.trim().split("\\s+").length;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                done++;
                listener.onProgress(done * 100 / words);
                if (done < words) {
                    handler.postDelayed(this, STEP_MS);
                } else {
                    playing.values().remove(this);
                    listener.onPlayCompleted();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private final IAFTTSService.Stub binder = new IAFTTSService.Stub() {

        @Override
        public String sessionBegin() {
            return "session-" + (++lastSessionId);
        }

        @Override
        public void startSpeak(String text, ITtsListener listener, String sessionId) throws RemoteException {
            halt(sessionId);
            Playback playback = new Playback(text, listener);
            playing.put(sessionId, playback);
            listener.onPlayBegin();
            handler.postDelayed(playback, STEP_MS);
        }

        @Override
        public void pauseSpeak(String sessionId) {
            halt(sessionId);
        }

        @Override
        public void resumeSpeak(String sessionId) {
            Playback playback = halt(sessionId);
            if (playback != null) {
                handler.postDelayed(playback, STEP_MS);
            }
        }

        @Override
        public void stopSpeak(String sessionId) throws RemoteException {
            Playback playback = halt(sessionId);
            if (playback != null) {
                playing.remove(sessionId);
                playback.listener.onPlayInterrupted();
            }
        }

        @Override
        public void SessionEnd(String sessionId) {
            halt(sessionId);
            playing.remove(sessionId);
        }
    };

    /** Holds the session's playback, if any, and returns it. */
    private Playback halt(String sessionId) {
        Playback playback = playing.get(sessionId);
        if (playback != null) {
            handler.removeCallbacks(playback);
        }
        return playback;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

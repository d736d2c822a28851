/*
 * Drives the AFTTSPlayer singleton against services installed with SpeakExample.install. Either a
 * Recorder logs each service call with its session id, or the word-stepping StubTtsService plays
 * text and a Listener records its callbacks. Time only moves when a test calls advance or
 * playToEnd on the main looper, so the connect callback and each playback step run at those
 * points. The tests check which calls reach the service and in what order, which callbacks are
 * heard, and the error code each player call returns once the service is gone, unbound or
 * throwing.
 */
package com.iflytek.aftts;

import static com.iflytek.aftts.SpeakExample.advance;
import static com.iflytek.aftts.SpeakExample.install;
import static com.iflytek.aftts.SpeakExample.playToEnd;
import static com.iflytek.aftts.SpeakExample.stubService;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.IBinder;
import android.os.RemoteException;

import com.iflytek.aftts.SpeakExample.Listener;
import com.iflytek.aftts.stubs.StubTtsService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AFTTSPlayerTest {

    /** Records each call with its session; throws RemoteException when failing. */
    static class Recorder extends IAFTTSService.Stub {
        final List<String> calls = new ArrayList<>();
        boolean failing;

        /**
         * The call is recorded before it throws, so a failing call still shows in calls.
         */
        void call(String call) throws RemoteException {
            calls.add(call);
            if (failing) {
                throw new RemoteException();
            }
        }

        /**
         * The id is "s" plus the number of calls recorded so far. A fresh Recorder answers "s1";
         * after four other calls it would answer "s6".
         */
        @Override public String sessionBegin() { calls.add("sessionBegin"); return "s" + calls.size(); }
        @Override public void startSpeak(String text, ITtsListener listener, String id) throws RemoteException { call("startSpeak " + text + " " + id); }
        @Override public void pauseSpeak(String id) throws RemoteException { call("pauseSpeak " + id); }
        @Override public void resumeSpeak(String id) throws RemoteException { call("resumeSpeak " + id); }
        @Override public void stopSpeak(String id) throws RemoteException { call("stopSpeak " + id); }
        @Override public void SessionEnd(String id) throws RemoteException { call("SessionEnd " + id); }
    }

    private final Listener listener = new Listener();

    @Before
    public void newProcess() throws Exception {
        // The player is one a process: each test starts as a new process does, with none yet.
        Field instance = AFTTSPlayer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static AFTTSPlayer connect(IBinder service) {
        AFTTSPlayer player = AFTTSPlayer.getInstance(install(service));
        // Robolectric delivers onServiceConnected through the main looper, so the connection only
        // completes when the looper runs.
        advance(0);
        return player;
    }

    private static void assertDisconnected(AFTTSPlayer player) {
        // Each of the three calls must answer SERVICE_DISCONNECT without reaching a service.
        assertEquals(AFTTSError.SERVICE_DISCONNECT, player.pause());
        assertEquals(AFTTSError.SERVICE_DISCONNECT, player.resume());
        assertEquals(AFTTSError.SERVICE_DISCONNECT, player.stop());
    }

    @Test
    public void connectBeginsOneSessionThatEveryCallCarries() {
        Recorder service = new Recorder();
        AFTTSPlayer player = connect(service);
        // A different Context still gives the same player.
        assertSame(player, AFTTSPlayer.getInstance(new ContextWrapper(RuntimeEnvironment.getApplication())));
        player.speak("hi", listener);
        advance(0);
        player.pause();
        player.resume();
        player.stop();
        player.destroy();
        // One sessionBegin, and its id s1 is carried by every later call, up to SessionEnd from
        // destroy.
        assertEquals(asList("sessionBegin", "startSpeak hi s1", "pauseSpeak s1", "resumeSpeak s1",
                "stopSpeak s1", "SessionEnd s1"), service.calls);
    }

    @Test
    public void speakPlaysTheTextToItsEnd() {
        connect(stubService()).speak("one two", listener);
        playToEnd();
        // "one two" has two words, so progress goes 1*100/2 = 50 and then 2*100/2 = 100 before
        // completion.
        assertEquals(asList("onPlayBegin", "onProgress 50", "onProgress 100", "onPlayCompleted"), listener.heard);
    }

    @Test
    public void pauseHoldsPlaybackAndResumeGoesOnWhereItWasHeld() {
        AFTTSPlayer player = connect(stubService());
        player.speak("one two", listener);
        // One step plays the first word, which gives onProgress 50.
        advance(StubTtsService.STEP_MS);
        assertEquals(AFTTSError.OK, player.pause());
        // Ten seconds pass while paused with no new callback, since pausing removed the pending
        // step.
        advance(10_000);
        assertEquals(asList("onPlayBegin", "onProgress 50"), listener.heard);
        assertEquals(AFTTSError.OK, player.resume());
        playToEnd();
        assertEquals(asList("onPlayBegin", "onProgress 50", "onProgress 100", "onPlayCompleted"), listener.heard);
    }

    @Test
    public void stopEndsPlaybackAndInterrupts() {
        AFTTSPlayer player = connect(stubService());
        player.speak("one two", listener);
        advance(StubTtsService.STEP_MS);
        assertEquals(AFTTSError.OK, player.stop());
        playToEnd();
        // onPlayInterrupted comes after the first word and nothing follows it, because stopping
        // removed the step.
        assertEquals(asList("onPlayBegin", "onProgress 50", "onPlayInterrupted"), listener.heard);
    }

    @Test
    public void destroyEndsTheSessionUntilASpeakConnectsAgain() {
        AFTTSPlayer player = connect(stubService());
        player.speak("one two", listener);
        advance(StubTtsService.STEP_MS);
        player.destroy();
        // destroy leaves no bound service connection.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertDisconnected(player);
        playToEnd();
        // The session ends silently: no onPlayInterrupted and no further progress.
        assertEquals(asList("onPlayBegin", "onProgress 50"), listener.heard);
        player.speak("three", listener);
        advance(500);
        // Index 2 is the first callback for the new text, heard once a fresh bind and session have
        // been made for it.
        assertEquals("onPlayBegin", listener.heard.get(2));
    }

    @Test
    public void aLostServiceIsDroppedAndALaterSpeakRebinds() {
        AFTTSPlayer player = connect(stubService());
        // Plays the system's report that the service process was lost.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertDisconnected(player);
        player.speak("one", listener);
        advance(500);
        assertEquals(asList("onPlayBegin"), listener.heard);
    }

    @Test
    public void withNoServiceSpeakReportsDisconnectAfter500Ms() {
        AFTTSPlayer player = AFTTSPlayer.getInstance(RuntimeEnvironment.getApplication());
        player.speak("one", listener);
        advance(499);
        assertTrue(listener.heard.isEmpty());
        advance(1);
        // The error arrives at exactly 500 ms, not at 499.
        assertEquals(asList("onError " + AFTTSError.SERVICE_DISCONNECT), listener.heard);
        assertDisconnected(player);
    }

    @Test
    public void aThrowingServiceGivesAidlExceptionAndARebind() {
        Recorder service = new Recorder();
        AFTTSPlayer player = connect(service);
        service.failing = true;
        assertEquals(AFTTSError.AIDL_EXCEPTION, player.pause());
        assertEquals(AFTTSError.AIDL_EXCEPTION, player.resume());
        assertEquals(AFTTSError.AIDL_EXCEPTION, player.stop());
        advance(0);
        // Each rebind connects again and begins a session.
        assertEquals(4, Collections.frequency(service.calls, "sessionBegin"));
    }
}

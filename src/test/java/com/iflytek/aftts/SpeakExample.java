/*
 * Sets up what the tests share. install registers a service for ACTION in Robolectric's package
 * manager and maps the bind intent to a given binder. stubService returns the binder of
 * StubTtsService, and advance and playToEnd move the main looper's clock. run, itself a test,
 * speaks each text from the texts property, pausing after one step and resuming a second later. It
 * then speaks the first text again, stops it and destroys the player, printing each returned code
 * and each callback.
 */
package com.iflytek.aftts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.iflytek.aftts.stubs.StubTtsService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: Robolectric stands in for the device, the stand-in service in stubs/ for the TTS
 * service, and an app speaks the texts given by -Dtexts="first text|second text".
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakExample {

    /**
     * The service is registered under this action, and the bind mapping only matches an intent
     * with this action and package.
     */
    static final String ACTION = "com.iflytek.autofly.AFTtsService";

    /** Prints every callback it hears and keeps it for the tests. */
    static class Listener extends ITtsListener.Stub {
        final List<String> heard = new ArrayList<>();

        void hear(String callback) {
            System.out.println(callback);
            heard.add(callback);
        }

        @Override public void onProgress(int progress) { hear("onProgress " + progress); }
        @Override public void onPlayBegin() { hear("onPlayBegin"); }
        @Override public void onPlayCompleted() { hear("onPlayCompleted"); }
        @Override public void onPlayInterrupted() { hear("onPlayInterrupted"); }
        @Override public void onError(int code) { hear("onError " + code); }
    }

    /** Installs a service answering ACTION, as Android does for the TTS app, and returns the app. */
    static Application install(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.iflytek.autofly", "AFTtsService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ACTION));
        // Robolectric hands out the binder only for a bind intent that is equal to this one, with
        // the same action and package.
        Intent bind = new Intent(ACTION).setPackage(name.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
        return app;
    }

    static IBinder stubService() {
        return Robolectric.setupService(StubTtsService.class).onBind(null);
    }

    static void advance(long ms) {
        // Runs every task due within ms and moves the clock that far; advance(0) runs only the
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper run until nothing more is scheduled. */
    static void playToEnd() {
        // A zero time means nothing is scheduled. runOneTask jumps the clock to the next task, so
        // a task that kept re-posting itself forever would never let this loop end.
        while (!shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void run() {
        AFTTSPlayer player = AFTTSPlayer.getInstance(install(stubService()));
        advance(0);
        Listener listener = new Listener();
        // The property is split on a literal bar; "a|b" gives two texts, and with no property set
        // there is one default text.
        String[] texts = System.getProperty("texts", "hello from the example").split("\\|");
        for (String text : texts) {
            System.out.println("speak: " + text);
            player.speak(text, listener);
            advance(StubTtsService.STEP_MS);
            System.out.println("pause: " + player.pause());
            advance(1000);
            System.out.println("resume: " + player.resume());
            playToEnd();
        }
        System.out.println("speak: " + texts[0]);
        player.speak(texts[0], listener);
        advance(StubTtsService.STEP_MS);
        System.out.println("stop: " + player.stop());
        player.destroy();
        // After destroy, pause prints the SERVICE_DISCONNECT code, as assertDisconnected checks in
        // the tests.
        System.out.println("after destroy, pause: " + player.pause());
    }
}

/*
 * The host's part that Android does by itself and Robolectric does not: it launches the app from
 * the manifest's launcher intent, binds the local RBLService, starts the activity that an
 * activity asked for, plays the speech engine's start-up and runs the clock. Nothing more.
 */
package com.torsadex.sweetdreams.sweetdreams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public final class Host {

    private Host() {
    }

    /** Launches the activity that the manifest names for the launcher, as the home screen does. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /**
     * The user's way in: the app launched, Connect pressed, then the Chat it asked for started with
     * RBLService bound as Android binds it, the speech engine ready and its link up.
     */
    public static ActivityController<Chat> openChat() throws ClassNotFoundException {
        Activity main = launch().get();
        main.findViewById(R.id.connetti).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null || !Chat.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected Chat to be started, got " + next);
        }
        bindRBLService();
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, next).setup();
        speechReady(chat.get());
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    public static void bindRBLService() {
        Application app = RuntimeEnvironment.getApplication();
        RBLService service = Robolectric.setupService(RBLService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RBLService.class), service.onBind(new Intent(app, RBLService.class)));
        // Android calls onServiceDisconnected only when the service's process dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The speech engine reports that it is ready, as Android's does after start-up. */
    public static void speechReady(Chat chat) {
        // Always reports SUCCESS at once, unlike Android's engine, which calls onInit later by
        // itself and can report ERROR.
        shadowOf(chat.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

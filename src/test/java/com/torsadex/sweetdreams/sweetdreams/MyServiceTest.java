/*
 * Puts Chat in the background, then taps buttons of its notification by inflating the
 * notification's RemoteViews and clicking them, which fires their PendingIntents. The service
 * start this records is then run by hand with Robolectric. The tests check the request stored in
 * MyPref and what Chat's poll does with it.
 */
package com.torsadex.sweetdreams.sweetdreams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The notification's buttons, tapped while the screen is left, reach the shield at the next poll. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SofaShield shield;

    @Before
    public void leaveTheScreen() throws Exception {
        shield = new SofaShield();
        Host.openChat().pause();
    }

    /** Taps a button of the notification; Android then runs the service its PendingIntent names. */
    private void tapNotification(int button) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 2345345 is the id the test expects Chat's notification to be posted under.
        Notification notification = shadowOf(manager).getNotification(2345345);
        // Cleared so that the next started service can only come from this click.
        shadowOf(app).clearStartedServices();
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(button).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
    }

    private String request() {
        // The same file and key that MyService writes; null when nothing is stored.
        return app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("textdata", null);
    }

    @Test
    public void eachButtonSendsItsCommandAtTheNextPoll() {
        int[] buttons = {R.id.buttonNotif, R.id.button4doff, R.id.riscon, R.id.riscoff};
        String[] commands = {"U", "u", "r", "S"};
        String[] toasts = {"4D ON", "4D OFF", "Riscaldamento ON", "Riscaldamento OFF"};
        for (int i = 0; i < buttons.length; i++) {
            tapNotification(buttons[i]);
            // 6000 ms covers at least one three-second poll; after it, the command has been sent
            // exactly once, its toast shown and the request reset to niente.
            Host.runFor(6000);
            assertEquals(1, Collections.frequency(shield.commands, commands[i]));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals("niente", request());
        }
    }

    @Test
    public void aRequestIsSentOnlyOnce() {
        tapNotification(R.id.buttonNotif);
        // The stored request is 2 rather than the command itself; 15 s spans several polls, yet U
        // goes out once, so the first poll that handles the request consumes it.
        assertEquals("2", request());
        Host.runFor(15000);
        assertEquals(1, Collections.frequency(shield.commands, "U"));
    }
}

/*
 * Runs Chat against SofaShield through the real RBLService that Host.openChat binds, then advances
 * main-looper time to check timing. Times add up from the end of openChat: start-up frames come
 * near four seconds, a poll every three seconds, and the reconnect prompt after about ten silent
 * seconds. trapExit lets tests cover paths that call System.exit without ending the test JVM; each
 * caller restores the old manager in finally.
 */
package com.torsadex.sweetdreams.sweetdreams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;

/** The BLE link through RBLService: it comes up, the start-up frames, the watch and leaving. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private SofaShield shield;
    private ActivityController<Chat> controller;
    private Chat chat;

    @Before
    public void open() throws Exception {
        shield = new SofaShield();
        controller = Host.openChat();
        chat = controller.get();
    }

    /** Turns System.exit into a SecurityException; returns the manager to put back. */
    private static SecurityManager trapExit() {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // checkPermission is left empty so that only exit is refused and every other check
            // passes.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        return old;
    }

    private static String log(Chat chat) {
        return ((TextView) chat.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void linkConnectsAndTurnsOnTheShieldsReplies() {
        assertTrue(shadowOf(shield.link).isConnected());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(shield.link).getLatestWrittenBytes());
    }

    @Test
    public void startUpSendsVThenY() {
        Host.runFor(3900);
        assertEquals(Collections.emptyList(), shield.commands);
        // The first frame, v, goes out between 3900 and 4100 ms after opening; V and y follow
        // within the next second.
        Host.runFor(200);
        assertEquals(Arrays.asList("v"), shield.commands);
        Host.runFor(1000);
        assertEquals(Arrays.asList("v", "V", "y"), shield.commands);
    }

    @Test
    public void watchPollsEveryThreeSecondsWhileTheShieldAnswers() {
        Host.runFor(14100);
        // After the start-up V, polls at three-second steps add three more by 14.1 s, and each V
        // draws one C reply, hence four V and CCCC.
        assertEquals(Arrays.asList("v", "V", "y", "V", "V", "V"), shield.commands);
        assertEquals("CCCC", log(chat));
        assertEquals(View.GONE, chat.findViewById(R.id.sfconnesionepersa).getVisibility());
    }

    @Test
    public void watchShowsReconnectAfterTwoSilentRoundsAndReconnectGoesBack() {
        shield.answering = false;
        // With the shield silent, the reconnect views are still hidden at 9.9 s and shown by 10.1
        // s.
        Host.runFor(9900);
        assertEquals(View.GONE, chat.findViewById(R.id.connetti2).getVisibility());
        Host.runFor(200);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.sfconnesionepersa).getVisibility());
        Host.runFor(10000);
        // Over 20.1 s only one poll follows the start-up frames, so no further V goes out once the
        // prompt is up.
        assertEquals(Arrays.asList("v", "V", "y", "V"), shield.commands);

        Finger.tap(chat.findViewById(R.id.connetti2));
        Intent back = shadowOf(chat).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings back the MainActivity already under Chat instead of
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    @Test
    public void backDisconnectsClosesTheLinkAndEndsTheProcess() {
        SecurityManager old = trapExit();
        try {
            chat.onBackPressed();
            // Reached only if onBackPressed returns normally; the trapped exit arrives as a
            // SecurityException carrying the status.
            fail("Back must end the process");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // The link is disconnected and closed even though exit was called, so teardown happens
        // before the exit.
        assertFalse(shadowOf(shield.link).isConnected());
        assertTrue(shadowOf(shield.link).isClosed());
    }

    @Test
    public void turningTheScreenKeepsTheProcessAndLinksTheNewScreen() {
        SecurityManager old = trapExit();
        try {
            // Exit stays trapped, so an exit during recreation would surface here as an exception
            // instead of ending the JVM.
            controller.recreate();
        } finally {
            System.setSecurityManager(old);
        }
        Chat turned = controller.get();
        Host.runFor(14100);
        // startsWith allows further replies; four C replies and a hidden sfconnesionepersa show
        // that the new screen receives the shield's replies.
        assertTrue(log(turned).startsWith("CCCC"));
        assertEquals(View.GONE, turned.findViewById(R.id.sfconnesionepersa).getVisibility());
    }

    @Test
    public void aSofaSwitchedOffShowsReconnectInsteadOfCrashing() {
        Intent intent = new Intent().putExtra("EXTRA_DEVICE_ADDRESS", "C8:FD:19:4A:10:02");
        // Built directly with an address other than SofaShield.ADDRESS, so the link never comes
        // up; by 10.1 s the reconnect button is shown and nothing has thrown.
        Chat unlinked = Robolectric.buildActivity(Chat.class, intent).setup().get();
        Host.runFor(10100);
        assertEquals(View.VISIBLE, unlinked.findViewById(R.id.connetti2).getVisibility());
    }

    @Test
    public void withoutBluetoothChatCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Intent intent = new Intent().putExtra("EXTRA_DEVICE_ADDRESS", SofaShield.ADDRESS);
        Host.bindRBLService();
        Chat alone = Robolectric.buildActivity(Chat.class, intent).setup().get();
        // runFor(0) runs what is already queued without advancing the clock, which is enough for
        // Chat to finish itself.
        Host.runFor(0);
        assertTrue(alone.isFinishing());
    }
}

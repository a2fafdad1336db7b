/*
 * Presses remote buttons in Chat and compares, in order, the frames that SofaShield records. Every
 * test stays inside the first four seconds after opening, before the first start-up frame seen in
 * LinkTest. The longest test, six taps of 400 ms each, uses 2400 ms, so shield.commands holds only
 * button frames.
 */
package com.torsadex.sweetdreams.sweetdreams;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The remote's buttons, pressed before the start-up frames go out, reach the shield. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    private SofaShield shield;
    private Chat chat;

    @Before
    public void open() throws Exception {
        shield = new SofaShield();
        chat = Host.openChat().get();
    }

    private void tap(int id) {
        Finger.tap(chat.findViewById(id));
        Host.runFor(400);
    }

    private void submenu(int id) {
        tap(R.id.button9);
        tap(id);
    }

    @Test
    public void heatingLevels() {
        submenu(R.id.button7);
        tap(R.id.button20);
        tap(R.id.button21);
        tap(R.id.button23);
        tap(R.id.button22);
        // One frame per tap, in tap order: button20, button21, button23 and button22 give x, X, w
        // and Y.
        assertEquals(Arrays.asList("x", "X", "w", "Y"), shield.commands);
    }

    @Test
    public void fourDOnAndOffWhileTheUnusedLevelsStayInert() {
        submenu(R.id.button10);
        tap(R.id.button21);
        tap(R.id.button23);
        tap(R.id.button20);
        tap(R.id.button22);
        // Four taps give only two frames: in this submenu, button20 and button22 send nothing.
        assertEquals(Arrays.asList("U", "u"), shield.commands);
    }

    @Test
    public void bluetoothAudioButtonsBothSendP() {
        submenu(R.id.button11);
        tap(R.id.button21);
        tap(R.id.button23);
        assertEquals(Arrays.asList("p", "p"), shield.commands);
    }

    @Test
    public void forwardAndBackWhileHeld() {
        Finger.down(chat.findViewById(R.id.button3));
        // No clock time runs between touches, so each frame is expected at once: q on press, R on
        // release, then o and P for button2.
        assertEquals(Arrays.asList("q"), shield.commands);
        Finger.up(chat.findViewById(R.id.button3));
        Finger.down(chat.findViewById(R.id.button2));
        Finger.up(chat.findViewById(R.id.button2));
        assertEquals(Arrays.asList("q", "R", "o", "P"), shield.commands);
    }
}

/*
 * Checks how Chat shows the shield's replies. Each tap that draws a reply is followed by
 * runFor(0), which delivers the reply without moving the clock. The indicator's background
 * resource and the last text spoken by chat.tts can then be checked before and after any delay:
 * heating is spoken about a second later, 4D at once.
 */
package com.torsadex.sweetdreams.sweetdreams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The shield's replies: the log, the indicators and the spoken phrases. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {

    private ActivityController<Chat> controller;
    private Chat chat;

    @Before
    public void open() throws Exception {
        new SofaShield();
        controller = Host.openChat();
        chat = controller.get();
    }

    private void tap(int id) {
        Finger.tap(chat.findViewById(id));
        Host.runFor(400);
    }

    private int indicator(int id) {
        // Compares the resource id that the background drawable was created from, not the image
        // itself.
        return shadowOf(chat.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String spoken() {
        return shadowOf(chat.tts).getLastSpokenText();
    }

    @Test
    public void heatingRepliesShowTheLevelAndSpeakItASecondLater() {
        tap(R.id.button9);
        tap(R.id.button7);
        int[][] levels = {{R.id.button23, R.mipmap.riscl}, {R.id.button21, R.mipmap.riscm},
                {R.id.button20, R.mipmap.risch}, {R.id.button22, R.mipmap.sftransp}};
        String[] phrases = {"Riscaldamento al minimo", "Riscaldamento medio", "Riscaldamento al massimo", "Riscaldamento spento"};
        // For each pair, tapping the button sets the heating indicator's image, and 1.1 s later
        // the matching entry of phrases is spoken; button23 gives riscl, and the four replies log
        // A, a, B and b.
        for (int i = 0; i < levels.length; i++) {
            Finger.tap(chat.findViewById(levels[i][0]));
            Host.runFor(0);
            assertEquals(levels[i][1], indicator(R.id.riscacc));
            Host.runFor(1100);
            assertEquals(phrases[i], spoken());
        }
        // the start-up poll's "C" replies come in between
        assertEquals("AaBb", ((TextView) chat.findViewById(R.id.textView)).getText().toString().replace("C", ""));
    }

    @Test
    public void fourDRepliesSetTheIndicatorAndSpeakAtOnce() {
        tap(R.id.button9);
        tap(R.id.button10);
        Finger.tap(chat.findViewById(R.id.button21));
        // Speech is checked right after runFor(0), so for 4D it must come without any delay.
        Host.runFor(0);
        assertEquals(R.mipmap.d4acc, indicator(R.id.d4acc));
        assertEquals("4 di acceso", spoken());
        Finger.tap(chat.findViewById(R.id.button23));
        Host.runFor(0);
        assertEquals(R.mipmap.sftransp, indicator(R.id.d4acc));
        assertEquals("4 di spento", spoken());
    }

    @Test
    public void repliesAreStillSpokenAfterTheScreenWasLeft() {
        // The screen goes through a full leave and return, and the speech engine's ready report is
        // played again before the taps.
        controller.pause().stop().restart().start().resume();
        Host.speechReady(chat);
        tap(R.id.button9);
        tap(R.id.button10);
        Finger.tap(chat.findViewById(R.id.button21));
        Host.runFor(0);
        assertEquals("4 di acceso", spoken());
        // The indicator stays visible after the return.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.d4acc).getVisibility());
    }
}

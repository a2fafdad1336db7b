/*
 * Opens Chat the way a user does, through Host.openChat, and checks only its screen: which views
 * start shown, how the + button toggles the menu and submenu, the info dialog and the browser
 * intent. Taps go through Finger, which fails on hidden views. Each tap is followed by 400 ms of
 * main-looper time so that work the tap posts has run before the asserts.
 */
package com.torsadex.sweetdreams.sweetdreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen's own jobs: it opens, the menus open and close, info and the shop link. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Every entry of the main menu; hidden until + is tapped, and hidden again by a second + or by
     * opening a submenu.
     */
    private static final int[] MAIN_MENU = {R.id.button19, R.id.button7, R.id.button14, R.id.button10, R.id.button15,
            R.id.button11, R.id.button16, R.id.button13, R.id.button18, R.id.button12, R.id.button17};
    private static final int[] SUBMENU = {R.id.sfnero2, R.id.button20, R.id.button21, R.id.button23, R.id.button22};

    private Chat chat;

    @Before
    public void open() throws Exception {
        // Not kept: it is built only so that the Connect tap inside openChat finds a device,
        // without which openChat throws.
        new SofaShield();
        chat = Host.openChat().get();
    }

    private void assertShown(int visibility, int... ids) {
        for (int id : ids) {
            // The view's resource entry name is the failure message, so a failing id is reported
            // by name rather than by number.
            assertEquals(chat.getResources().getResourceEntryName(id), visibility, chat.findViewById(id).getVisibility());
        }
    }

    private void tap(int id) {
        Finger.tap(chat.findViewById(id));
        Host.runFor(400);
    }

    @Test
    public void opensLaidOutWithTheMenusHidden() {
        TextView log = chat.findViewById(R.id.textView);
        assertNotNull(log.getLayout());
        assertTrue(log.getWidth() > 0);
        assertShown(View.VISIBLE, R.id.button9, R.id.button3, R.id.button2, R.id.riscacc, R.id.d4acc);
        assertShown(View.GONE, MAIN_MENU);
        assertShown(View.GONE, SUBMENU);
        assertShown(View.GONE, R.id.sfconnesionepersa, R.id.connetti2);
    }

    @Test
    public void plusOpensTheMenuAndMinusClosesMenuAndSubmenu() {
        tap(R.id.button9);
        assertShown(View.VISIBLE, MAIN_MENU);
        tap(R.id.button9);
        assertShown(View.GONE, MAIN_MENU);

        tap(R.id.button9);
        // Opening a submenu hides the main menu, and the next + then closes the submenu too
        // instead of reopening the main menu.
        tap(R.id.button7);
        assertShown(View.GONE, MAIN_MENU);
        assertShown(View.VISIBLE, SUBMENU);
        tap(R.id.button9);
        assertShown(View.GONE, SUBMENU);
        assertShown(View.GONE, MAIN_MENU);
    }

    @Test
    public void infoShowsTheDialog() {
        tap(R.id.button9);
        tap(R.id.button13);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("INFO", shadowOf(dialog).getTitle());
        assertEquals("Progettazione e realizzazione Studio Esempio (Italy).", shadowOf(dialog).getMessage());
        // The looper runs for 100 ms so the dismissal completes before isShowing is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void linkOpensTheShopInABrowser() {
        tap(R.id.button9);
        tap(R.id.button12);
        // The link button starts an ACTION_VIEW intent for the shop address instead of showing
        // anything in the app.
        Intent browser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.sofa-store.example", browser.getDataString());
    }
}

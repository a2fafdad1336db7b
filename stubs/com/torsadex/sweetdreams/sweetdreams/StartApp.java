/*
 * The app's start here: Android is played by Robolectric, the sofa by the SofaShield stand-in.
 * Launches MainActivity from the launcher intent, presses Connect, opens the Chat it starts and
 * runs 15 s of the clock, then prints Chat's log and the commands the shield received.
 * Run it with: mvn -q test -Dtest=StartApp
 */
package com.torsadex.sweetdreams.sweetdreams;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SofaShield shield = new SofaShield();
        Chat chat = Host.openChat().get();
        Host.runFor(15000);
        System.out.println("Chat log: " + ((TextView) chat.findViewById(R.id.textView)).getText());
        System.out.println("Shield received: " + shield.commands);
    }
}

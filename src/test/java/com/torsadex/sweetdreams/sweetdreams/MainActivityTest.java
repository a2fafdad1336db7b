/*
 * Launches the manifest's launcher activity and clicks Connect directly with performClick. With a
 * SofaShield constructed, the scan finds it and Chat's intent carries its address and name.
 * Without one, the adapter counts as off, as the toast shows, and nothing starts.
 */
package com.torsadex.sweetdreams.sweetdreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void connectFindsTheShieldAndOpensChat() throws Exception {
        new SofaShield();
        Activity main = Host.launch().get();
        main.findViewById(R.id.connetti).performClick();

        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(SofaShield.ADDRESS, chat.getStringExtra("EXTRA_DEVICE_ADDRESS"));
        assertEquals(SofaShield.NAME, chat.getStringExtra("EXTRA_DEVICE_NAME"));
        // An empty list of active scans shows that the callback stopped the scan it was called
        // from.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectWithBluetoothOffOnlyTellsTheUser() throws Exception {
        Activity main = Host.launch().get();
        main.findViewById(R.id.connetti).performClick();

        assertEquals(main.getString(R.string.bluetooth_spento), ShadowToast.getTextOfLatestToast());
        // Null means that no activity was started at all.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

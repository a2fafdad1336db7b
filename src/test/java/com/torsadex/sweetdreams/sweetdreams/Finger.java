/*
 * Dispatches synthetic touch events at a view's centre, so both touch listeners and ordinary click
 * handling react. down fails the test when the view or any ancestor is not shown, and tap is
 * simply down followed by up.
 */
package com.torsadex.sweetdreams.sweetdreams;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A finger on the screen: it touches only what is shown. */
final class Finger {

    private Finger() {
    }

    static void down(View v) {
        assertTrue("not shown: " + v.getResources().getResourceEntryName(v.getId()), v.isShown());
        touch(v, MotionEvent.ACTION_DOWN);
    }

    static void up(View v) {
        touch(v, MotionEvent.ACTION_UP);
    }

    static void tap(View v) {
        down(v);
        up(v);
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }
}

package com.torsadex.sweetdreams.sweetdreams;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Started by the buttons of Chat's notification with the extra "DO". It leaves that request in
 * the preferences where Chat's poll (sendNotif) picks it up and sends its command.
 */
public class MyService extends Service {

    private static final String MY_PREFERENCES = "MyPref" ;
    private static final String Text_DATA_KEY = "textdata" ;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // File and key must match the ones Chat's poll reads.
        SharedPreferences sharedpreferences = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Overwrites a request not yet picked up. Chat resets the value to "niente" after sending,
        // so each request goes out once.
        editor.putString(Text_DATA_KEY, intent.getStringExtra("DO"));
        editor.commit();
        stopSelf(startId);
        // No work is left, so the service is not restarted if killed.
        return START_NOT_STICKY;
    }
}

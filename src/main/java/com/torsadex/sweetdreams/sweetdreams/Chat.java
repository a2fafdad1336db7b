/*
 * Runs one screen that controls a Bluetooth Low Energy device through RBLService. It binds the
 * service, connects to the address from the launching intent, and on service discovery keeps the
 * TX characteristic in map and turns on RX notifications. Buttons and a background poll send
 * one-letter commands as zero-prefixed frames through TX. Replies reach displayData through
 * mGattUpdateReceiver, where they are logged, shown as status icons and spoken. extraInt and
 * cosaeint record which panel is open and which commands its buttons send. sendNotif repeats about
 * every three seconds, forwards action codes stored in SharedPreferences, and stops after two
 * rounds in a row without a "C" reply.
 */
package com.torsadex.sweetdreams.sweetdreams;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Every callback in this class runs on the main thread: touch listeners, CountDownTimer finishes
 * for timers started here, ServiceConnection callbacks, and a receiver registered without a
 * Handler. That is why the int flags below are read and written with no locking. Moving any of
 * this work to another thread would need that revisited.
 */
public class Chat extends Activity {

    /**
     * Scrolling log of every reply payload. displayData appends to it and then scrolls so that the
     * newest text stays at the bottom.
     */
    private TextView tv = null;
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * extra toggles the panels. The main menu is the ten buttons d4 through linkS, shown and
     * hidden together over the sfnero backdrop; the S buttons get no listener here. The second
     * panel is highR, midR, lowR and offR over sfnero2, and what each of these sends depends on
     * cosaeint. riscacc and d4acc are status icons that only displayData changes.
     */
    private Button extra, d4, d4S, risc, riscS, blt, bltS, info, infoS, link, linkS, sfnero, sfnero2, riscacc,d4acc,indietro, avanti;
    /**
     * connetti2 and its sfnerocon backdrop stay hidden until the poll has seen two rounds in a row
     * with no "C" reply. italiatext and deltatext only get the asset font.
     */
    private Button italiatext,deltatext,highR,midR,lowR,offR,connetti2,sfnerocon;
    /**
     * Panel state read by extra's release handler: 0 means collapsed, 1 means the main menu is
     * open, and 3, 4 and 5 mean the second panel was opened from risc, d4 or blt. No code here
     * sets 2.
     */
    private int extraInt = 0;
    /**
     * Assigned again on every startNotification call; nothing else reads it.
     */
    NotificationManager mNotificationManager;

    /**
     * cosaeint picks the command set of the second panel: 1 after risc, 2 after d4, 3 after blt,
     * and 0 once extra closes a panel, which makes the panel buttons send nothing. Connesso
     * becomes 1 when a reply equal to "C" arrives and is cleared by the poll round that sees it.
     * Connessione1 counts poll rounds in a row that found Connesso at 0. int4dnotif is set by
     * onResume and cleared by the poll.
     */
    int int4dnotif=0, cosaeint=0,Connesso=0,Connessione1=0;

    /**
     * Null until onServiceConnected runs. Senders check only that the TX characteristic is
     * non-null. That entry is put into map by getGattService, which itself calls this service, so
     * a present entry means the service was bound when discovery happened.
     */
    RBLService mBluetoothLeService;
    /**
     * Keyed by characteristic UUID and filled only with the TX characteristic. Every sender looks
     * up UUID_BLE_SHIELD_TX and silently skips the write while the entry is absent.
     */
    private Map<UUID, BluetoothGattCharacteristic> map = new HashMap<UUID, BluetoothGattCharacteristic>();
    public static final String EXTRAS_DEVICE = "EXTRAS_DEVICE";

    /**
     * Preference file and key polled by sendNotif. The value is an action code "1" to "4", or
     * "niente" once a code has been handled. getString falls back to "No preferences" when the key
     * is unset, which matches no code, so nothing is sent.
     */
    private static final String MY_PREFERENCES = "MyPref" ;
    private static final String Text_DATA_KEY = "textdata" ;

    /**
     * Used by displayData to speak replies. It is replaced in each onResume and shut down in each
     * onPause, so speech requests only work while the screen is in front.
     */
    TextToSpeech tts;

    private static final String TAG = Chat.class.getSimpleName();
    /**
     * The steps run in this order: both panels are hidden, so the screen starts in the state that
     * extraInt 0 and cosaeint 0 describe; the delayed startup sequence is scheduled; the touch
     * listeners are attached; and only then are the service bound and the receiver registered. The
     * 4000 ms delay gives the connection and service discovery time to complete before the first
     * writes.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second);
        tv = findViewById(R.id.textView);
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The font is loaded once from assets and shared by the two text buttons.
        Typeface cf = Typeface.createFromAsset(getAssets(), "fonts/bebas.ttf");

        deltatext = findViewById(R.id.deltatext);
        deltatext.setTypeface(cf);

        italiatext = findViewById(R.id.italytext);
        italiatext.setTypeface(cf);


        extra = findViewById(R.id.button9);
        d4 = findViewById(R.id.button10);
        d4S = findViewById(R.id.button15);
        risc = findViewById(R.id.button7);
        riscS = findViewById(R.id.button14);
        blt = findViewById(R.id.button11);
        bltS = findViewById(R.id.button16);
        info = findViewById(R.id.button13);
        infoS = findViewById(R.id.button18);
        link = findViewById(R.id.button12);
        linkS = findViewById(R.id.button17);
        sfnero = findViewById(R.id.button19);
        sfnero2 = findViewById(R.id.sfnero2);
        highR = findViewById(R.id.button20);
        midR = findViewById(R.id.button21);
        lowR = findViewById(R.id.button23);
        offR = findViewById(R.id.button22);
        avanti = findViewById(R.id.button3);
        indietro = findViewById(R.id.button2);
        riscacc = findViewById(R.id.riscacc);
        d4acc = findViewById(R.id.d4acc);
        connetti2 = findViewById(R.id.connetti2);
        sfnerocon = findViewById(R.id.sfconnesionepersa);

        // All panel buttons start GONE, so the first extra release, with extraInt still 0, finds
        // nothing open and opens the main menu.
        d4.setVisibility(View.GONE);
        d4S.setVisibility(View.GONE);
        blt.setVisibility(View.GONE);
        bltS.setVisibility(View.GONE);
        risc.setVisibility(View.GONE);
        riscS.setVisibility(View.GONE);
        info.setVisibility(View.GONE);
        infoS.setVisibility(View.GONE);
        link.setVisibility(View.GONE);
        linkS.setVisibility(View.GONE);

        sfnero.setVisibility(View.GONE);
        sfnero2.setVisibility(View.GONE);
        highR.setVisibility(View.GONE);
        midR.setVisibility(View.GONE);
        lowR.setVisibility(View.GONE);
        offR.setVisibility(View.GONE);
        sfnerocon.setVisibility(View.GONE);
        connetti2.setVisibility(View.GONE);

        SharedPreferences sharedpreferences = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String textData = sharedpreferences.getString(Text_DATA_KEY, "No preferences");

        // The CountDownTimer is used only as a delay. onTick does nothing, and onFinish runs once,
        // 4000 ms later, on the main thread. Timeline: at 4 s the poll is started and "v" is
        // written; at about 5 s "y" is written and the poll writes its first "V", since sendNotif
        // waits 1000 ms before its first round.
        new CountDownTimer(4000, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                sendNotif();
                // map holds the TX characteristic only after getGattService has run on service
                // discovery. Until then map.get returns null and every write below is skipped; the
                // poll then finds no "C" and shows the reconnect controls.
                BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                String command = "v";
                byte[] tmp = command.getBytes();
                // Every command is framed the same way: a zero byte, then the bytes of the command
                // string. For the one-letter "v", getBytes gives one byte, so tx is two bytes
                // long, with tx[0] = 0 and tx[1] holding the letter. Each sender in this class
                // repeats this framing inline, so a change to the format has to be made at every
                // copy.
                byte[] tx = new byte[tmp.length+1];
                tx[0] = 0;
                for(int i = 1; i < tmp.length + 1; i ++) {
                    tx[i] = tmp[i-1];
                }
                if (characteristic != null) {
                    characteristic.setValue(tx);
                    mBluetoothLeService.writeCharacteristic(characteristic);
                }

                // The second startup command follows the first by 1000 ms; nothing waits for a
                // reply in between.
                new CountDownTimer(1000, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                        String command = "y";
                        byte[] tmp = command.getBytes();
                        byte[] tx = new byte[tmp.length+1];
                        tx[0] = 0;
                        for(int i = 1; i < tmp.length + 1; i ++) {
                            tx[i] = tmp[i-1];
                        }
                        if (characteristic != null) {
                            characteristic.setValue(tx);
                            mBluetoothLeService.writeCharacteristic(characteristic);
                        }
                    }
                }.start();
            }
        }.start();

        extra.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN claims the gesture, so the matching ACTION_UP
                // comes back to this listener. The release then acts on extraInt: 0 opens the main
                // menu, 1 closes it, 3 closes the four-button panel, and 4 or 5 close the
                // two-button panel. Any other value does nothing but still consumes the release.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        extra.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        extra.setAlpha(1f);
                        // Opening hides extra at once, then 300 ms later brings it back with the
                        // minus icon, along with the ten menu buttons and the sfnero fade.
                        // extraInt becomes 1 only when that timer fires; the closing branches set
                        // their value at once.
                        if (extraInt == 0) {
                            final Animation fadeinButtons = AnimationUtils.loadAnimation(Chat.this, R.anim.fadein);
                            fadeinButtons.setDuration(350);
                            final Animation beat = AnimationUtils.loadAnimation(Chat.this, R.anim.bouncelettere);
                            final Animation bounc = AnimationUtils.loadAnimation(Chat.this, R.anim.bounce);
                            extra.startAnimation(bounc);
                            extra.setVisibility(View.GONE);
                            new CountDownTimer(300, 200) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    sfnero.startAnimation(fadeinButtons);
                                    sfnero.setVisibility(View.VISIBLE);
                                    extra.setBackgroundResource(R.mipmap.meno);
                                    extra.setVisibility(View.VISIBLE);
                                    extra.startAnimation(beat);
                                    d4.setVisibility(View.VISIBLE);
                                    d4.startAnimation(beat);
                                    d4S.setVisibility(View.VISIBLE);
                                    d4S.startAnimation(beat);
                                    blt.setVisibility(View.VISIBLE);
                                    blt.startAnimation(beat);
                                    bltS.setVisibility(View.VISIBLE);
                                    bltS.startAnimation(beat);
                                    risc.setVisibility(View.VISIBLE);
                                    risc.startAnimation(beat);
                                    riscS.setVisibility(View.VISIBLE);
                                    riscS.startAnimation(beat);
                                    info.setVisibility(View.VISIBLE);
                                    info.startAnimation(beat);
                                    infoS.setVisibility(View.VISIBLE);
                                    infoS.startAnimation(beat);
                                    link.setVisibility(View.VISIBLE);
                                    link.startAnimation(beat);
                                    linkS.setVisibility(View.VISIBLE);
                                    linkS.startAnimation(beat);
                                    extraInt = 1;
                                }
                            }.start();
                        } else if (extraInt == 1) {
                            final Animation beat = AnimationUtils.loadAnimation(Chat.this, R.anim.bouncelettere);
                            final Animation bounc = AnimationUtils.loadAnimation(Chat.this, R.anim.bounce);
                            final Animation fadeoutbuttons = AnimationUtils.loadAnimation(Chat.this, R.anim.fadeout);
                            fadeoutbuttons.setDuration(350);
                            cosaeint=0;
                            sfnero.startAnimation(fadeoutbuttons);
                            sfnero.setVisibility(View.GONE);
                            extra.setVisibility(View.GONE);
                            extra.startAnimation(bounc);
                            d4.setVisibility(View.GONE);
                            d4.startAnimation(bounc);
                            d4S.setVisibility(View.GONE);
                            d4S.startAnimation(bounc);
                            blt.setVisibility(View.GONE);
                            blt.startAnimation(bounc);
                            bltS.setVisibility(View.GONE);
                            bltS.startAnimation(bounc);
                            risc.setVisibility(View.GONE);
                            risc.startAnimation(bounc);
                            riscS.setVisibility(View.GONE);
                            riscS.startAnimation(bounc);
                            info.setVisibility(View.GONE);
                            info.startAnimation(bounc);
                            infoS.setVisibility(View.GONE);
                            infoS.startAnimation(bounc);
                            link.setVisibility(View.GONE);
                            link.startAnimation(bounc);
                            linkS.setVisibility(View.GONE);
                            linkS.startAnimation(bounc);
                            extraInt = 0;
                            new CountDownTimer(300, 200) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    extra.setBackgroundResource(R.mipmap.piunuovo);
                                    extra.setVisibility(View.VISIBLE);
                                    extra.startAnimation(beat);
                                }
                            }.start();
                        } else if (extraInt == 3) {
                            final Animation beat = AnimationUtils.loadAnimation(Chat.this, R.anim.bouncelettere);
                            final Animation bounc = AnimationUtils.loadAnimation(Chat.this, R.anim.bounce);
                            final Animation fadeoutbuttons = AnimationUtils.loadAnimation(Chat.this, R.anim.fadeout);
                            fadeoutbuttons.setDuration(350);
                            cosaeint=0;
                            sfnero2.startAnimation(fadeoutbuttons);
                            sfnero2.setVisibility(View.GONE);
                            extra.setVisibility(View.GONE);
                            extra.startAnimation(bounc);
                            highR.setVisibility(View.GONE);
                            highR.startAnimation(bounc);
                            lowR.setVisibility(View.GONE);
                            lowR.startAnimation(bounc);
                            midR.setVisibility(View.GONE);
                            midR.startAnimation(bounc);
                            offR.setVisibility(View.GONE);
                            offR.startAnimation(bounc);
                            extraInt = 0;
                            new CountDownTimer(300, 200) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    extra.setBackgroundResource(R.mipmap.piunuovo);
                                    extra.setVisibility(View.VISIBLE);
                                    extra.startAnimation(beat);
                                }
                            }.start();

                        } else if (extraInt == 4) {
                            final Animation beat = AnimationUtils.loadAnimation(Chat.this, R.anim.bouncelettere);
                            final Animation bounc = AnimationUtils.loadAnimation(Chat.this, R.anim.bounce);
                            final Animation fadeoutbuttons = AnimationUtils.loadAnimation(Chat.this, R.anim.fadeout);
                            fadeoutbuttons.setDuration(350);
                            cosaeint=0;
                            sfnero2.startAnimation(fadeoutbuttons);
                            sfnero2.setVisibility(View.GONE);
                            extra.setVisibility(View.GONE);
                            extra.startAnimation(bounc);
                            lowR.setVisibility(View.GONE);
                            lowR.startAnimation(bounc);
                            midR.setVisibility(View.GONE);
                            midR.startAnimation(bounc);
                            extraInt = 0;
                            new CountDownTimer(300, 200) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    extra.setBackgroundResource(R.mipmap.piunuovo);
                                    extra.setVisibility(View.VISIBLE);
                                    extra.startAnimation(beat);
                                }
                            }.start();
                        } else if (extraInt == 5) {
                            final Animation beat = AnimationUtils.loadAnimation(Chat.this, R.anim.bouncelettere);
                            final Animation bounc = AnimationUtils.loadAnimation(Chat.this, R.anim.bounce);
                            final Animation fadeoutbuttons = AnimationUtils.loadAnimation(Chat.this, R.anim.fadeout);
                            fadeoutbuttons.setDuration(350);
                            cosaeint=0;
                            sfnero2.startAnimation(fadeoutbuttons);
                            sfnero2.setVisibility(View.GONE);
                            extra.setVisibility(View.GONE);
                            extra.startAnimation(bounc);
                            lowR.setVisibility(View.GONE);
                            lowR.startAnimation(bounc);
                            midR.setVisibility(View.GONE);
                            midR.startAnimation(bounc);
                            extraInt = 0;
                            new CountDownTimer(300, 200) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    extra.setBackgroundResource(R.mipmap.piunuovo);
                                    extra.setVisibility(View.VISIBLE);
                                    extra.startAnimation(beat);
                                }
                            }.start();
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }});

        //onclick buttons
        risc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        risc.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        risc.setAlpha(1f);
                        // Releasing risc sets cosaeint to 1. From then on highR, midR, lowR and
                        // offR send "x", "X", "w" and "Y". extraInt 3 makes the next extra release
                        // close all four buttons. The main menu is hidden at once, and the panel
                        // appears 300 ms later.
                        cosaeint=1;

                            final Animation beat = AnimationUtils.loadAnimation(Chat.this, R.anim.bouncelettere);
                            final Animation bounc = AnimationUtils.loadAnimation(Chat.this, R.anim.bounce);
                            final Animation fadeoutbuttons = AnimationUtils.loadAnimation(Chat.this,R.anim.fadeout);
                            fadeoutbuttons.setDuration(350);
                            sfnero.startAnimation(fadeoutbuttons);
                            sfnero.setVisibility(View.GONE);
                            extra.setVisibility(View.GONE);
                            extra.startAnimation(bounc);
                            d4.setVisibility(View.GONE);
                            d4.startAnimation(bounc);
                            d4S.setVisibility(View.GONE);
                            d4S.startAnimation(bounc);
                            blt.setVisibility(View.GONE);
                            blt.startAnimation(bounc);
                            bltS.setVisibility(View.GONE);
                            bltS.startAnimation(bounc);
                            risc.setVisibility(View.GONE);
                            risc.startAnimation(bounc);
                            riscS.setVisibility(View.GONE);
                            riscS.startAnimation(bounc);
                            info.setVisibility(View.GONE);
                            info.startAnimation(bounc);
                            infoS.setVisibility(View.GONE);
                            infoS.startAnimation(bounc);
                            link.setVisibility(View.GONE);
                            link.startAnimation(bounc);
                            linkS.setVisibility(View.GONE);
                            linkS.startAnimation(bounc);
                            extraInt = 3;
                            new CountDownTimer(300, 200) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                        extra.setBackgroundResource(R.mipmap.meno);
                                        extra.setVisibility(View.VISIBLE);
                                        extra.startAnimation(beat);
                                        // The icons are set again and highR and offR are enabled,
                                        // because an earlier d4 or blt panel may have left them
                                        // transparent and disabled.
                                        highR.setBackgroundResource(R.mipmap.high);
                                        midR.setBackgroundResource(R.mipmap.mid);
                                        lowR.setBackgroundResource(R.mipmap.low);
                                        offR.setBackgroundResource(R.mipmap.off);
                                        highR.setEnabled(true);
                                        offR.setEnabled(true);
                                        final Animation fadeinButtons = AnimationUtils.loadAnimation(Chat.this, R.anim.fadein);
                                        fadeinButtons.setDuration(350);
                                        sfnero2.setVisibility(View.VISIBLE);
                                        sfnero2.startAnimation(fadeinButtons);
                                        // The TranslateAnimation offsets are in pixels relative to
                                        // each view's place in the layout. highR slides in from
                                        // 1000 px to the left, midR and lowR drop from 2000 px
                                        // above and share one Animation, and offR comes from 1000
                                        // px to the right. Each takes 300 ms and ends at the
                                        // layout position.
                                        Animation an1 = new TranslateAnimation(-1000f, 0.0f, 0f, 0f);
                                        an1.setDuration(300);
                                        highR.setVisibility(View.VISIBLE);
                                        highR.startAnimation(an1);
                                        Animation an2 = new TranslateAnimation(0f, 0f, -2000f, 0f);
                                        an2.setDuration(300);
                                        midR.setVisibility(View.VISIBLE);
                                        midR.startAnimation(an2);
                                        lowR.setVisibility(View.VISIBLE);
                                        lowR.startAnimation(an2);
                                        Animation an3 = new TranslateAnimation(1000f, 0.0f, 0f, 0f);
                                        an3.setDuration(300);
                                        offR.setVisibility(View.VISIBLE);
                                        offR.startAnimation(an3);
                                }
                            }.start();

                        return true;
                    default:
                        break;
                }
                return false;
            }});

        d4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        d4.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        d4.setAlpha(1f);
                        // Releasing d4 sets cosaeint to 2, so midR sends "U" and lowR sends "u".
                        // extraInt 4 makes the next extra release hide only midR and lowR.
                        cosaeint=2;
                            final Animation beat = AnimationUtils.loadAnimation(Chat.this, R.anim.bouncelettere);
                            final Animation bounc = AnimationUtils.loadAnimation(Chat.this, R.anim.bounce);
                            final Animation fadeoutbuttons = AnimationUtils.loadAnimation(Chat.this,R.anim.fadeout);
                            fadeoutbuttons.setDuration(350);
                            sfnero.startAnimation(fadeoutbuttons);
                            sfnero.setVisibility(View.GONE);
                            extra.setVisibility(View.GONE);
                            extra.startAnimation(bounc);
                            d4.setVisibility(View.GONE);
                            d4.startAnimation(bounc);
                            d4S.setVisibility(View.GONE);
                            d4S.startAnimation(bounc);
                            blt.setVisibility(View.GONE);
                            blt.startAnimation(bounc);
                            bltS.setVisibility(View.GONE);
                            bltS.startAnimation(bounc);
                            risc.setVisibility(View.GONE);
                            risc.startAnimation(bounc);
                            riscS.setVisibility(View.GONE);
                            riscS.startAnimation(bounc);
                            info.setVisibility(View.GONE);
                            info.startAnimation(bounc);
                            infoS.setVisibility(View.GONE);
                            infoS.startAnimation(bounc);
                            link.setVisibility(View.GONE);
                            link.startAnimation(bounc);
                            linkS.setVisibility(View.GONE);
                            linkS.startAnimation(bounc);
                            extraInt = 4;
                            new CountDownTimer(300, 200) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    extra.setBackgroundResource(R.mipmap.meno);
                                    extra.setVisibility(View.VISIBLE);
                                    extra.startAnimation(beat);
                                    final Animation fadeinButtons = AnimationUtils.loadAnimation(Chat.this, R.anim.fadein);
                                    fadeinButtons.setDuration(350);
                                    sfnero2.setVisibility(View.VISIBLE);
                                    sfnero2.startAnimation(fadeinButtons);
                                    // midR and lowR get the d4on and d4off icons. highR and offR
                                    // are made transparent and disabled. A disabled view does not
                                    // pass touches to its OnTouchListener, and their listeners act
                                    // only when cosaeint is 1 in any case.
                                    midR.setBackgroundResource(R.mipmap.d4on);
                                    lowR.setBackgroundResource(R.mipmap.d4off);
                                    highR.setBackgroundResource(R.mipmap.sftransp);
                                    offR.setBackgroundResource(R.mipmap.sftransp);
                                    highR.setEnabled(false);
                                    offR.setEnabled(false);
                                    Animation an1 = new TranslateAnimation(-1000f, 0.0f, 0f, 0f);
                                    an1.setDuration(300);
                                    highR.setVisibility(View.VISIBLE);
                                    highR.startAnimation(an1);
                                    Animation an2 = new TranslateAnimation(0f, 0f, -2000f, 0f);
                                    an2.setDuration(300);
                                    midR.setVisibility(View.VISIBLE);
                                    midR.startAnimation(an2);
                                    lowR.setVisibility(View.VISIBLE);
                                    lowR.startAnimation(an2);
                                    Animation an3 = new TranslateAnimation(1000f, 0.0f, 0f, 0f);
                                    an3.setDuration(300);
                                    offR.setVisibility(View.VISIBLE);
                                    offR.startAnimation(an3);
                                }
                            }.start();
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        blt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        blt.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        blt.setAlpha(1f);
                        // Releasing blt sets cosaeint to 3, which selects the "p" command in the
                        // midR and lowR listeners. extraInt 5 makes the next extra release hide
                        // those two buttons.
                        cosaeint = 3;
                            final Animation beat = AnimationUtils.loadAnimation(Chat.this, R.anim.bouncelettere);
                            final Animation bounc = AnimationUtils.loadAnimation(Chat.this, R.anim.bounce);
                            final Animation fadeoutbuttons = AnimationUtils.loadAnimation(Chat.this,R.anim.fadeout);
                            fadeoutbuttons.setDuration(350);
                            sfnero.startAnimation(fadeoutbuttons);
                            sfnero.setVisibility(View.GONE);
                            extra.setVisibility(View.GONE);
                            extra.startAnimation(bounc);
                            d4.setVisibility(View.GONE);
                            d4.startAnimation(bounc);
                            d4S.setVisibility(View.GONE);
                            d4S.startAnimation(bounc);
                            blt.setVisibility(View.GONE);
                            blt.startAnimation(bounc);
                            bltS.setVisibility(View.GONE);
                            bltS.startAnimation(bounc);
                            risc.setVisibility(View.GONE);
                            risc.startAnimation(bounc);
                            riscS.setVisibility(View.GONE);
                            riscS.startAnimation(bounc);
                            info.setVisibility(View.GONE);
                            info.startAnimation(bounc);
                            infoS.setVisibility(View.GONE);
                            infoS.startAnimation(bounc);
                            link.setVisibility(View.GONE);
                            link.startAnimation(bounc);
                            linkS.setVisibility(View.GONE);
                            linkS.startAnimation(bounc);
                            extraInt = 5;
                            new CountDownTimer(300, 200) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    extra.setBackgroundResource(R.mipmap.meno);
                                    extra.setVisibility(View.VISIBLE);
                                    extra.startAnimation(beat);
                                    final Animation fadeinButtons = AnimationUtils.loadAnimation(Chat.this, R.anim.fadein);
                                    fadeinButtons.setDuration(350);
                                    sfnero2.setVisibility(View.VISIBLE);
                                    sfnero2.startAnimation(fadeinButtons);
                                    // Same layout as the d4 panel, with the blton and bltoff icons
                                    // on midR and lowR.
                                    midR.setBackgroundResource(R.mipmap.blton);
                                    lowR.setBackgroundResource(R.mipmap.bltoff);
                                    highR.setBackgroundResource(R.mipmap.sftransp);
                                    offR.setBackgroundResource(R.mipmap.sftransp);
                                    highR.setEnabled(false);
                                    offR.setEnabled(false);
                                    Animation an1 = new TranslateAnimation(-1000f, 0.0f, 0f, 0f);
                                    an1.setDuration(300);
                                    highR.setVisibility(View.VISIBLE);
                                    highR.startAnimation(an1);
                                    Animation an2 = new TranslateAnimation(0f, 0f, -2000f, 0f);
                                    an2.setDuration(300);
                                    midR.setVisibility(View.VISIBLE);
                                    midR.startAnimation(an2);
                                    lowR.setVisibility(View.VISIBLE);
                                    lowR.startAnimation(an2);
                                    Animation an3 = new TranslateAnimation(1000f, 0.0f, 0f, 0f);
                                    an3.setDuration(300);
                                    offR.setVisibility(View.VISIBLE);
                                    offR.startAnimation(an3);
                                }
                            }.start();
                            return true;
                    default:
                        break;
                }
                return false;
            }
        });

        //mandare byte
        avanti.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press and release send different commands: "q" on ACTION_DOWN and "R" on
                // ACTION_UP. Returning false leaves the event to the Button itself. As a clickable
                // view, it still takes the gesture, so ACTION_UP still reaches this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    avanti.setAlpha(0.5f);
                    BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                    String command = "q";
                    byte[] tmp = command.getBytes();
                    byte[] tx = new byte[tmp.length+1];
                    tx[0] = 0;
                    for(int i = 1; i < tmp.length + 1; i ++) {
                        tx[i] = tmp[i-1];
                    }
                    if (characteristic != null) {
                        characteristic.setValue(tx);
                        mBluetoothLeService.writeCharacteristic(characteristic);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    avanti.setAlpha(1f);
                    BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                    String command = "R";
                    byte[] tmp = command.getBytes();
                    byte[] tx = new byte[tmp.length+1];
                    tx[0] = 0;
                    for(int i = 1; i < tmp.length + 1; i ++) {
                        tx[i] = tmp[i-1];
                    }
                    if (characteristic != null) {
                        characteristic.setValue(tx);
                        mBluetoothLeService.writeCharacteristic(characteristic);
                    }
                }
                return false;
            }
        });

        indietro.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same press and release pattern as avanti: "o" is sent on ACTION_DOWN and "P" on
                // ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    indietro.setAlpha(0.5f);
                    BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                    String command = "o";
                    byte[] tmp = command.getBytes();
                    byte[] tx = new byte[tmp.length + 1];
                    tx[0] = 0;
                    for (int i = 1; i < tmp.length + 1; i++) {
                        tx[i] = tmp[i - 1];
                    }
                    if (characteristic != null) {
                        characteristic.setValue(tx);
                        mBluetoothLeService.writeCharacteristic(characteristic);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    indietro.setAlpha(1f);
                    BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                    String command = "P";
                    byte[] tmp = command.getBytes();
                    byte[] tx = new byte[tmp.length+1];
                    tx[0] = 0;
                    for(int i = 1; i < tmp.length + 1; i ++) {
                        tx[i] = tmp[i - 1];
                    }
                    if (characteristic != null) {
                        characteristic.setValue(tx);
                        mBluetoothLeService.writeCharacteristic(characteristic);
                    }
                }
                return false;
            }
        });

        midR.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    midR.setAlpha(0.5f);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    midR.setAlpha(1f);
                    // Only the release sends, and the command depends on cosaeint: 3 gives "p", 2
                    // gives "U", 1 gives "X". With cosaeint 0, after extra has closed the panel,
                    // nothing is written.
                    if(cosaeint==3) {
                        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                        String command = "p";
                        byte[] tmp = command.getBytes();
                        byte[] tx = new byte[tmp.length + 1];
                        tx[0] = 0;
                        for (int i = 1; i < tmp.length + 1; i++) {
                            tx[i] = tmp[i - 1];
                        }
                        if (characteristic != null) {
                            characteristic.setValue(tx);
                            mBluetoothLeService.writeCharacteristic(characteristic);
                        }
                    }
                    else if(cosaeint==2){
                        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                        String command = "U";
                        byte[] tmp = command.getBytes();
                        byte[] tx = new byte[tmp.length + 1];
                        tx[0] = 0;
                        for (int i = 1; i < tmp.length + 1; i++) {
                            tx[i] = tmp[i - 1];
                        }
                        if (characteristic != null) {
                            characteristic.setValue(tx);
                            mBluetoothLeService.writeCharacteristic(characteristic);
                        }
                    }
                    else if(cosaeint==1){
                        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                        String command = "X";
                        byte[] tmp = command.getBytes();
                        byte[] tx = new byte[tmp.length + 1];
                        tx[0] = 0;
                        for (int i = 1; i < tmp.length + 1; i++) {
                            tx[i] = tmp[i - 1];
                        }
                        if (characteristic != null) {
                            characteristic.setValue(tx);
                            mBluetoothLeService.writeCharacteristic(characteristic);
                        }
                    }
                }
                return false;
            }
        });

        lowR.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lowR.setAlpha(0.5f);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    lowR.setAlpha(1f);
                    // The command depends on cosaeint: 3 gives "p", 2 gives "u", 1 gives "w". Any
                    // other value sends nothing.
                    if(cosaeint==3) {
                        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                        String command = "p";
                        byte[] tmp = command.getBytes();
                        byte[] tx = new byte[tmp.length + 1];
                        tx[0] = 0;
                        for (int i = 1; i < tmp.length + 1; i++) {
                            tx[i] = tmp[i - 1];
                        }
                        if (characteristic != null) {
                            characteristic.setValue(tx);
                            mBluetoothLeService.writeCharacteristic(characteristic);
                        }
                    }
                    else if(cosaeint==2){
                        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                        String command = "u";
                        byte[] tmp = command.getBytes();
                        byte[] tx = new byte[tmp.length + 1];
                        tx[0] = 0;
                        for (int i = 1; i < tmp.length + 1; i++) {
                            tx[i] = tmp[i - 1];
                        }
                        if (characteristic != null) {
                            characteristic.setValue(tx);
                            mBluetoothLeService.writeCharacteristic(characteristic);
                        }
                    }
                    else if(cosaeint==1){
                        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                        String command = "w";
                        byte[] tmp = command.getBytes();
                        byte[] tx = new byte[tmp.length + 1];
                        tx[0] = 0;
                        for (int i = 1; i < tmp.length + 1; i++) {
                            tx[i] = tmp[i - 1];
                        }
                        if (characteristic != null) {
                            characteristic.setValue(tx);
                            mBluetoothLeService.writeCharacteristic(characteristic);
                        }
                    }
                }
                return false;
            }
        });

        highR.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    highR.setAlpha(0.5f);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    highR.setAlpha(1f);
                    // highR has a command only in the panel that risc opened, cosaeint 1, where it
                    // sends "x". In the d4 and blt panels it is disabled and transparent.
                    if(cosaeint==1){
                        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                        String command = "x";
                        byte[] tmp = command.getBytes();
                        byte[] tx = new byte[tmp.length + 1];
                        tx[0] = 0;
                        for (int i = 1; i < tmp.length + 1; i++) {
                            tx[i] = tmp[i - 1];
                        }
                        if (characteristic != null) {
                            characteristic.setValue(tx);
                            mBluetoothLeService.writeCharacteristic(characteristic);
                        }
                    }
                }
                return false;
            }
        });

        connetti2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    connetti2.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    connetti2.setAlpha(1f);
                    // CLEAR_TOP with SINGLE_TOP: if MainActivity is already in the task below this
                    // screen, the activities above it, this one included, are finished, and the
                    // existing MainActivity gets the intent through onNewIntent instead of being
                    // created again. This screen's onDestroy then closes the link.
                    Intent intent = new Intent(Chat.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                return false;
            }
        });

        offR.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    offR.setAlpha(0.5f);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    offR.setAlpha(1f);
                    // Like highR, offR sends only while cosaeint is 1; its command there is "Y".
                    if(cosaeint==1){
                        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                        String command = "Y";
                        byte[] tmp = command.getBytes();
                        byte[] tx = new byte[tmp.length + 1];
                        tx[0] = 0;
                        for (int i = 1; i < tmp.length + 1; i++) {
                            tx[i] = tmp[i - 1];
                        }
                        if (characteristic != null) {
                            characteristic.setValue(tx);
                            mBluetoothLeService.writeCharacteristic(characteristic);
                        }
                    }
                }
                return false;
            }
        });

        info.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    info.setAlpha(0.5f);
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    info.setAlpha(1f);
                    // The dialog's OK listener is empty, so pressing it only closes the dialog.
                    new AlertDialog.Builder(Chat.this)
                            .setTitle("INFO")
                            .setMessage("Progettazione e realizzazione Studio Esempio (Italy).")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(R.mipmap.ic_launcher)
                            .show();
                }
                return false;
            }
        });

        link.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    link.setAlpha(0.5f);
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    link.setAlpha(1f);
                    // ACTION_VIEW with an http Uri hands the address to whatever app handles web
                    // links.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sofa-store.example"));
                    startActivity(browserIntent);
                }
                return false;
            }
        });

        /* get info of BT component */
        final Intent intent = getIntent();
        // The extras are read under the literal keys "EXTRA_DEVICE_ADDRESS" and
        // "EXTRA_DEVICE_NAME", not under the EXTRAS_DEVICE constant, so the launching activity
        // must use these exact strings. mDeviceAddress is set before bindService, and
        // onServiceConnected, which reads it, runs only after onCreate returns.
        mDeviceAddress = intent.getStringExtra("EXTRA_DEVICE_ADDRESS");
        mDeviceName = intent.getStringExtra("EXTRA_DEVICE_NAME");

        Intent gattServiceIntent = new Intent(this, RBLService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. The binding lasts
        // until unbindService in onDestroy.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // The receiver is registered once, for the activity's whole life, and displayData depends
        // on it for all device replies, also while the screen is left and the poll goes on.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder works only because RBLService runs in this process and
            // returns its binder directly.
            mBluetoothLeService = ((RBLService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // Connects to the device once the service is bound.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service's process is lost unexpectedly, not on a normal
            // unbind. Clearing the field makes onDestroy and onBackPressed skip disconnect and
            // close.
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // TextToSpeech is created each time the screen is shown, because onPause shuts it down.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                // The Italian locale is set only when initialisation succeeds. The phrases
                // displayData speaks are Italian text.
                if(i != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.ITALY);
                }
            }
        });

        // The "DO" extra is handled at most once per intent. removeExtra means a later onResume on
        // the same intent finds nothing. "1" maps int4dnotif to 2 and "2" maps it to 1. Any other
        // value is left in the intent and ignored.
        String ricev = getIntent().getStringExtra("DO");
        if (ricev != null) {
            if (ricev.equals("1")) {
                int4dnotif = 2;
                getIntent().removeExtra("DO");
            } else if (ricev.equals("2")) {
                int4dnotif = 1;
                getIntent().removeExtra("DO");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent newintent) {
        super.onNewIntent(newintent);
        // Replacing the intent lets the following onResume, which Android runs after onNewIntent,
        // see the new "DO" extra instead of the one from the first launch.
        setIntent(newintent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Posted on every pause, including the pause before destruction. The fixed id in
        // startNotification means each call replaces the previous notification instead of adding
        // another.
        startNotification();
        // TextToSpeech is shut down on pause; onResume creates a new one when the screen is shown
        // again.
        if(tts !=null){
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects and closes the GATT link, if the service was bound, and lets go of the
        // receiver and the service. The process goes on: the screen turning and Reconnect destroy
        // the activity too. A poll still running writes to the closed link and stops after two
        // rounds with no "C".
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        // This pairs with the single registerReceiver in onCreate. Unregistering a receiver twice,
        // or one that was never registered, throws, so both calls must stay one per activity
        // instance.
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
    }

    /**
     * Each payload is decoded with the platform charset and compared as a whole string. For
     * example, a notification carrying "A" sets the low heating icon, while one carrying "AC"
     * matches no branch and is only appended to the log. Every non-null payload is logged,
     * whatever it holds.
     */
    private void displayData(byte[] byteArray) {
        if (byteArray != null) {
            String data = new String(byteArray);
            tv.append(data);

            // This flag is the poll's only sign that the device is answering. The next 2000 ms
            // check in sendNotif reads it and clears it.
            if (data.equals("C")) {
                Connesso = 1;
            }
            // The four heating replies "A", "a", "B" and "b" each set the riscacc icon and then
            // speak 1000 ms later, after the icon's animation. QUEUE_FLUSH drops any phrase still
            // playing, so if replies arrive quickly, only the last one is heard in full.
            if (data.equals("A")) {
                riscacc.setBackgroundResource(R.mipmap.riscl);
                final Animation beat = AnimationUtils.loadAnimation(this, R.anim.bouncelettere);
                riscacc.startAnimation(beat);
                new CountDownTimer(1000, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        String toSpeak = "Riscaldamento al minimo";
                        tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }.start();
            }

            if (data.equals("a")) {
                riscacc.setBackgroundResource(R.mipmap.riscm);
                final Animation beat = AnimationUtils.loadAnimation(this, R.anim.bouncelettere);
                riscacc.startAnimation(beat);
                new CountDownTimer(1000, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        String toSpeak = "Riscaldamento medio";
                        tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }.start();
            }

            if (data.equals("B")) {
                riscacc.setBackgroundResource(R.mipmap.risch);
                final Animation beat = AnimationUtils.loadAnimation(this, R.anim.bouncelettere);
                riscacc.startAnimation(beat);
                new CountDownTimer(1000, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        String toSpeak = "Riscaldamento al massimo";
                        tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }.start();
            }

            // "b" clears the heating icon by swapping in the transparent background after the
            // bounce starts.
            if (data.equals("b")) {
                final Animation bounc = AnimationUtils.loadAnimation(this, R.anim.bounce);
                riscacc.startAnimation(bounc);
                riscacc.setBackgroundResource(R.mipmap.sftransp);
                new CountDownTimer(1000, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        String toSpeak = "Riscaldamento spento";
                        tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }.start();
            }

            // The d4acc replies "H" and "h" speak at once, with no delay, unlike the heating
            // replies.
            if (data.equals("H")) {
                d4acc.setBackgroundResource(R.mipmap.d4acc);
                final Animation beat = AnimationUtils.loadAnimation(this, R.anim.bouncelettere);
                d4acc.startAnimation(beat);
                String toSpeak = "4 di acceso";
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
            }

            if (data.equals("h")) {
                final Animation bounc = AnimationUtils.loadAnimation(this, R.anim.bounce);
                d4acc.startAnimation(bounc);
                d4acc.setBackgroundResource(R.mipmap.sftransp);
                String toSpeak = "4 di spento";
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
            }

            // getLineTop(getLineCount()) is the pixel bottom of the last line, so subtracting the
            // view height gives the scroll needed to bring the last line into view. Example: 20
            // lines of 30 px give 600; with a height of 400 the view scrolls to 200. When the text
            // fits, the difference is zero or negative and the view returns to the top.
            int scrollAmount = tv.getLayout().getLineTop(tv.getLineCount())- tv.getHeight();
            if (scrollAmount > 0) tv.scrollTo(0, scrollAmount); else tv.scrollTo(0, 0);
        }
    }

    /**
     * Runs once per service discovery. It stores TX for every sender and turns on RX notifications
     * so that device replies can reach displayData. A null service returns before either step,
     * which leaves map empty, so all writes keep being skipped.
     */
    private void getGattService(BluetoothGattService gattService) {
        if (gattService == null) return;

        BluetoothGattCharacteristic characteristic = gattService
                .getCharacteristic(RBLService.UUID_BLE_SHIELD_TX);
        // The key is the characteristic's own UUID, which is UUID_BLE_SHIELD_TX, so the senders'
        // map.get lookups find this entry.
        map.put(characteristic.getUuid(), characteristic);

        BluetoothGattCharacteristic characteristicRx = gattService
                .getCharacteristic(RBLService.UUID_BLE_SHIELD_RX);
        // Notifications are enabled before the one explicit read. From then on, values arrive as
        // ACTION_DATA_AVAILABLE broadcasts, which this class's receiver passes to displayData.
        mBluetoothLeService.setCharacteristicNotification(characteristicRx,true);
        mBluetoothLeService.readCharacteristic(characteristicRx);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only two actions lead to work. A disconnect changes no state here; a lost link shows
            // up only when the poll stops getting "C". The connected action is in the filter but
            // has no branch, so it is ignored.
            final String action = intent.getAction();
            if ("ACTION_GATT_DISCONNECTED".equals(action)) {
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // The service reference is assumed bound here. Discovery can only follow a connect
                // call, and connect is made in onServiceConnected.
                getGattService(mBluetoothLeService.getSupportedGattService());
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                displayData(intent.getByteArrayExtra("EXTRA_DATA"));
            }
        }
    };

    /**
     * The action strings must match the broadcast actions exactly. Only the actions listed here
     * are delivered to mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Builds a notification from a custom RemoteViews layout with four buttons. Each button starts
     * MyService with a "DO" code: "2" for buttonNotif, "1" for button4doff, "3" for riscon and "4"
     * for riscoff. These are the same codes that sendNotif looks for in SharedPreferences.
     */
    public void startNotification() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.mipmap.ic_launcher, null, System.currentTimeMillis());
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notifica);

        Intent intent4dOn = new Intent(Chat.this, MyService.class);
        intent4dOn.putExtra("DO", "2");
        intent4dOn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request codes 1 to 4 must stay distinct. PendingIntent treats intents that differ
        // only in their extras as equal. With one shared request code and flags 0, every button
        // would get the same PendingIntent carrying the first "DO" value.
        PendingIntent pint4dOn = PendingIntent.getService(Chat.this, 1, intent4dOn, 0);
        contentView.setOnClickPendingIntent(R.id.buttonNotif, pint4dOn);

        Intent intent4dOff = new Intent(Chat.this, MyService.class);
        intent4dOff.putExtra("DO", "1");
        intent4dOff.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pint4dOff = PendingIntent.getService(Chat.this, 2, intent4dOff, 0);
        contentView.setOnClickPendingIntent(R.id.button4doff, pint4dOff);

        Intent intentRiscOn = new Intent(Chat.this, MyService.class);
        intentRiscOn.putExtra("DO", "3");
        intentRiscOn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pintRiscOn = PendingIntent.getService(Chat.this, 3, intentRiscOn, 0);
        contentView.setOnClickPendingIntent(R.id.riscon, pintRiscOn);

        Intent intentRiscOff = new Intent(Chat.this, MyService.class);
        intentRiscOff.putExtra("DO", "4");
        intentRiscOff.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pintRiscOff = PendingIntent.getService(Chat.this, 4, intentRiscOff, 0);
        contentView.setOnClickPendingIntent(R.id.riscoff, pintRiscOff);

        notification.contentView = contentView;
        // FLAG_AUTO_CANCEL removes the notification when its body is tapped. The fixed id 2345345
        // makes each startNotification call replace the earlier one.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(2345345, notification);
    }

    /**
     * One poll round lasts about 3 s: after 1000 ms it writes "V" and forwards any stored action
     * code; after another 2000 ms it checks Connesso. When a reply "C" has arrived, the round
     * forwards any code stored since, schedules the next round and clears both flags. When none
     * has arrived, the first miss schedules one more round and the second miss in a row shows the
     * reconnect controls without scheduling again, which ends the poll.
     */
    public void sendNotif(){
        new CountDownTimer(1000, 100) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
        // "V" is written at the start of every round, before the stored code is checked, whether
        // or not the last round saw a reply.
        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
        String command = "V";
        byte[] tmp = command.getBytes();
        byte[] tx = new byte[tmp.length+1];
        tx[0] = 0;
        for(int i = 1; i < tmp.length + 1; i ++) {
            tx[i] = tmp[i-1];
        }
        if (characteristic != null) {
            characteristic.setValue(tx);
            mBluetoothLeService.writeCharacteristic(characteristic);
        }
        // Written elsewhere, the stored code is read fresh each round, so a code saved between
        // rounds is picked up within about a second.
        SharedPreferences sharedpreferences = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String textData = sharedpreferences.getString(Text_DATA_KEY, "No preferences");

        // Code table, shared with the second stage below: "2" sends "U" with the "4D ON" toast,
        // "1" sends "u", "3" sends "r" with "Riscaldamento ON", and "4" sends "S". "U" and "u" are
        // also what midR and lowR send in the d4 panel.
        if(textData.equals("2")){
            Toast.makeText(getApplicationContext(), "4D ON", Toast.LENGTH_SHORT).show();
            BluetoothGattCharacteristic characteristic1 = map.get(RBLService.UUID_BLE_SHIELD_TX);
            String command1 = "U";
            byte[] tmp1 = command1.getBytes();
            byte[] tx1 = new byte[tmp1.length + 1];
            tx1[0] = 0;
            for (int i1 = 1; i1 < tmp1.length + 1; i1++) {
                tx1[i1] = tmp1[i1 - 1];
            }
            if (characteristic1 != null) {
                characteristic1.setValue(tx1);
                mBluetoothLeService.writeCharacteristic(characteristic1);
            }

            // Resetting the key to "niente" with a synchronous commit means the next read finds no
            // code, so a stored action is forwarded only once. The toast still shows if TX is
            // missing and the write was skipped.
            int4dnotif=0;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(Text_DATA_KEY, "niente");
            editor.commit();
        }

        else if(textData.equals("1")) {
            Toast.makeText(getApplicationContext(), "4D OFF", Toast.LENGTH_SHORT).show();
            BluetoothGattCharacteristic characteristic1 = map.get(RBLService.UUID_BLE_SHIELD_TX);
            String command1 = "u";
            byte[] tmp1 = command1.getBytes();
            byte[] tx1 = new byte[tmp1.length + 1];
            tx1[0] = 0;
            for (int i1 = 1; i1 < tmp1.length + 1; i1++) {
                tx1[i1] = tmp1[i1 - 1];
            }
            if (characteristic1 != null) {
                characteristic1.setValue(tx1);
                mBluetoothLeService.writeCharacteristic(characteristic1);
            }

            int4dnotif=0;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(Text_DATA_KEY, "niente");
            editor.commit();
        }

        else if(textData.equals("3")) {
            Toast.makeText(getApplicationContext(), "Riscaldamento ON", Toast.LENGTH_SHORT).show();
            BluetoothGattCharacteristic characteristic1 = map.get(RBLService.UUID_BLE_SHIELD_TX);
            String command1 = "r";
            byte[] tmp1 = command1.getBytes();
            byte[] tx1 = new byte[tmp1.length + 1];
            tx1[0] = 0;
            for (int i1 = 1; i1 < tmp1.length + 1; i1++) {
                tx1[i1] = tmp1[i1 - 1];
            }
            if (characteristic1 != null) {
                characteristic1.setValue(tx1);
                mBluetoothLeService.writeCharacteristic(characteristic1);
            }

            int4dnotif=0;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(Text_DATA_KEY, "niente");
            editor.commit();
        }

        else if(textData.equals("4")) {
            Toast.makeText(getApplicationContext(), "Riscaldamento OFF", Toast.LENGTH_SHORT).show();
            BluetoothGattCharacteristic characteristic1 = map.get(RBLService.UUID_BLE_SHIELD_TX);
            String command1 = "S";
            byte[] tmp1 = command1.getBytes();
            byte[] tx1 = new byte[tmp1.length + 1];
            tx1[0] = 0;
            for (int i1 = 1; i1 < tmp1.length + 1; i1++) {
                tx1[i1] = tmp1[i1 - 1];
            }
            if (characteristic1 != null) {
                characteristic1.setValue(tx1);
                mBluetoothLeService.writeCharacteristic(characteristic1);
            }

            int4dnotif=0;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(Text_DATA_KEY, "niente");
            editor.commit();
        }
                // This second stage runs 2000 ms after the first. A "C" reply must arrive within
                // this window for the round to count as answered.
                new CountDownTimer(2000, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        SharedPreferences sharedpreferences = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                        String textData = sharedpreferences.getString(Text_DATA_KEY, "No preferences");
                        // Even when the device answered, a code is forwarded only if it was stored
                        // after the first stage cleared the key. Any such code is sent here
                        // instead of waiting for the next round.
                        if(Connesso==1) {
                            if (textData.equals("2")) {
                                Toast.makeText(getApplicationContext(), "4D ON", Toast.LENGTH_SHORT).show();
                                BluetoothGattCharacteristic characteristic1 = map.get(RBLService.UUID_BLE_SHIELD_TX);
                                String command1 = "U";
                                byte[] tmp1 = command1.getBytes();
                                byte[] tx1 = new byte[tmp1.length + 1];
                                tx1[0] = 0;
                                for (int i1 = 1; i1 < tmp1.length + 1; i1++) {
                                    tx1[i1] = tmp1[i1 - 1];
                                }
                                if (characteristic1 != null) {
                                    characteristic1.setValue(tx1);
                                    mBluetoothLeService.writeCharacteristic(characteristic1);
                                }

                                int4dnotif = 0;
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putString(Text_DATA_KEY, "niente");
                                editor.commit();
                                // Every branch under Connesso 1 calls sendNotif, which is the only
                                // thing that keeps the poll running. Each round schedules exactly
                                // one next round, so rounds never pile up.
                                sendNotif();
                            } else if (textData.equals("1")) {
                                Toast.makeText(getApplicationContext(), "4D OFF", Toast.LENGTH_SHORT).show();
                                BluetoothGattCharacteristic characteristic1 = map.get(RBLService.UUID_BLE_SHIELD_TX);
                                String command1 = "u";
                                byte[] tmp1 = command1.getBytes();
                                byte[] tx1 = new byte[tmp1.length + 1];
                                tx1[0] = 0;
                                for (int i1 = 1; i1 < tmp1.length + 1; i1++) {
                                    tx1[i1] = tmp1[i1 - 1];
                                }
                                if (characteristic1 != null) {
                                    characteristic1.setValue(tx1);
                                    mBluetoothLeService.writeCharacteristic(characteristic1);
                                }

                                int4dnotif = 0;
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putString(Text_DATA_KEY, "niente");
                                editor.commit();
                                sendNotif();
                            } else if (textData.equals("3")) {
                                Toast.makeText(getApplicationContext(), "Riscaldamento ON", Toast.LENGTH_SHORT).show();
                                BluetoothGattCharacteristic characteristic1 = map.get(RBLService.UUID_BLE_SHIELD_TX);
                                String command1 = "r";
                                byte[] tmp1 = command1.getBytes();
                                byte[] tx1 = new byte[tmp1.length + 1];
                                tx1[0] = 0;
                                for (int i1 = 1; i1 < tmp1.length + 1; i1++) {
                                    tx1[i1] = tmp1[i1 - 1];
                                }
                                if (characteristic1 != null) {
                                    characteristic1.setValue(tx1);
                                    mBluetoothLeService.writeCharacteristic(characteristic1);
                                }

                                int4dnotif = 0;
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putString(Text_DATA_KEY, "niente");
                                editor.commit();
                                sendNotif();
                            } else if (textData.equals("4")) {
                                Toast.makeText(getApplicationContext(), "Riscaldamento OFF", Toast.LENGTH_SHORT).show();
                                BluetoothGattCharacteristic characteristic1 = map.get(RBLService.UUID_BLE_SHIELD_TX);
                                String command1 = "S";
                                byte[] tmp1 = command1.getBytes();
                                byte[] tx1 = new byte[tmp1.length + 1];
                                tx1[0] = 0;
                                for (int i1 = 1; i1 < tmp1.length + 1; i1++) {
                                    tx1[i1] = tmp1[i1 - 1];
                                }
                                if (characteristic1 != null) {
                                    characteristic1.setValue(tx1);
                                    mBluetoothLeService.writeCharacteristic(characteristic1);
                                }

                                int4dnotif = 0;
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putString(Text_DATA_KEY, "niente");
                                editor.commit();
                                sendNotif();
                            } else{sendNotif();}
                            // Both flags are cleared so the next round needs a new "C", and so an
                            // earlier miss no longer counts toward stopping.
                            Connesso = 0;
                            Connessione1 = 0;
                        }
                        else{
                            // Trace of lost replies: the first miss finds Connessione1 at 0,
                            // schedules another round and sets it to 1. The second miss finds 1,
                            // shows sfnerocon and connetti2, sets it to 2 and schedules nothing,
                            // so the poll stops about 6 s after the last answered round. Only a
                            // new activity, started through connetti2, starts polling again.
                            if(Connessione1 == 1){
                                sfnerocon.setVisibility(View.VISIBLE);
                                connetti2.setVisibility(View.VISIBLE);
                            }else{sendNotif();}
                            // The counter is also raised on the stopping round. After it passes 1,
                            // the poll stays stopped until a new activity instance begins with 0.
                            Connessione1++;
                        }
                    }
                }.start();
            }
        }.start();}

    @Override
    public void onBackPressed() {
        // Back releases the link, as onDestroy does, and then ends the process, instead of just
        // finishing the activity.
        super.onBackPressed();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        // Ending the process also cancels any pending poll or speech timers, which otherwise would
        // fire after the activity is gone.
        System.exit(0);
     }
}

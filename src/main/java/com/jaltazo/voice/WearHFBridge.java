/*
 * Relays speech, dictation, TTS and scan events between Unity and the device speech service using
 * broadcasts. start() must run first: it stores the GameObject and the base method name that every
 * later callback uses. It also registers one receiver that maps speech events to <method>,
 * dictation results to <method>Dictation and dictation errors to <method>DictationError.
 * setCommands, restore, dictate and speak each send a single broadcast. scanCode opens
 * ScanCodeActivity, which reports back through sendScan. All state is static and shared by every
 * caller in the process.
 */
package com.jaltazo.voice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Tiny bridge between Unity (C#) and the RealWear WearHF speech intents.
 *
 * Recognized commands are delivered back to Unity via
 *   UnitySendMessage(gameObject, handler, command)
 */
public class WearHFBridge {
    private static final String ACTION_SPEECH = "com.realwear.wearhf.intent.action.SPEECH_EVENT";
    private static final String ACTION_OVERRIDE = "com.realwear.wearhf.intent.action.OVERRIDE_COMMANDS";
    private static final String ACTION_RESTORE = "com.realwear.wearhf.intent.action.RESTORE_COMMANDS";
    private static final String ACTION_DICTATION = "com.realwear.wearhf.intent.action.DICTATION";
    private static final String ACTION_DICTATION_RESULT = "com.realwear.wearhf.intent.action.DICTATION_RESULT";
    private static final String ACTION_DICTATION_ERROR = "com.realwear.wearhf.intent.action.DICTATION_ERROR";
    private static final String ACTION_TTS = "com.realwear.wearhf.intent.action.TTS";
    private static final String EXTRA_COMMAND = "com.realwear.wearhf.intent.extra.COMMAND";
    private static final String EXTRA_COMMANDS = "com.realwear.wearhf.intent.extra.COMMANDS";
    private static final String EXTRA_SOURCE = "com.realwear.wearhf.intent.extra.SOURCE_PACKAGE";
    private static final String EXTRA_GLOBAL = "com.realwear.wearhf.intent.extra.GLOBAL_COMMANDS";
    private static final String EXTRA_TEXT = "com.realwear.wearhf.intent.extra.TEXT";
    private static final String EXTRA_TTS_TEXT = "text_to_speak";
    private static final String EXTRA_TTS_ID = "tts_id";
    private static final String EXTRA_TTS_PAUSE = "pause_speech_recognizer";

    /**
     * Non-null after the first start(). Later start() calls keep this receiver and only change the
     * target fields it reads.
     */
    private static BroadcastReceiver receiver;
    /**
     * Read when each event is delivered, so a later start() redirects events to the new target.
     * Null until start() runs, which turns sendScan into a no-op.
     */
    private static String unityObj;
    private static String unityMeth;
    /**
     * Post-incremented in speak(): the first call sends id 100, the next sends 101, and so on.
     */
    private static int ttsId = 100;

    /** Register to receive recognizer events and forward them to Unity. */
    public static void start(final Activity activity, final String gameObject, final String method) {
        unityObj = gameObject;
        unityMeth = method;
        // The target fields are set before this check, so a repeated start() with a new object
        // still takes effect.
        if (receiver != null) return; // already registered
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with no action cannot match any branch and are ignored.
                if (intent == null || intent.getAction() == null) return;
                String action = intent.getAction();
                if (ACTION_SPEECH.equals(action)) {
                    String cmd = intent.getStringExtra(EXTRA_COMMAND);
                    // A speech event without a command extra is dropped instead of being forwarded
                    // as an empty string.
                    if (cmd != null) {
                        UnityPlayer.UnitySendMessage(unityObj, unityMeth, cmd);
                    }
                } else if (ACTION_DICTATION_RESULT.equals(action)) {
                    // Free-form dictation result, forwarded on a separate handler
                    // (<method>Dictation).
                    String text = intent.getStringExtra(EXTRA_TEXT);
                    // Example: with method "OnVoice", the dictated text goes to
                    // "OnVoiceDictation". Missing text is sent as "".
                    UnityPlayer.UnitySendMessage(unityObj, unityMeth + "Dictation", text != null ? text : "");
                } else if (ACTION_DICTATION_ERROR.equals(action)) {
                    UnityPlayer.UnitySendMessage(unityObj, unityMeth + "DictationError", "");
                }
            }
        };
        // The receiver is registered on the application, which outlives the activity,
        // as exported on Android 13+.
        IntentFilter filter = new IntentFilter(ACTION_SPEECH);
        filter.addAction(ACTION_DICTATION_RESULT);
        filter.addAction(ACTION_DICTATION_ERROR);
        // The flagged overload is used only on API 33 and later; earlier releases use the plain
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(receiver, filter);
        }
    }

    /**
     * Override the recognizer command set.
     * Commands are separated by '|' because Unity SendMessage only carries a
     * single string argument.
     *
     * The override is sent after a 150 ms delay and declared with
     * GLOBAL_COMMANDS=true.
     */
    public static void setCommands(final Activity activity, final String joined) {
        // The runnable executes on the main thread after the delay, whichever thread called
        // setCommands. Nothing is sent before that delay ends.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> list = new ArrayList<String>();
                // Example: " A| B||C " becomes [A, B, C]. Each piece is trimmed, and empty pieces
                // are skipped.
                for (String s : joined.split("\\|")) {
                    if (s.trim().length() > 0) list.add(s.trim());
                }
                Intent intent = new Intent(ACTION_OVERRIDE);
                intent.putStringArrayListExtra(EXTRA_COMMANDS, list);
                // The caller's package name goes with the override, as it does in restore and
                // dictate.
                intent.putExtra(EXTRA_SOURCE, activity.getPackageName());
                intent.putExtra(EXTRA_GLOBAL, true);
                activity.sendBroadcast(intent);
            }
        }, 150);
    }

    /** Restore the default command set. */
    public static void restore(final Activity activity) {
        // This broadcast carries only the package extra and no command list.
        Intent intent = new Intent(ACTION_RESTORE);
        intent.putExtra(EXTRA_SOURCE, activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    /**
     * Start a free-form speech dictation session. The result arrives on
     * <method>Dictation, or <method>DictationError on failure.
     */
    public static void dictate(final Activity activity) {
        // Returns at once. The text arrives later through the receiver, so start() must already
        // have run for the result to reach Unity.
        Intent intent = new Intent(ACTION_DICTATION);
        intent.putExtra(EXTRA_SOURCE, activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    /** Speak text through the device TTS engine. */
    public static void speak(final Activity activity, final String text) {
        Intent intent = new Intent(ACTION_TTS);
        intent.putExtra(EXTRA_TTS_TEXT, text);
        intent.putExtra(EXTRA_TTS_ID, ttsId++);
        intent.putExtra(EXTRA_TTS_PAUSE, true);
        activity.sendBroadcast(intent);
    }

    /** Launch the barcode/QR scanner; the result is forwarded to Unity via sendScan(). */
    public static void scanCode(final Activity activity) {
        // Returns at once. The scanned value arrives later through sendScan, not through this
        // method.
        activity.startActivity(new Intent(activity, ScanCodeActivity.class));
    }

    // Called by ScanCodeActivity. Calls <method>Scan (or <method>ScanError on
    // failure) on whichever GameObject was passed to start().
    static void sendScan(String code, String error) {
        // Drops the result if start() was never called, because there is no GameObject to send it
        // to.
        if (unityObj == null) return;
        // A non-empty error takes priority over the code. ScanCodeActivity always sends an empty
        // code together with an error.
        if (error != null && error.length() > 0) {
            UnityPlayer.UnitySendMessage(unityObj, unityMeth + "ScanError", error);
        } else {
            UnityPlayer.UnitySendMessage(unityObj, unityMeth + "Scan", code);
        }
    }
}

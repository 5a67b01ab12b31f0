/*
 * Runs WearHFBridge under Robolectric from a script file named by the system property "script",
 * one command per line, with this class playing both the Unity caller and the RealWear headset.
 * Each line either calls a bridge method, sends a headset broadcast, or answers the barcode
 * reader, and afterwards every broadcast the app sent is printed and cleared. The one Activity,
 * the package manager's resolve info for the reader intent and the latest ScanCodeActivity are
 * shared across lines, so "scanned" and "scan-cancelled" must come after a "scan" line.
 */
package com.jaltazo.voice;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowResolveInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start, not a test: plays Unity and the headset, one line of the script
 * -Dscript names at a time (as in session.txt), printing what the headset gets.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Prefixes to which the action and extra names are appended.
     */
    static final String WEARHF = "com.realwear.wearhf.intent.";
    static final String SCANNER = "com.realwear.barcodereader.intent.";

    /** The headset broadcasts; the extra goes only when given. */
    static void headset(Activity activity, String action, String extra, String value) {
        Intent intent = new Intent(WEARHF + "action." + action);
        if (value != null) intent.putExtra(WEARHF + "extra." + extra, value);
        activity.sendBroadcast(intent);
        // Running the main looper delivers the broadcast to the bridge's receiver before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the headset's own broadcast from the record, so only what the app sends is printed
        // or checked afterwards.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
    }

    /** Android creates the ScanCodeActivity that was started. */
    static ScanCodeActivity createStarted(Activity activity) {
        // Robolectric only records started activities, so the recorded intent is taken and the
        // activity is built from it; setup runs create, start and resume, so whatever
        // ScanCodeActivity starts there is recorded on its shadow.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ScanCodeActivity.class, started).setup().get();
    }

    /** The barcode reader answers ScanCodeActivity. */
    static void answerScan(ScanCodeActivity scan, int resultCode, String code) {
        // A null code gives a result with no data Intent, as a cancelled reader would return.
        Intent result = code == null ? null : new Intent().putExtra(SCANNER + "extra.RESULT", code);
        // Consumes the reader request ScanCodeActivity started and returns the result to it as if
        // the reader had answered.
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), resultCode, result);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        Intent reader = new Intent(SCANNER + "action.SCAN_BARCODE");
        // Lets the reader intent resolve, which matters once checkActivities is on.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(reader,
                ShadowResolveInfo.newResolveInfo("Reader", "com.realwear.barcodereader", "Reader"));
        // With this on, starting an intent that nothing resolves throws, which is how "no-scanner"
        // makes the reader unreachable.
        shadowOf(app).checkActivities(true);
        ScanCodeActivity scan = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            System.out.println("> " + line);
            // "start Voice OnVoice" gives the command "start" and the argument "Voice OnVoice",
            // which the start case splits again into object and method.
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : null;
            switch (words[0]) {
                case "start": WearHFBridge.start(activity, arg.split(" ")[0], arg.split(" ")[1]); break;
                case "commands":
                    WearHFBridge.setCommands(activity, arg);
                    // The command override is posted with a 150 ms delay, so the clock is moved on
                    // for it to be sent within this line.
                    shadowOf(Looper.getMainLooper()).idleFor(150, MILLISECONDS);
                    break;
                case "restore": WearHFBridge.restore(activity); break;
                case "dictate": WearHFBridge.dictate(activity); break;
                case "speak": WearHFBridge.speak(activity, arg); break;
                case "scan":
                    WearHFBridge.scanCode(activity);
                    scan = createStarted(activity);
                    // Peeked, not taken, so a later answerScan still finds the request; null when
                    // nothing was started.
                    Intent asked = shadowOf(scan).peekNextStartedActivity();
                    if (asked != null) System.out.println("reader got " + asked.getAction() + " " + asked.getExtras());
                    break;
                case "heard": headset(activity, "SPEECH_EVENT", "COMMAND", arg); break;
                case "dictated": headset(activity, "DICTATION_RESULT", "TEXT", arg); break;
                case "dictation-error": headset(activity, "DICTATION_ERROR", null, null); break;
                case "scanned": answerScan(scan, Activity.RESULT_OK, arg); break;
                case "scan-cancelled": answerScan(scan, Activity.RESULT_CANCELED, null); break;
                case "no-scanner": shadowOf(app.getPackageManager()).removeResolveInfosForIntent(reader,
                        "com.realwear.barcodereader"); break;
                default: System.out.println("unknown line, skipped: " + line);
            }
            // Only the app's broadcasts remain here, because headset() cleared its own.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                System.out.println("headset got " + sent.getAction() + " " + sent.getExtras());
            }
            // Cleared so the next line prints only its own broadcasts.
            shadowOf(app).clearBroadcastIntents();
        }
    }
}

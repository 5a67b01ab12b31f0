/*
 * Tests each WearHFBridge entry point under Robolectric, using UnityHostExample's helpers as the
 * headset and the barcode reader. The UnityPlayer stub prints every message, so setUp points
 * System.out at a buffer, and each test compares the buffer's text with the messages it expects,
 * in order. Before each test the bridge's static receiver and TTS id are reset by reflection, then
 * a fresh Activity is built.
 */
package com.jaltazo.voice;

import static com.jaltazo.voice.UnityHostExample.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** One test a job, through WearHFBridge as Unity calls it, with the example's headset. */
@RunWith(RobolectricTestRunner.class)
public class WearHFBridgeTest {
    /**
     * The real stdout, kept so tearDown can restore it.
     */
    private static final PrintStream OUT = System.out;
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // WearHFBridge's state is static and outlives an earlier test's application.
        Field receiver = WearHFBridge.class.getDeclaredField("receiver");
        receiver.setAccessible(true);
        // Clears the receiver so that start registers anew on this test's application.
        receiver.set(null, null);
        Field ttsId = WearHFBridge.class.getDeclaredField("ttsId");
        ttsId.setAccessible(true);
        // Known start value, so speak's ids are 100 then 101.
        ttsId.set(null, 100);
        // Autoflush makes each printed message reach the buffer at once.
        System.setOut(new PrintStream(unity, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.setOut(OUT);
    }

    /** What the UnityPlayer stand-in printed. */
    private String unity() {
        // Leaves lines of the form "Object.Method(message)", one per message.
        return unity.toString().replace("UnitySendMessage ", "");
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private ScanCodeActivity scan() {
        WearHFBridge.scanCode(activity);
        // Peeking checks that the bridge started ScanCodeActivity and leaves the intent for
        // createStarted to take.
        assertEquals(ScanCodeActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
        return createStarted(activity);
    }

    @Test
    public void voiceCommandReachesUnityAndLaterStartRetargets() {
        // The null command sends nothing to Unity, the second start moves commands to Menu.OnCmd,
        // and dictation goes to the method name plus "Dictation".
        WearHFBridge.start(activity, "Voice", "OnVoice");
        headset(activity, "SPEECH_EVENT", "COMMAND", "next");
        headset(activity, "SPEECH_EVENT", "COMMAND", null);
        WearHFBridge.start(activity, "Menu", "OnCmd");
        headset(activity, "SPEECH_EVENT", "COMMAND", "back");
        headset(activity, "DICTATION_RESULT", "TEXT", "hello");
        assertEquals("Voice.OnVoice(next)\nMenu.OnCmd(back)\nMenu.OnCmdDictation(hello)\n", unity());
    }

    @Test
    public void setCommandsOverridesTrimmedCommandsAfter150ms() {
        // Splitting on "|", trimming and dropping empty pieces turns " a|b ||c " into a, b, c.
        WearHFBridge.setCommands(activity, " a|b ||c ");
        // At 149 ms nothing is sent; one more millisecond sends it, which pins the delay at
        // exactly 150 ms.
        shadowOf(Looper.getMainLooper()).idleFor(149, MILLISECONDS);
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(1, MILLISECONDS);
        Intent intent = lastBroadcast();
        assertEquals(WEARHF + "action.OVERRIDE_COMMANDS", intent.getAction());
        assertEquals(Arrays.asList("a", "b", "c"), intent.getStringArrayListExtra(WEARHF + "extra.COMMANDS"));
        assertEquals("com.jaltazo.voice", intent.getStringExtra(WEARHF + "extra.SOURCE_PACKAGE"));
        assertTrue(intent.getBooleanExtra(WEARHF + "extra.GLOBAL_COMMANDS", false));
    }

    @Test
    public void restoreAsksForDefaultCommands() {
        WearHFBridge.restore(activity);
        assertEquals(WEARHF + "action.RESTORE_COMMANDS", lastBroadcast().getAction());
        assertEquals("com.jaltazo.voice", lastBroadcast().getStringExtra(WEARHF + "extra.SOURCE_PACKAGE"));
    }

    @Test
    public void dictationAnswersOnDictationHandlers() {
        WearHFBridge.start(activity, "Voice", "OnVoice");
        WearHFBridge.dictate(activity);
        assertEquals(WEARHF + "action.DICTATION", lastBroadcast().getAction());
        headset(activity, "DICTATION_RESULT", "TEXT", "hello world");
        headset(activity, "DICTATION_RESULT", "TEXT", null);
        headset(activity, "DICTATION_ERROR", null, null);
        // A missing text reaches Unity as an empty message, shown as "()".
        assertEquals("Voice.OnVoiceDictation(hello world)\nVoice.OnVoiceDictation()\n"
                + "Voice.OnVoiceDictationError()\n", unity());
    }

    @Test
    public void speakSendsTtsWithIdsCountingUp() {
        WearHFBridge.speak(activity, "hi");
        Intent first = lastBroadcast();
        WearHFBridge.speak(activity, "bye");
        assertEquals(WEARHF + "action.TTS", first.getAction());
        assertEquals("hi", first.getStringExtra("text_to_speak"));
        assertTrue(first.getBooleanExtra("pause_speech_recognizer", false));
        // The first id is the 100 set in setUp, and each speak adds one.
        assertEquals(100, first.getIntExtra("tts_id", -1));
        assertEquals(101, lastBroadcast().getIntExtra("tts_id", -1));
    }

    @Test
    public void scanAnswersCodeCancelOrNoScanner() {
        WearHFBridge.start(activity, "Voice", "OnVoice");
        ScanCodeActivity scan = scan();
        Intent request = shadowOf(scan).peekNextStartedActivity();
        assertEquals(SCANNER + "action.SCAN_BARCODE", request.getAction());
        assertTrue(request.getBooleanExtra(SCANNER + "extra.CODE_QR", false));
        // "QR-42" goes to OnVoiceScan, and ScanCodeActivity finishes after answering.
        answerScan(scan, Activity.RESULT_OK, "QR-42");
        assertTrue(scan.isFinishing());
        answerScan(scan(), Activity.RESULT_CANCELED, null);
        // Nothing resolves the reader intent in this test, so with checking on its start fails and
        // Unity gets "no_scanner".
        shadowOf(activity.getApplication()).checkActivities(true);
        scan();
        assertEquals("Voice.OnVoiceScan(QR-42)\nVoice.OnVoiceScanError(cancelled)\n"
                + "Voice.OnVoiceScanError(no_scanner)\n", unity());
    }
}

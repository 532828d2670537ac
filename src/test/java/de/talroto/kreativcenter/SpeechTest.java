/*
 * Drives RACSpeech through the start's host, with MainActivity launched afresh before each test
 * and Robolectric's engine standing in for the phone's. The engine's init is settled by a ttsInit
 * device step, after which speak, stop, getVoices and dictate are posted as the web layer posts
 * them. Calls whose answer waits on the engine go through later() and are read afterwards with
 * answer() or stopped(). Device steps play the engine finishing or failing an utterance, the
 * recognizer answering, and the activity pausing.
 */
package de.talroto.kreativcenter;

import static de.talroto.kreativcenter.AppTest.answer;
import static de.talroto.kreativcenter.AppTest.device;
import static de.talroto.kreativcenter.AppTest.lastStarted;
import static de.talroto.kreativcenter.AppTest.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13, 14 and 15 of RACSpeech, with Robolectric's engine and the start's device steps. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * One German, one English and one French voice; george is a network voice, and the French one
     * should never be listed by getVoices.
     */
    private static final String VOICES = "[{\"name\":\"anna\",\"locale\":\"de-DE\"},"
            + "{\"name\":\"george\",\"locale\":\"en-GB\",\"network\":true},{\"name\":\"paul\",\"locale\":\"fr-FR\"}]";

    @Before
    public void start() throws Exception {
        Start.launch();
    }

    private static void init(int status) throws Exception {
        // The status reaches the engine's onInit: 0 is TextToSpeech.SUCCESS and -1 is
        // TextToSpeech.ERROR.
        device("{\"device\":\"ttsInit\",\"status\":" + status + ",\"voices\":" + VOICES + "}");
    }

    private static String speak(String text, String lang, Object rate) throws Exception {
        // The voice asked for is always anna, and the rate goes in unchanged so tests can see how
        // the plugin clamps it.
        return later("RACSpeech", "speak", new JSONObject().put("text", text).put("lang", lang).put("voiceURI", "anna").put("rate", rate));
    }

    private static JSONObject call(String method, JSONObject options) throws Exception {
        return AppTest.call("RACSpeech", method, options);
    }

    /** Speech runs on the main looper, so an answer that is not there after print() never came. */
    private static Boolean stopped(String callbackId) throws Exception {
        Start.print();
        String answer = Start.answer(callbackId);
        // Null means the call is still open; otherwise data.stopped tells whether stop, a newer
        // speak or a pause ended it (true) or the engine finished it (false).
        return answer == null ? null : new JSONObject(answer).getJSONObject("data").getBoolean("stopped");
    }

    @Test
    public void voicesWaitForInitAndListOnlyGermanAndEnglish() throws Exception {
        // Before init the plugin holds getVoices, so print() settles everything and still no
        // answer is there.
        String voices = later("RACSpeech", "getVoices", new JSONObject());
        Start.print();
        assertNull(Start.answer(voices));
        init(0);
        JSONArray listed = answer(voices).getJSONObject("data").getJSONArray("voices");
        Set<String> found = new HashSet<>();
        for (int i = 0; i < listed.length(); i++) found.add(listed.getJSONObject(i).toString());
        assertEquals(new HashSet<>(Arrays.asList(
                "{\"voiceURI\":\"anna\",\"name\":\"anna\",\"lang\":\"de-DE\",\"localService\":true}",
                "{\"voiceURI\":\"george\",\"name\":\"george\",\"lang\":\"en-GB\",\"localService\":false}")), found);
    }

    @Test
    public void aFailedOrTimedOutInitRefusesCalls() throws Exception {
        String waiting = later("RACSpeech", "getVoices", new JSONObject());
        // Ten seconds of main-looper time pass without init, and the held getVoices is answered
        // with a failure.
        device("{\"device\":\"wait\",\"seconds\":10}");
        assertFalse(answer(waiting).getBoolean("success"));
        // A new launch brings a new engine, whose init then fails.
        Start.launch();
        init(-1);
        assertFalse(call("getVoices", new JSONObject()).getBoolean("success"));
    }

    @Test
    public void speakReadsWithLanguageVoiceAndClampedRateUntilTheEngineIsDone() throws Exception {
        init(0);
        String first = speak("Hallo Welt", "de-DE", 3.0);
        assertEquals("Hallo Welt", Start.tts().getLastSpokenText());
        assertEquals("anna", Start.tts().getCurrentVoice().getName());
        // Rate 3.0 reaches the engine as 2.0, and below, 0.2 reaches it as 0.5.
        assertEquals(2.0f, Start.tts().rate, 0);
        // The call stays open until the engine reports the utterance done.
        assertNull(stopped(first));
        device("{\"device\":\"utteranceDone\"}");
        assertFalse(stopped(first));
        speak("Good morning", "en-GB", 0.2);
        assertEquals("en-GB", Start.tts().getCurrentLanguage().toLanguageTag());
        assertEquals(0.5f, Start.tts().rate, 0);
        device("{\"device\":\"utteranceError\"}");
    }

    @Test
    public void stopANewSpeakOrPausingEndTheEarlierCallAsStopped() throws Exception {
        init(0);
        String first = speak("Eins", "de-DE", 1);
        String second = speak("Zwei", "de-DE", 1);
        // The second speak ends the first call as stopped before it starts its own utterance.
        assertTrue(stopped(first));
        call("stop", new JSONObject());
        assertTrue(stopped(second));
        String third = speak("Drei", "de-DE", 1);
        // Pausing the activity ends the speaking call as stopped.
        device("{\"device\":\"pause\"}");
        assertTrue(stopped(third));
    }

    @Test
    public void lateCallbacksOfAnOlderUtteranceDoNotSettleTheCurrentOne() throws Exception {
        init(0);
        speak("Eins", "de-DE", 1);
        // The utterance id the plugin gave the first speak, read before the second one replaces
        // it.
        String old = Start.tts().utterance;
        String current = speak("Zwei", "de-DE", 1);
        // A late done for the older id arrives; the current call must stay open until its own
        // done.
        Start.tts().getUtteranceProgressListener().onDone(old);
        assertNull(stopped(current));
        device("{\"device\":\"utteranceDone\"}");
        assertFalse(stopped(current));
    }

    @Test
    public void speakRequestsOvertakenByStopBeforeInitAreNotSpoken() throws Exception {
        String queued = speak("Eins", "de-DE", 1);
        // Stop is posted before init; once init settles, the queued speak is answered as stopped
        // and never reaches the engine.
        later("RACSpeech", "stop", new JSONObject());
        init(0);
        assertTrue(stopped(queued));
        assertNull(Start.tts().getLastSpokenText());
    }

    @Test
    public void blankTextResolvesAtOnceWhileTooLongTextAndMissingLanguagesAreRefused() throws Exception {
        init(0);
        JSONObject blank = call("speak", new JSONObject().put("text", "  "));
        assertTrue(blank.getBoolean("success"));
        // Blank text succeeds at once without speaking and without a data object.
        assertFalse(blank.has("data"));
        // 4001 characters are refused, as is a language the engine has no voice for.
        assertFalse(call("speak", new JSONObject().put("text", "a".repeat(4001))).getBoolean("success"));
        assertFalse(call("speak", new JSONObject().put("text", "Bonjour").put("lang", "xx-YY")).getBoolean("success"));
        assertNull(Start.tts().getLastSpokenText());
    }

    @Test
    public void dictateOpensTheRecognizerAndGivesItsTextOrCancelled() throws Exception {
        String said = later("RACSpeech", "dictate", new JSONObject().put("lang", "en-US"));
        Intent recognizer = lastStarted();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        // The recognizer is asked for the language the call named.
        assertEquals("en-US", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        device("{\"device\":\"recognizer\",\"text\":\"Ein Satz\"}");
        assertEquals("{\"cancelled\":false,\"text\":\"Ein Satz\"}", answer(said).getJSONObject("data").toString());
        String cancelled = later("RACSpeech", "dictate", new JSONObject());
        // Without text the recognizer is cancelled, and the call answers cancelled with empty text
        // rather than failing.
        device("{\"device\":\"recognizer\"}");
        assertEquals("{\"cancelled\":true,\"text\":\"\"}", answer(cancelled).getJSONObject("data").toString());
    }
}

/*
 * Connects a WebView page to Android's on-device speech recognizer and text-to-speech engine: the
 * page calls Bridge methods, and results come back as JSON events that sendEvent hands to a
 * page-side callback. Every bridge call except hello() must present the random per-launch key, and
 * its work is then posted to the main-thread handler. A listen session runs as a chain of
 * recognition passes: each result, no-match or speech timeout starts the next pass until
 * stopListen() or a hard error ends it with an 'end' event. Speak requests wait for the lazily
 * created TTS engine to initialise, then use the best installed offline voice, and their progress
 * is reported as 'spoken' events. status() and download() create short-lived separate recognizers
 * to query or fetch a language pack.
 */
package dev.calbenix.clusto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the web app to Android's on-device speech recognition and
 * text-to-speech engines. Exposed to the page via an @JavascriptInterface.
 */
public final class ClustoSpeech {

    /**
     * Request code passed to requestPermissions when listen() finds the microphone permission
     * missing.
     */
    static final int PERMISSION_CODE = 9138;

    /**
     * Supplies the Context for the recognizers, the permission calls and the TTS engine, and
     * supplies the WebView that events are sent into.
     */
    public final MainActivity activity;
    /**
     * Per-launch secret: Bridge.withKey rejects any call whose key differs, and only hello() sends
     * it to the page.
     */
    public final String key;

    /** One listening session requested by the page. */
    public record Listen(int silenceMs, String id, String language) {
        /**
         * Mixes id, then language, then silenceMs with the usual 31 multiplier, so two listens
         * with equal fields hash alike, in line with the record's generated equals.
         */
        @Override
        public int hashCode() {
            return (id.hashCode() * 31 + language.hashCode()) * 31 + Integer.hashCode(silenceMs);
        }

        @Override
        public String toString() {
            return "Listen(id=" + id + ", language=" + language + ", silenceMs=" + silenceMs + ")";
        }
    }

    /**
     * Created on the first speak(), and again on the first speak() after a failed start; kept for
     * reuse otherwise. It stays null until then.
     */
    public TextToSpeech tts;
    /**
     * Becomes true only when the init callback reports SUCCESS; until then speak() queues into
     * pendingSpeeches instead of speaking.
     */
    public boolean ttsReady;
    /**
     * The session whose passes are still being restarted; recognizer callbacks attribute their
     * events to it first.
     */
    public Listen activeListen;
    /**
     * A session that stopListen() has stopped but whose final results may still arrive; onResults
     * or onError, or a new listen that cancels them, sends its 'end' and clears it.
     */
    public ClustoSpeech.Listen stoppingListen;
    /**
     * Written by listen() while it asks for the microphone permission, so the request is not lost;
     * a second listen() before the answer overwrites it.
     */
    public Listen pendingListen;
    /**
     * Uptime of the last 'level' event, shared across sessions so the 100 ms throttle also spans a
     * switch from one session to the next.
     */
    public long lastLevelMs;
    /**
     * Main-looper handler: bridge actions, delayed recognizer destroys and the cleanup from the
     * status callback all run through it on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ClustoSpeech(MainActivity activity) {
        this.activity = activity;
        this.key = generateKey();
    }

    /**
     * 24 random bytes, each written as two lowercase hex digits, give a 48-character key; a
     * negative byte such as -1 prints as "ff", so every byte takes exactly two characters.
     */
    private static String generateKey() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Builds the common event shape {"type":..., "id":...}; a null id leaves the key out, as in
     * the 'key' event from hello().
     */
    public static JSONObject event(String type, String id) {
        try {
            JSONObject o = new JSONObject().put("type", type);
            if (id != null) o.put("id", id);
            return o;
        } catch (JSONException e) {
            throw new AssertionError(e);   // unreachable
        }
    }

    /**
     * Push an event to the page. The JSON carries user speech and ids, so
     * it's quoted into a string literal before being used as code.
     */
    public void sendEvent(JSONObject event) {
        WebView wv = activity.webView;
        if (wv == null) return;
        // The event JSON becomes a quoted string literal, so the page callback receives a string
        // it must parse, and the leading check keeps the script from throwing when the page has
        // not defined the callback.
        String script = "window.__clustoSpeechEvent && window.__clustoSpeechEvent("
                + JSONObject.quote(event.toString()) + ");";
        // evaluateJavascript has to run on the WebView's thread, and sendEvent is also called from
        // binder and executor threads, so the call is posted.
        wv.post(() -> wv.evaluateJavascript(script, null));
    }

    // ---- speech recognition ---------------------------------------------

    public SpeechRecognizer recognizer;
    /**
     * Single thread on which checkRecognitionSupport delivers its callback in status().
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Both the API level and the on-device check must pass; below API 31 the short-circuit skips a
     * call that does not exist on older platforms.
     */
    public boolean canRecognize() {
        return Build.VERSION.SDK_INT >= 31
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
    }

    /**
     * Start an on-device session and stream its results as events.
     */
    public void startListen(ClustoSpeech.Listen l) {
        try {
            if (!canRecognize()) {
                sendEvent(event("error", l.id).put("reason", "unavailable"));
                sendEvent(event("end", l.id));
                return;
            }
            // A new session supersedes any one still running.
            if (activeListen != null) {
                sendEvent(event("end", activeListen.id));
            }
            // The new session must be active before the recognizer callbacks fire, since they read
            // activeListen to choose the event id.
            activeListen = l;
            // The cancel below drops a stopped session's final results, so its 'end' is sent here
            // before it is cleared.
            if (stoppingListen != null) sendEvent(event("end", stoppingListen.id));
            stoppingListen = null;
            // Cancelling drops any pass still in flight so startListening begins clean on the
            // shared recognizer.
            if (recognizer != null) recognizer.cancel();
            beginRecognition(l);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Run one recognition pass for the given listen, creating the on-device
     * recognizer on first use.
     */
    public void beginRecognition(ClustoSpeech.Listen l) {
        // Same API 31 floor as canRecognize; it also protects the restarts made from listener
        // callbacks.
        if (Build.VERSION.SDK_INT < 31) return;

        // One recognizer serves every pass and every session; the listener is attached only when
        // it is created.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
            recognizer.setRecognitionListener(listener);
        }
        recognizer.startListening(recognizerIntent(l.silenceMs, l.language));
    }

    /**
     * Also used by status() and download() just to name the language; each call builds a fresh
     * Intent.
     */
    public static Intent recognizerIntent(int silenceMs, String language) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // The page's silence length sets both the complete and the possibly-complete thresholds,
        // so a pass ends after that much quiet, for example 800 ms.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, (long) silenceMs);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, (long) silenceMs);
        return intent;
    }

    // Unicode space characters count as whitespace too.
    private static String trimWhitespace(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && (Character.isWhitespace(s.charAt(start)) || Character.isSpaceChar(s.charAt(start)))) {
            start++;
        }
        while (end > start && (Character.isWhitespace(s.charAt(end - 1)) || Character.isSpaceChar(s.charAt(end - 1)))) {
            end--;
        }
        return s.substring(start, end);
    }

    /**
     * All session bookkeeping lives in these callbacks: each one reads activeListen, and where
     * that is null, stoppingListen, to decide which id an event belongs to.
     */
    public final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {
            if (activeListen != null) sendEvent(event("ready", activeListen.id));
        }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {
            try {
                // With pending levels at uptime 0, 50 and 120 ms, only the first and the third are
                // sent.
                long now = SystemClock.uptimeMillis();
                ClustoSpeech.Listen l = activeListen;
                // Throttle level events to at most one per 100 ms.
                if (l == null || now - lastLevelMs < 100) return;
                lastLevelMs = now;
                sendEvent(event("level", l.id).put("db", rmsdB));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}

        @Override public void onPartialResults(Bundle partialResults) {
            try {
                // Falling back to stoppingListen lets text spoken just before stopListen() still
                // reach the page under the stopped session's id.
                ClustoSpeech.Listen l = activeListen != null ? activeListen : stoppingListen;
                if (l == null) return;
                List<String> list = partialResults == null ? null
                        : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (list != null && !list.isEmpty() && list.get(0) != null) {
                    sendEvent(event("partial", l.id).put("text", list.get(0)));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onResults(Bundle results) {
            try {
                // The text starts empty, so a missing bundle, an empty list or a whitespace-only
                // hypothesis sends no 'final' event but still runs the restart or end logic below.
                String text = "";
                if (results != null) {
                    List<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (list != null && !list.isEmpty() && list.get(0) != null) {
                        text = trimWhitespace(list.get(0));
                    }
                }
                // Attributes the text the same way as partial results, so the stopped session can
                // still receive its last 'final'.
                ClustoSpeech.Listen l = activeListen != null ? activeListen : stoppingListen;
                if (l != null && !text.isEmpty()) {
                    sendEvent(event("final", l.id).put("text", text));
                }
                // While the session is active, start the next pass.
                if (activeListen != null) {
                    beginRecognition(activeListen);
                    return;
                }
                // After stopListen(), the final results end the stopped session.
                if (stoppingListen != null) {
                    String id = stoppingListen.id;
                    stoppingListen = null;
                    sendEvent(event("end", id));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onError(int error) {
            try {
                ClustoSpeech.Listen l = activeListen;
                // No match or speech timeout while a session is active: keep listening.
                if (l != null && (error == SpeechRecognizer.ERROR_NO_MATCH
                        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) {
                    beginRecognition(l);
                    return;
                }
                // Any other error while a session is active is terminal: the session is cleared
                // first so no restart happens, then 'error' with the mapped reason and raw code is
                // sent, followed by 'end'.
                if (l != null) {
                    String id = l.id;
                    activeListen = null;
                    sendEvent(event("error", id).put("reason", errorReason(error))
                            .put("code", error));
                    sendEvent(event("end", id));
                    return;
                }
                // No active session: end the one that stopListen() stopped, if any.
                ClustoSpeech.Listen st = stoppingListen;
                if (st == null) return;
                stoppingListen = null;
                sendEvent(event("end", st.id));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override public void onEvent(int eventType, Bundle params) {}

        // Turns platform error codes into the short reason strings the page sees; network and
        // timeout variants, busy and throttled, and the two server codes each share one reason,
        // and unknown codes become "other".
        private static String errorReason(int error) {
            return switch (error) {
                case SpeechRecognizer.ERROR_NO_MATCH -> "no_match";
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no_speech";
                case SpeechRecognizer.ERROR_AUDIO -> "audio";
                case SpeechRecognizer.ERROR_CLIENT -> "client";
                case SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network";
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission";
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "busy";
                case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "language_unavailable";
                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "language_unsupported";
                case SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "server";
                default -> "other";
            };
        }
    };

    // ---- text to speech -------------------------------------------------

    // Compare by primary language subtag ("en" matches "en-US").
    public static boolean sameLanguage(String a, String b) {
        // Only the primary subtag counts, so "pt-BR" and "pt-PT" also match, which is how voices
        // and language packs get picked.
        return Locale.forLanguageTag(a).getLanguage()
                .equals(Locale.forLanguageTag(b).getLanguage());
    }

    /**
     * Speak actions waiting for the engine, each paired with its utterance id so a failed init can
     * report 'spoken' ok=false for every queued id.
     */
    public final ArrayList<Pair<String, Consumer<TextToSpeech>>> pendingSpeeches = new ArrayList<>();

    /**
     * Utterance ids here are the ids the page passed to speak(), so every 'spoken' event goes back
     * to the request that caused it.
     */
    public final UtteranceProgressListener progress = new UtteranceProgressListener() {
        @Override public void onStart(String utteranceId) {}
        // ok=true only when the engine finished the utterance; stop and error callbacks send
        // ok=false with a reason.
        @Override public void onDone(String utteranceId) {
            try {
                sendEvent(event("spoken", utteranceId).put("ok", true));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        @Override public void onStop(String utteranceId, boolean interrupted) {
            try {
                sendEvent(event("spoken", utteranceId).put("ok", false).put("reason", "stopped"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        @Override public void onError(String utteranceId) {
            try {
                sendEvent(event("spoken", utteranceId).put("ok", false).put("reason", "tts"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        @Override public void onError(String utteranceId, int errorCode) {
            try {
                sendEvent(event("spoken", utteranceId).put("ok", false).put("reason", "tts")
                        .put("code", errorCode));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    // ---- the JavaScript bridge ------------------------------------------

    /**
     * Everything the page may call. Each method but hello() demands the
     * per-launch key first; the page learns the key from the 'key' event
     * that hello() sends.
     */
    public static final class Bridge {
        public final ClustoSpeech speech;
        public Bridge(ClustoSpeech speech) { this.speech = speech; }

        /**
         * Returns at once: "ok" means only that the action was queued on the main handler, and its
         * outcome reaches the page later as events.
         */
        public String withKey(String presented, Runnable action) {
            if (!presented.equals(speech.key)) return "error: bad key";
            // JavascriptInterface methods are called off the UI thread, so posting keeps every
            // action on the main looper together with the recognizer callbacks; ClustoTaskRunnable
            // turns an action that throws into an 'error' event.
            speech.handler.post(new ClustoTaskRunnable(() -> {
                action.run();
                return null;
            }, this));
            return "ok";
        }

        /** Handshake: sends the key to the page as a 'key' event. */
        @JavascriptInterface public String hello() throws JSONException {
            // Needs no key: this is how the page first learns it, through the 'key' event with no
            // id.
            speech.sendEvent(event("key", null).put("key", speech.key));
            return "ok";
        }

        @JavascriptInterface public String listen(String key, String sessionId,
                                                   String language, int silenceMs) {
            return withKey(key, () -> {
                Listen l = new ClustoSpeech.Listen(
                        Math.max(300, Math.min(silenceMs, 10000)), sessionId, language);
                int granted = ActivityCompat.checkSelfPermission(
                        speech.activity, Manifest.permission.RECORD_AUDIO);
                if (granted == PackageManager.PERMISSION_GRANTED) {
                    speech.startListen(l);
                } else {
                    // Remember the request and ask for the microphone permission; a later listen() replaces it.
                    speech.pendingListen = l;
                    ActivityCompat.requestPermissions(speech.activity, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_CODE);
                }
            });
        }

        @JavascriptInterface public String stopListen(String key, String sessionId) {
            return withKey(key, () -> {
                // Only the active session can be stopped; any other id just gets its end event.
                ClustoSpeech.Listen active = speech.activeListen;
                // stopListening asks for final results instead of discarding them, so onResults
                // (or onError) later sends the 'end' for the stopped session.
                if (active != null && active.id.equals(sessionId)) {
                    speech.activeListen = null;
                    speech.stoppingListen = active;
                    if (speech.recognizer != null) speech.recognizer.stopListening();
                } else {
                    speech.sendEvent(event("end", sessionId));
                }
            });
        }

        @JavascriptInterface public String speak(String key, String id, String text,
                                                  String language, float rate) {
            return withKey(key, () -> {
                // Rate is clamped to 0.5–2.0: 3.0 becomes 2.0, 0.2 becomes 0.5 and 1.0 is
                // unchanged.
                float clampedRate = rate < 0.5f ? 0.5f : rate > 2.0f ? 2.0f : rate;
                Consumer<TextToSpeech> speakWhenReady = engine -> {
                    // Best offline, installed voice for the language; the first of equal quality wins.
                    Set<Voice> voices = engine.getVoices();
                    if (voices == null) voices = Collections.emptySet();
                    Voice voice = null;
                    for (Voice v : voices) {
                        if (v.isNetworkConnectionRequired()) continue;
                        String tag = v.getLocale().toLanguageTag();
                        if (!sameLanguage(tag, language)) continue;
                        if (v.getFeatures().contains("notInstalled")) continue;
                        // A strictly greater quality is needed to replace the current pick, so
                        // among equal voices the iteration order of the Set decides.
                        if (voice == null || v.getQuality() > voice.getQuality()) voice = v;
                    }
                    // With no matching offline voice, nothing is spoken and the page gets ok=false
                    // with reason no_offline_voice instead.
                    if (voice == null) {
                        try {
                            speech.sendEvent(event("spoken", id).put("ok", false)
                                    .put("reason", "no_offline_voice"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        return;
                    }
                    // Voice and rate are set on the shared engine before each utterance, so every
                    // queued request uses its own settings.
                    engine.setVoice(voice);
                    engine.setSpeechRate(clampedRate);
                    // QUEUE_ADD plays after any utterance already queued, and the page's id
                    // becomes the utterance id that progress events report.
                    engine.speak(text, TextToSpeech.QUEUE_ADD, null, id);
                };
                // When the engine is not ready, the action is queued, and only the caller that
                // finds the queue empty creates the engine, releasing one whose start failed;
                // later callers just add to the queue.
                if (speech.tts != null && speech.ttsReady) {
                    speakWhenReady.accept(speech.tts);
                } else {
                    speech.pendingSpeeches.add(new Pair<>(id, speakWhenReady));
                    if (speech.pendingSpeeches.size() == 1) {
                        if (speech.tts != null) speech.tts.shutdown();
                        speech.tts = new TextToSpeech(speech.activity, status -> {
                            if (status == TextToSpeech.SUCCESS) {
                                speech.tts.setOnUtteranceProgressListener(speech.progress);
                                speech.ttsReady = true;
                                // Drains the queue in arrival order once the engine is ready,
                                // attaching the progress listener first so those utterances report
                                // 'spoken'.
                                for (Pair<String, Consumer<TextToSpeech>> p : speech.pendingSpeeches) {
                                    p.getSecond().accept(speech.tts);
                                }
                            } else {
                                // On failure ttsReady stays false and every queued id receives
                                // ok=false with reason "tts"; the next speak() starts a new engine.
                                speech.ttsReady = false;
                                try {
                                    for (Pair<String, Consumer<TextToSpeech>> p : speech.pendingSpeeches) {
                                        speech.sendEvent(event("spoken", p.getFirst()).put("ok", false).put("reason", "tts"));
                                    }
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            // Both branches end by emptying the queue, so no action is run or
                            // reported twice.
                            speech.pendingSpeeches.clear();
                        });
                    }
                }
            });
        }

        @JavascriptInterface public String stopSpeaking(String key) {
            // Stopping the engine flushes its queue, and interrupted utterances report through
            // onStop as ok=false "stopped".
            return withKey(key, () -> { if (speech.tts != null) speech.tts.stop(); });
        }

        @JavascriptInterface public String status(String key, String id, String language) {
            return withKey(key, () -> {
                try {
                    // One base object is filled in by every branch, so each 'status' event carries
                    // the id, the language, a recognition state and a pack state.
                    JSONObject base = event("status", id).put("language", language);
                    if (!speech.canRecognize()) {
                        speech.sendEvent(base.put("recognition", "unavailable")
                                .put("pack", "unsupported"));
                        return;
                    }
                    base.put("recognition", "available");
                    if (Build.VERSION.SDK_INT < 33) {
                        // checkRecognitionSupport needs API 33; below it the pack state is unknown.
                        speech.sendEvent(base.put("pack", "unknown"));
                        return;
                    }
                    // A throwaway recognizer keeps the query away from the session recognizer and
                    // its listener.
                    SpeechRecognizer r = SpeechRecognizer.createOnDeviceSpeechRecognizer(speech.activity);
                    r.checkRecognitionSupport(recognizerIntent(1000, language), speech.executor,
                            new RecognitionSupportCallback() {
                                // Runs on the executor thread: it only builds and sends the event,
                                // and destroy is posted back to the main handler.
                                @Override public void onSupportResult(RecognitionSupport support) {
                                    try {
                                        String pack;
                                        // Installed beats pending beats supported.
                                        if (support.getInstalledOnDeviceLanguages().stream()
                                                .anyMatch(l -> sameLanguage(l, language))) {
                                            pack = "installed";
                                        } else if (support.getPendingOnDeviceLanguages().stream()
                                                .anyMatch(l -> sameLanguage(l, language))) {
                                            pack = "downloading";
                                        } else if (support.getSupportedOnDeviceLanguages().stream()
                                                .anyMatch(l -> sameLanguage(l, language))) {
                                            pack = "downloadable";
                                        } else {
                                            pack = "unsupported";
                                        }
                                        speech.sendEvent(base.put("pack", pack));
                                        speech.handler.post(r::destroy);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                @Override public void onError(int error) {
                                    try {
                                        speech.sendEvent(base.put("pack", "unknown"));
                                        speech.handler.post(r::destroy);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        @JavascriptInterface public String download(String key, String language) {
            return withKey(key, () -> {
                // Returns with no event below API 33 or when recognition is unavailable, so the
                // page hears nothing from this call in that case.
                if (Build.VERSION.SDK_INT < 33 || !speech.canRecognize()) return;
                // The recognizer is only needed to trigger the download; destroy it shortly after.
                SpeechRecognizer r = SpeechRecognizer.createOnDeviceSpeechRecognizer(speech.activity);
                r.triggerModelDownload(recognizerIntent(1000, language));
                // The temporary recognizer is destroyed on the main handler one second after
                // triggerModelDownload.
                speech.handler.postDelayed(r::destroy, 1000);
            });
        }
    }
}

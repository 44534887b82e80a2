/*
 * Extends AppCompatEditText with two features. Key events are passed to an optional KeyImeChange
 * listener before the IME handles them, and editor actions are passed on after the framework
 * handles them. Voice input tracks voiceShown, voiceEnabled and isSpeaking, and each change calls
 * updateMicrophone to redraw a coloured circle in the right compound slot. A SpeechRecognizer is
 * created on the first speak, reused after that and destroyed when the view detaches. Its Listener
 * appends the best result and clears isSpeaking when results or an error arrive.
 */
package com.app.fotogis.custom;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.app.fotogis.interfaces.VoiceRecognitionInterface;

import java.util.ArrayList;
import java.util.Locale;

/**
 * EditText that reports keys seen before the IME (such as the back key closing the keyboard) and
 * IME actions to a KeyImeChange listener, and offers voice input: a microphone shown as the end
 * compound drawable, and speech recognised by SpeechRecognizer appended to the text.
 */
public class ListenerEditText extends AppCompatEditText implements VoiceRecognitionInterface {

    public interface KeyImeChange {
        void onKeyIme(int keyCode, KeyEvent event);

        void onKeyEnter();
    }

    /**
     * Opaque ARGB colours for the microphone circle, chosen in updateMicrophone.
     */
    private static final int MIC_ENABLED = 0xFF616161;
    private static final int MIC_SPEAKING = 0xFFE53935;
    private static final int MIC_DISABLED = 0xFFBDBDBD;

    /**
     * True from speak until results, an error, unspeak, setDefault or detaching clears it.
     */
    public boolean isSpeaking;

    private KeyImeChange keyImeChangeListener;
    private boolean voiceEnabled;
    /**
     * Stays false until enableVoiceRecognition is first called, so no microphone is drawn before
     * then; nothing sets it back.
     */
    private boolean voiceShown;
    private SpeechRecognizer recognizer;

    public ListenerEditText(Context context) {
        super(context);
    }

    public ListenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyImeChangeListener(KeyImeChange listener) {
        keyImeChangeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null) {
            // The listener only observes: the key still goes to the framework and the listener
            // cannot consume it.
            keyImeChangeListener.onKeyIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        if (keyImeChangeListener != null) {
            // Called for every IME action code, not just enter, and only after the framework has
            // handled the action.
            keyImeChangeListener.onKeyEnter();
        }
    }

    /**
     * Shows the microphone, usable when enabled is true and greyed out otherwise.
     */
    public void enableVoiceRecognition(boolean enabled) {
        voiceShown = true;
        voiceEnabled = enabled;
        // Turning voice off while listening cancels, so no late result is appended to a disabled
        // field.
        if (!enabled && isSpeaking) {
            unspeak();
        }
        updateMicrophone();
    }

    @Override
    public void enableVoiceRecognition() {
        enableVoiceRecognition(true);
    }

    @Override
    public void disableVoiceRecognition() {
        enableVoiceRecognition(false);
    }

    /**
     * Starts listening; throws ActivityNotFoundException when the device has no recognition
     * service.
     */
    @Override
    public void speak() {
        // Checked on every call, because a recognition service can be missing.
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            throw new ActivityNotFoundException("No speech recognition service");
        }
        // Created once and kept; the Listener is attached only here.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(new Listener());
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition language follows the device's default locale.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        // Set before startListening so the circle turns to the speaking colour at once; a failure
        // afterwards is reset by onError.
        isSpeaking = true;
        updateMicrophone();
        recognizer.startListening(intent);
    }

    /**
     * Stops listening and drops what was heard.
     */
    @Override
    public void unspeak() {
        if (recognizer != null) {
            recognizer.cancel();
        }
        isSpeaking = false;
        updateMicrophone();
    }

    /**
     * Back to the idle microphone; speech heard so far is still recognised and appended.
     */
    @Override
    public void setDefault() {
        // stopListening is called only while listening. isSpeaking flips now, before any final
        // result arrives through Listener.onResults.
        if (recognizer != null && isSpeaking) {
            recognizer.stopListening();
        }
        isSpeaking = false;
        updateMicrophone();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (recognizer != null) {
            // Releases the recognizer; clearing the field makes the next speak create a new one.
            recognizer.destroy();
            recognizer = null;
        }
        // No redraw here because the view is leaving the window.
        isSpeaking = false;
        super.onDetachedFromWindow();
    }

    private void appendRecognized(String spoken) {
        Editable text = getText();
        // Null or empty recognition results leave the text unchanged.
        if (text == null || spoken == null || spoken.isEmpty()) {
            return;
        }
        // Adds a space only after a non-space character: "hello" with "world" gives "hello world",
        // "hello " gives the same, and an empty field gives "world".
        boolean needsSpace = text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1));
        text.append(needsSpace ? " " + spoken : spoken);
        // Moves the cursor to the end of the appended text.
        setSelection(text.length());
    }

    private void updateMicrophone() {
        if (!voiceShown) {
            return;
        }
        // A 24 dp circle in pixels; at density 2.0 that is 48 px.
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        ShapeDrawable microphone = new ShapeDrawable(new OvalShape());
        microphone.setIntrinsicWidth(size);
        microphone.setIntrinsicHeight(size);
        // Disabled takes priority over speaking, so a disabled field never shows the speaking
        // colour.
        microphone.getPaint().setColor(!voiceEnabled ? MIC_DISABLED : isSpeaking ? MIC_SPEAKING : MIC_ENABLED);
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the existing left, top and bottom drawables and replaces only the right one.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], microphone, drawables[3]);
    }

    private class Listener implements RecognitionListener {

        @Override
        public void onResults(Bundle results) {
            // The first entry of RESULTS_RECOGNITION is the recognizer's top candidate; a missing
            // bundle or an empty list appends nothing.
            ArrayList<String> matches = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
            if (matches != null && !matches.isEmpty()) {
                appendRecognized(matches.get(0));
            }
            isSpeaking = false;
            updateMicrophone();
        }

        @Override
        public void onError(int error) {
            // Any error code just returns the microphone to idle; nothing is appended.
            isSpeaking = false;
            updateMicrophone();
        }

        /**
         * The remaining callbacks are not needed, so they are left empty.
         */
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}

/*
 * Voice input controls for implementers, plus a shared request code constant.
 */
package com.app.fotogis.interfaces;

public interface VoiceRecognitionInterface {
    int VOICE_RECOGNITION_REQUEST_CODE = 1012;

    void speak();
    void unspeak();
    void enableVoiceRecognition();
    void disableVoiceRecognition();
    void setDefault();

}

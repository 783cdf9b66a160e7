/*
 * Requests and abandons music-stream audio focus around play and pause, using one static listener
 * for both calls.
 */
package com.tellaza.tellaza_music.Service;

import android.content.Context;
import android.media.AudioManager;

/**
 * Takes the music audio focus while the page plays and gives it back when it pauses.
 */
public class MusicControls {
    /**
     * AudioManager pairs abandonAudioFocus with the earlier request by its listener, so both
     * methods must pass this same instance.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                }
            };

    public static void playControl(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void pauseControl(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(focusListener);
    }
}

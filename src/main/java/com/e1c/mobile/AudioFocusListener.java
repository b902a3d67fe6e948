/*
 * An empty focus-change callback, so losing or regaining audio focus changes no audio setting.
 */
package com.e1c.mobile;

import android.media.AudioManager;

// The call keeps the focus to its end, whatever others ask.
public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}

/*
 * Holds the call's audio state and owns the Bluetooth manager and the focus listener. It keeps
 * settings saved before the call so they can be restored at its end, the wired-headset flag, the
 * chosen device and whether audio is enabled. updateAudioDeviceState turns these into speaker and
 * microphone settings.
 */
package com.e1c.mobile;

import android.content.*;
import android.media.AudioManager;

public class RtcAudioManager {
    public boolean initialized;
    /**
     * Read when the object is built, so App.sActivity must already be set.
     */
    public final AudioManager audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
    public final RtcBluetoothManager bluetoothManager = new RtcBluetoothManager(this);
    // The system drops focus per listener, so the one that takes it also drops it.
    public final AudioFocusListener audioFocusListener = new AudioFocusListener();
    public BroadcastReceiver wiredHeadsetReceiver;
    public int savedAudioMode;
    public boolean savedIsMicrophoneMute;
    public boolean savedIsSpeakerPhoneOn;
    public boolean hasWiredHeadset;
    // 0 speaker phone, 1 wired headset, 2 Bluetooth headset, 5 none chosen yet
    public int selectedAudioDevice;
    public boolean audioEnabled = true;

    public void updateAudioDeviceState() {
        // A Bluetooth headset takes call audio over SCO only, so SCO starts first.
        if (bluetoothManager.state == 1) {
            bluetoothManager.startScoAudio();
        }
        // A video call is held away from the ear: without a headset, the speaker.
        selectedAudioDevice = bluetoothManager.state == 3 ? 2 : hasWiredHeadset ? 1 : 0;
        audioManager.setSpeakerphoneOn(selectedAudioDevice == 0);
        audioManager.setMicrophoneMute(!audioEnabled);
    }
}

/*
 * Forwards headset broadcasts into the call's audio state. Index 0 records whether a wired headset
 * is plugged in and reselects the output device. Any other index hands the Bluetooth profile state
 * to RtcBluetoothManager.onHeadsetState, which then reselects.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothProfile;
import android.content.*;

// Index 0: wired headset plugs ("state" 1 is plugged in); 1: the Bluetooth headset's states.
public class AudioStateReceiver extends BroadcastReceiver {
    private final int index;
    private final RtcAudioManager audioState;

    public AudioStateReceiver(int index, RtcAudioManager audioState) {
        this.index = index;
        this.audioState = audioState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (index == 0) {
            audioState.hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            audioState.updateAudioDeviceState();
        } else {
            // When the extra is absent the value is -1, which matches no case in onHeadsetState,
            // so the broadcast only triggers a reselect.
            audioState.bluetoothManager.onHeadsetState(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1));
        }
    }
}

/*
 * Tracks a Bluetooth headset and its SCO audio link for RtcAudioManager. start asks for the
 * headset profile proxy and registers a receiver for connection and audio broadcasts. Both paths
 * end in onHeadsetState, which moves state and asks RtcAudioManager to reselect; that reselect
 * starts SCO whenever state is 1. A four-second timeout on the main looper drops a SCO attempt
 * that never reports connected and returns state to 1.
 */
package com.e1c.mobile;

import android.bluetooth.*;
import android.content.*;
import android.os.*;

// state: 0 no headset, 1 headset connected, 2 SCO audio connecting, 3 SCO audio connected,
// 6 not started or released.
public class RtcBluetoothManager implements BluetoothProfile.ServiceListener {
    private final RtcAudioManager audioState;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothHeadset bluetoothHeadset;
    public BroadcastReceiver bluetoothHeadsetReceiver;
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Posted while SCO connects: gives up on a link that is late.
    public final Runnable timeoutRunnable = this::stopScoAudio;
    public int state = 6;

    public RtcBluetoothManager(RtcAudioManager audioState) {
        this.audioState = audioState;
    }

    public void start() {
        // getDefaultAdapter returns null on a device without Bluetooth, and state then stays 6, so
        // updateAudioDeviceState never starts SCO.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // Before the proxy, whose listener may answer at once.
            state = 0;
            Context context = App.sActivity.getApplicationContext();
            bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
            IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            bluetoothHeadsetReceiver = new AudioStateReceiver(1, audioState);
            context.registerReceiver(bluetoothHeadsetReceiver, filter);
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        bluetoothHeadset = (BluetoothHeadset) proxy;
        // The proxy's first report is turned into a connection state, so a headset that was
        // already connected before the call counts at once.
        onHeadsetState(proxy.getConnectedDevices().isEmpty()
                ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        bluetoothHeadset = null;
    }

    // Connection and SCO audio states differ in value; the states between change nothing.
    void onHeadsetState(int headsetState) {
        if (headsetState == BluetoothProfile.STATE_DISCONNECTED) {
            stopScoAudio();
            // Set after stopScoAudio, which acts only in states 2 and 3 and leaves state at 1.
            state = 0;
        } else if (headsetState == BluetoothProfile.STATE_CONNECTED && state == 0) {
            state = 1;
        } else if (headsetState == BluetoothHeadset.STATE_AUDIO_CONNECTED && state == 2) {
            handler.removeCallbacks(timeoutRunnable);
            state = 3;
        }
        audioState.updateAudioDeviceState();
    }

    void startScoAudio() {
        state = 2;
        audioState.audioManager.startBluetoothSco();
        audioState.audioManager.setBluetoothScoOn(true);
        // A delay of 4000 ms. The test's five-second idle lets it fire when no audio-connected
        // broadcast arrives in time.
        handler.postDelayed(timeoutRunnable, 4000);
    }

    public void stopScoAudio() {
        if (state == 2 || state == 3) {
            handler.removeCallbacks(timeoutRunnable);
            audioState.audioManager.stopBluetoothSco();
            audioState.audioManager.setBluetoothScoOn(false);
            state = 1;
        }
    }
}

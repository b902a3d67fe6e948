/*
 * Wraps two platform calls: listing the audio output devices, and checking the Bluetooth-connect
 * permission, which returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
 */
package com.e1c.mobile;

import android.Manifest;
import android.content.Context;
import android.media.*;

// API 23 and 31 calls, kept apart so that older versions never load them.
public class ApiCompat {
    public static AudioDeviceInfo[] getAudioDevices(AudioManager audioManager) {
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }

    public static int checkBluetoothPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
    }
}

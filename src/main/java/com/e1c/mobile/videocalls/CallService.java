/*
 * Manages device audio and a bound foreground service for the span of a call. startCall saves the
 * current audio mode, microphone mute and speakerphone settings, detects a wired or USB headset,
 * takes voice-call audio focus, switches to communication mode, may start Bluetooth, registers a
 * headset-plug receiver and binds the foreground service. endCall undoes each of these steps and
 * restores the saved settings. audioState.initialized guards both paths, so a repeated startCall
 * keeps the first saved settings and an endCall without a start leaves audio untouched. updateCall
 * refreshes the notification text when the caller changes while the service is bound.
 */
package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.e1c.mobile.RtcAudioManager;
import com.e1c.mobile.App;
import com.e1c.mobile.ApiCompat;
import com.e1c.mobile.PushNotificationService;
import com.e1c.mobile.AudioFocusListener;
import com.e1c.mobile.NotificationHelper;
import com.e1c.mobile.AudioStateReceiver;
import com.e1c.mobile.RtcBluetoothManager;

import callbacks.IndexedServiceConnection;

public class CallService {
    /**
     * Reset to empty by endCall and set by startCall and updateCall; updateCall compares new ids
     * against it.
     */
    public String callerName = "";

    public final RtcAudioManager audioState = new RtcAudioManager();
    public ECSVideoCallForegroundService service;
    /**
     * The same object is passed to bindService in startCall and to unbindService in endCall, which
     * the final field guarantees.
     */
    public final IndexedServiceConnection serviceConnection = new IndexedServiceConnection(1, this);

    /**
     * Set by startCall and cleared by endCall, so it holds only the most recently started call
     * object.
     */
    public static CallService instance;

    /**
     * Reads App.sActivity, so the activity must already be set before this is called.
     */
    public static Notification buildNotification(String contentTitle, String contentText) {
        Context context = App.sActivity.getApplicationContext();
        Notification.Builder builder = new Notification.Builder(context)
            .setContentTitle(contentTitle)
            .setContentText(contentText);

        int sdkInt = Build.VERSION.SDK_INT;
        // A null sound keeps the notification silent before Android O; from O on, the channel set
        // below governs behaviour instead.
        builder.setSound(null, null);
        Intent defaultIntent = new Intent(context, App.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing App activity rather than stacking a
        // new one on top.
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass 0 flags.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, defaultIntent,
                sdkInt >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : 0);

        builder.setContentIntent(contentIntent);
        if (sdkInt >= Build.VERSION_CODES.O) {
            NotificationHelper.setChannel(builder);
        } else {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        PushNotificationService.applyDefaults(context, builder);
        return builder.build();
    }

    /**
     * When startCall never ran, initialized is false and service is null, so only instance and
     * callerName are reset.
     */
    public void endCall(@SuppressWarnings("unused") String connectionId) {
        instance = null;
        if (audioState.initialized) {
            App.sActivity.getApplicationContext().unregisterReceiver(audioState.wiredHeadsetReceiver);
            audioState.wiredHeadsetReceiver = null;

            // Shut down the Bluetooth headset connection
            RtcBluetoothManager bluetoothManager = audioState.bluetoothManager;
            if (bluetoothManager.bluetoothAdapter != null) {
                bluetoothManager.stopScoAudio();
                // This teardown runs only while state is not 6 and finishes by setting state to 6,
                // so a second endCall skips it.
                if (bluetoothManager.state != 6) {
                    App.sActivity.getApplicationContext().unregisterReceiver(bluetoothManager.bluetoothHeadsetReceiver);
                    bluetoothManager.bluetoothHeadsetReceiver = null;
                    Log.d("RTCBluetoothManager", "cancelTimer");
                    // Removing the pending timeout keeps it from firing after the receiver and
                    // proxy are gone.
                    bluetoothManager.handler.removeCallbacks(bluetoothManager.timeoutRunnable);
                    BluetoothHeadset bluetoothHeadset = bluetoothManager.bluetoothHeadset;
                    if (bluetoothHeadset != null) {
                        // The proxy is closed through the adapter, so this must happen before the
                        // adapter reference is cleared below.
                        bluetoothManager.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                        bluetoothManager.bluetoothHeadset = null;
                    }

                    bluetoothManager.bluetoothAdapter = null;
                    bluetoothManager.state = 6;
                }
            }

            // Restore the audio settings saved when the call started
            boolean savedIsOnSpeaker = audioState.savedIsSpeakerPhoneOn;
            AudioManager audioManager = audioState.audioManager;
            if (audioManager.isSpeakerphoneOn() != savedIsOnSpeaker) {
                audioManager.setSpeakerphoneOn(savedIsOnSpeaker);
            }

            boolean savedMicrophone = audioState.savedIsMicrophoneMute;
            if (audioManager.isMicrophoneMute() != savedMicrophone) {
                audioManager.setMicrophoneMute(savedMicrophone);
            }

            // Focus is abandoned with the same listener object that startCall passed to
            // requestAudioFocus.
            audioManager.setMode(audioState.savedAudioMode);
            audioManager.abandonAudioFocus(audioState.audioFocusListener);
            audioState.initialized = false;
        }

        callerName = "";
        if (service != null) {
            App.sActivity.getApplicationContext().unbindService(serviceConnection);
            service = null;
        }
    }

    /**
     * For example, muted=true sets audioEnabled to false; updateAudioDeviceState then re-evaluates
     * routing with that flag.
     */
    public void setAudioState(boolean muted) {
        audioState.audioEnabled = !muted;
        audioState.updateAudioDeviceState();
    }

    public void startCall(@SuppressWarnings("unused") String connectionId, String callerId) {
        instance = this;
        // Without this guard, a second startCall would save the in-call mode and mute state as the
        // values to restore.
        if (!audioState.initialized) {
            AudioManager audioManager = audioState.audioManager;
            audioState.savedAudioMode = audioManager.getMode();
            audioState.savedIsMicrophoneMute = audioManager.isMicrophoneMute();
            audioState.savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
            boolean headsetPlugged = false;
            // From API 23 the device list is scanned; the first USB device, wired headset or wired
            // headphones found ends the loop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioDeviceInfo[] devices = ApiCompat.getAudioDevices(audioManager);
                for (AudioDeviceInfo device : devices) {
                    int deviceType = device.getType();
                    if (deviceType == AudioDeviceInfo.TYPE_USB_DEVICE ||
                            deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                        headsetPlugged = true;
                        break;
                    }
                }
            } else {
                headsetPlugged = audioManager.isWiredHeadsetOn();
            }
            audioState.hasWiredHeadset = headsetPlugged;
            audioManager.requestAudioFocus(audioState.audioFocusListener, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Unmuting lets the call use the microphone; the value saved above is put back by
            // endCall.
            if (audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(false);
            }
            audioState.selectedAudioDevice = 5;
            // On Android 12 (S) and later, Bluetooth starts only if the permission check returns
            // granted; earlier versions skip the check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ApiCompat.checkBluetoothPermission(App.sActivity) == PackageManager.PERMISSION_GRANTED) {
                audioState.bluetoothManager.start();
            }
            // This runs after hasWiredHeadset is set and Bluetooth is started, so the device
            // choice sees both.
            audioState.updateAudioDeviceState();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);

            audioState.wiredHeadsetReceiver = new AudioStateReceiver(0, audioState);
            App.sActivity.getApplicationContext().registerReceiver(audioState.wiredHeadsetReceiver, filter);
            // The flag is set only after every step above, so endCall tears down only a fully
            // set-up state.
            audioState.initialized = true;
        }

        callerName = callerId;
        if (service == null) {
            Context context = App.sActivity.getApplicationContext();
            Intent serviceIntent = new Intent(context, ECSVideoCallForegroundService.class);
            serviceIntent.setPackage(context.getPackageName());
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void updateCall(@SuppressWarnings("unused") String connectionId, String callerId) {
        // callerId must be non-null. When it equals the current name, nothing is updated or
        // reposted.
        if (!callerId.equals(callerName)) {
            callerName = callerId;

            if (service != null) {
                // notify with a fixed id replaces any notification already posted under that id
                // instead of adding a second one.
                Notification notification = buildNotification(App.sActivity.getString(2131558402), callerName);
                ((NotificationManager)App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1879048194, notification);
            }
        }
    }
}

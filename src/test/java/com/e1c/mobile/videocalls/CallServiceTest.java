/*
 * Robolectric tests that drive CallService through a whole call, against a created App activity
 * and shadowed audio, Bluetooth, notifications and service binding. Each test starts a call, feeds
 * it broadcasts or looper time, and checks the effects on audio and notifications. It then ends
 * the call and checks that every setting, focus request, receiver and proxy is given back.
 */
package com.e1c.mobile.videocalls;

import static android.app.Notification.*;
import static android.bluetooth.BluetoothHeadset.*;
import static android.content.Intent.ACTION_HEADSET_PLUG;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.media.*;
import android.os.Looper;
import com.e1c.mobile.App;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    /**
     * Built first, so App.sActivity is set before the fields below create CallService.
     */
    App activity = Robolectric.buildActivity(App.class).setup().get();
    ShadowApplication app = shadowOf(activity.getApplication());
    AudioManager audio = activity.getSystemService(AudioManager.class);
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    ServiceController<ECSVideoCallForegroundService> controller =
            Robolectric.buildService(ECSVideoCallForegroundService.class).create();
    CallService call = new CallService();

    {   // The system's part of binding.
        // Every bindService call now gets this LocalBinder, whose service is the controller's
        // instance, so CallService holds the same service that the test binds and destroys.
        app.setComponentNameAndServiceForBindService(null, controller.get().new LocalBinder());
        // Muted before the call, so the test can tell that endCall restores the saved mute state
        // instead of leaving the microphone unmuted as during the call.
        audio.setMicrophoneMute(true);
    }

    void broadcast(String action, int state) {
        // Both extras carry the state, because the Bluetooth path reads EXTRA_STATE and the
        // wired-headset path reads "state"; the looper idle lets receivers and posted callbacks
        // run before the asserts.
        activity.sendBroadcast(new Intent(action).putExtra(EXTRA_STATE, state).putExtra("state", state));
        looper.idle();
    }

    // The device's and the user's part.
    void callWithBluetoothHeadset(boolean granted) {
        if (granted) app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // A headset that is already connected makes the proxy's first report a connection, which
        // starts SCO.
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(HEADSET, headset);
        call.startCall("c1", "Alice");
    }

    @Test
    public void appStartsWithItsResources() {
        assertSame(activity, App.sActivity);
        assertEquals("Video call", activity.getString(2131558402));
    }

    @Test
    public void callNotificationFollowsTheCall() throws Exception {
        call.startCall("c1", "Alice");
        controller.bind();
        looper.idle();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(1879048194);
        assertEquals("Video call Alice", shown.extras.get(EXTRA_TITLE) + " " + shown.extras.get(EXTRA_TEXT));
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(shown.getChannelId()).getImportance());
        assertTrue((shown.flags & FLAG_FOREGROUND_SERVICE) != 0);
        call.updateCall("c1", "Bob");
        shown = shadowOf(manager).getNotification(1879048194);
        assertEquals("Bob", shown.extras.get(EXTRA_TEXT));
        call.updateCall("c1", "Bob");
        assertSame(shown, shadowOf(manager).getNotification(1879048194));
        shown.contentIntent.send();
        assertEquals(App.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        call.endCall("c1");
        assertTrue(app.getUnboundServiceConnections().contains(call.serviceConnection));
        controller.unbind().destroy();
        assertNull(shadowOf(manager).getNotification(1879048194));
    }

    @Test
    public void audioFollowsTheCallAndItsWiredHeadsetWithoutBluetoothPermission() {
        shadowOf(audio).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        callWithBluetoothHeadset(false);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isMicrophoneMute() || audio.isSpeakerphoneOn() || audio.isBluetoothScoOn());
        // Without the permission the Bluetooth manager is never started, so its adapter stays
        // null.
        assertNull(call.audioState.bluetoothManager.bluetoothAdapter);
        // true mutes the microphone and false unmutes it.
        call.setAudioState(true);
        assertTrue(audio.isMicrophoneMute());
        call.setAudioState(false);
        assertFalse(audio.isMicrophoneMute());
        // Plug state 0 clears hasWiredHeadset, and with no Bluetooth the speaker (device 0) is
        // chosen; plug state 1 selects device 1 and turns the speaker off.
        broadcast(ACTION_HEADSET_PLUG, 0);
        assertTrue(audio.isSpeakerphoneOn());
        broadcast(ACTION_HEADSET_PLUG, 1);
        assertFalse(audio.isSpeakerphoneOn());
        broadcast(ACTION_HEADSET_PLUG, 0);
        call.endCall("c1");
        assertTrue(audio.getMode() == AudioManager.MODE_NORMAL && audio.isMicrophoneMute() && !audio.isSpeakerphoneOn());
        assertSame(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(app.hasReceiverForIntent(new Intent(ACTION_HEADSET_PLUG)));
    }

    @Test
    public void bluetoothHeadsetTakesTheCallAudioOverSco() {
        callWithBluetoothHeadset(true);
        looper.idleFor(Duration.ofSeconds(5)); // no link: the timeout gives up
        // The proxy's connected report moved state from 0 to 1, the reselect started SCO (state 2,
        // speaker on), and the timeout stopped it, leaving state at 1.
        assertTrue(!audio.isBluetoothScoOn() && audio.isSpeakerphoneOn());
        // State is 1, so this broadcast changes nothing by itself, but its reselect starts SCO
        // again; the audio-connected broadcast then moves state from 2 to 3, cancels the timeout
        // and selects device 2.
        broadcast(ACTION_CONNECTION_STATE_CHANGED, STATE_CONNECTED);
        broadcast(ACTION_AUDIO_STATE_CHANGED, STATE_AUDIO_CONNECTED);
        looper.idleFor(Duration.ofSeconds(5)); // the link outlasts the timeout
        assertTrue(audio.isBluetoothScoOn() && !audio.isSpeakerphoneOn());
        // Disconnection stops SCO and sets state 0, so the speaker comes back; a new connection
        // moves state from 0 to 1 and restarts SCO at once.
        broadcast(ACTION_CONNECTION_STATE_CHANGED, STATE_DISCONNECTED);
        assertTrue(!audio.isBluetoothScoOn() && audio.isSpeakerphoneOn());
        broadcast(ACTION_CONNECTION_STATE_CHANGED, STATE_CONNECTED);
        assertTrue(audio.isBluetoothScoOn());
        call.endCall("c1");
        assertFalse(audio.isBluetoothScoOn());
        // endCall leaves the manager in state 6, with the proxy closed and the receiver
        // unregistered; the second endCall checks that ending a call twice does not throw.
        assertEquals(6, call.audioState.bluetoothManager.state);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(HEADSET));
        assertFalse(app.hasReceiverForIntent(new Intent(ACTION_CONNECTION_STATE_CHANGED)));
        call.endCall("c1");
    }
}

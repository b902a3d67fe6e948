/*
 * Routes service-binding callbacks by index. With index 1 the target is a CallService: its service
 * field gets the bound ECSVideoCallForegroundService on connection and is set back to null on
 * disconnection. Any other index ignores both callbacks.
 */
package callbacks;

import android.content.*;
import android.os.IBinder;
import com.e1c.mobile.videocalls.CallService;
import com.e1c.mobile.videocalls.ECSVideoCallForegroundService;

// Index 1: CallService's connection to its foreground service.
public class IndexedServiceConnection implements ServiceConnection {
    private final int index;
    private final Object target;

    public IndexedServiceConnection(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds because ECSVideoCallForegroundService.onBind always returns a
        // LocalBinder.
        if (index == 1) {
            ((CallService) target).service = ((ECSVideoCallForegroundService.LocalBinder) binder).service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (index == 1) {
            ((CallService) target).service = null;
        }
    }
}

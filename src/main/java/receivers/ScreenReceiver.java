/*
 * Broadcast receiver bound to one XrayVpnService. Screen-on and user-present broadcasts each call
 * the service's static scheduleRetry, and every other action is ignored. The kind field is stored
 * but not consulted.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.vpn_mobile.vpn.XrayVpnService;

/**
 * Asks the service for a recovery retry when the screen comes on or the user unlocks the device.
 */
public final class ScreenReceiver extends BroadcastReceiver {
    public final XrayVpnService service;
    public final int kind;

    public ScreenReceiver(XrayVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing constant-first means a null action matches neither constant and the broadcast
        // does nothing instead of throwing.
        if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            XrayVpnService.scheduleRetry(service);
        }
    }
}

package app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorSpace;

import com.example.vpn_mobile.vpn.XrayVpnService;

import receivers.ScreenReceiver;

public abstract class NotificationHelper {
    public static void disableAutofill(n0.t_2 view) {
        // 1 is IMPORTANT_FOR_AUTOFILL_YES.
        view.setImportantForAutofill(1);
    }

    public static Notification.Builder createForegroundBuilder(XrayVpnService service) {
        // The channel id must match the one createChannel registers.
        return new Notification.Builder(service, "vpn_reality_tunnel");
    }

    public static NotificationChannel createChannel(String name) {
        // Importance 2 is IMPORTANCE_LOW.
        return new NotificationChannel("vpn_reality_tunnel", name, 2);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void noop() {
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void registerReceiverCompat(XrayVpnService service, ScreenReceiver receiver, IntentFilter filter) {
        // Flag 4 is RECEIVER_NOT_EXPORTED, so only this app's broadcasts are received.
        service.registerReceiver(receiver, filter, 4);
    }
}

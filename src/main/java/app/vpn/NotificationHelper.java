/*
 * Static helpers that each wrap one platform call for the VPN service. They build a notification
 * builder and a low-importance channel that share the id "vpn_reality_tunnel", start a foreground
 * service, register a receiver with RECEIVER_NOT_EXPORTED, fetch the sRGB color space and set a
 * view's autofill importance.
 */
package app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.view.View;

import com.example.vpn_mobile.vpn.XrayVpnService;

import receivers.ScreenReceiver;

public abstract class NotificationHelper {
    public static void disableAutofill(n0.t_2 view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static Notification.Builder createForegroundBuilder(XrayVpnService service) {
        return new Notification.Builder(service, "vpn_reality_tunnel");
    }

    public static NotificationChannel createChannel(String name) {
        // Uses the same id as createForegroundBuilder, so notifications built for XrayVpnService
        // post to this channel once it is created through NotificationManager. Changing one id
        // without the other separates them.
        return new NotificationChannel("vpn_reality_tunnel", name, NotificationManager.IMPORTANCE_LOW);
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
        // Only this app's broadcasts are received.
        service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}

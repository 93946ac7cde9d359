/*
 * Runnable that dispatches on kind and casts target and argument to match. Kind 0 disconnects the
 * Reality tunnel and reports to the result on the activity's UI thread. Kind 1 hands host.d a new
 * b.h_2 built from the callback and host. Any other kind passes argument to d on the result stored
 * in target's b field.
 */
package app.vpn;

import android.app.Activity;
import android.util.Log;

import com.example.vpn_mobile.MainActivity;

public final class DisconnectTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DisconnectTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VpnMethodHandler vpnMethodHandler = (VpnMethodHandler) this.target;
                Activity activity = (MainActivity) vpnMethodHandler.primary;
                i0.h_2 result = (i0.h_2) this.argument;
                try {
                    ((RealityTunnelController) vpnMethodHandler.secondary).disconnect();
                    activity.runOnUiThread(new PostTask(0, result));
                    return;
                } catch (IllegalStateException e) {
                    Log.e("VpnMethodChannel", "disconnectTunnel failed", e);
                    // The details carry the cause's message when there is a cause, otherwise null.
                    activity.runOnUiThread(new ResultReportTask(result, "disconnect_failed", e.getMessage(), e.getCause() != null ? e.getCause().getMessage() : null, 0));
                    return;
                }
            case 1:
                w.v_2 host = (w.v_2) this.target;
                b.y_2 callback = (b.y_2) this.argument;
                host.d.a(new b.h_2(callback, host));
                return;
            default:
                i0.h_2 wrapper = (i0.h_2) this.target;
                ((i0.h_2) wrapper.b).d(this.argument);
                return;
        }
    }
}

/*
 * Runnable that dispatches on kind and casts the untyped target, argument and extra to match, so
 * callers must pass the types that kind expects. Kind 0 connects the Reality tunnel with the given
 * config and posts success or failure back to the activity's UI thread. Any other kind ends a view
 * transition on a container and then calls the owner's c.a with the owner.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.example.vpn_mobile.MainActivity;

import w.T_2;

public final class ConnectOrRemoveTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final Object extra;

    public ConnectOrRemoveTask(Object target, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VpnMethodHandler vpnMethodHandler = (VpnMethodHandler) this.target;
                Activity activity = (MainActivity) vpnMethodHandler.primary;
                RealityTunnelConfig config = (RealityTunnelConfig) this.argument;
                i0.h_2 result = (i0.h_2) this.extra;
                // Only IllegalStateException and IllegalArgumentException are reported as
                // connect_failed; any other exception propagates out of run.
                try {
                    ((RealityTunnelController) vpnMethodHandler.secondary).connect(config);
                    // Success is reported through PostTask kind 0, which calls d(null) on the
                    // result.
                    activity.runOnUiThread(new PostTask(0, result));
                    return;
                } catch (IllegalStateException | IllegalArgumentException e) {
                    Log.e("VpnMethodChannel", "connectReality failed", e);
                    // The details carry the cause's message when there is a cause, otherwise null.
                    activity.runOnUiThread(new ResultReportTask(result, "connect_failed", e.getMessage(), e.getCause() != null ? e.getCause().getMessage() : null, 0));
                    return;
                }
            default:
                ViewGroup container = (ViewGroup) this.target;
                View viewToAnimate = (View) this.argument;
                w.f_2 owner = (w.f_2) this.extra;
                Intrinsics.checkNotNullParameter(container, "$container");
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // The transition is ended on the container before the owner's callback runs.
                container.endViewTransition(viewToAnimate);
                ((T_2) owner.c.a).c(owner);
                return;
        }
    }
}

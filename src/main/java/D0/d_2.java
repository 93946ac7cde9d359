/*
 * Turns the permission activity's result into the reply map for the handler's pending call.
 * RESULT_OK gives needsPermission false and any other code gives true. requestedPermission is true
 * either way, and the pending slot is emptied before the reply is sent.
 */
package D0;

import android.app.Activity;

import app.vpn.VpnMethodHandler;

/**
 * Result callback of the VPN permission request: answers the pending prepareVpn call and clears
 * it.
 */
public final class d_2 implements d.b_2 {
    public final VpnMethodHandler handler;

    public d_2(VpnMethodHandler handler) {
        this.handler = handler;
    }

    @Override
    public void a(Object result) {
        boolean accepted = ((d.a_2) result).a == Activity.RESULT_OK;
        i0.h_2 pending = (i0.h_2) handler.pending;
        handler.pending = null;
        pending.d(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("requestedPermission", Boolean.TRUE), new kotlin.Pair("needsPermission", !accepted)}));
    }
}

/*
 * Exercises the vpn_client/vpn method channel end to end through AndroidHost. Each test gets a
 * fresh host and closes it afterwards. Replies are compared as lists: [success, value], [error,
 * code, message, details] and [notImplemented]. The tests cover the permission request, connecting
 * with a Reality config and its validation errors, disconnecting, the tunnel state taken from the
 * service flags, and the boot-bound recovery marker.
 */
package com.example.vpn_mobile;

import static com.example.vpn_mobile.AndroidHost.realityConfig;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.example.vpn_mobile.vpn.XrayVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The channel jobs, called on vpn_client/vpn as the Dart UI calls them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    /**
     * Created fresh in launch() for each test; close() destroys any service still running.
     */
    private AndroidHost host;

    @Before
    public void launch() {
        host = new AndroidHost();
    }

    @After
    public void close() {
        host.close();
    }

    private static List<Object> success(Object value) {
        return asList("success", value);
    }

    /**
     * The map prepareVpn answers with: whether a dialog was shown, and whether permission is still
     * missing afterwards.
     */
    private static Map<String, Boolean> permission(boolean requested, boolean needed) {
        return Map.of("requestedPermission", requested, "needsPermission", needed);
    }

    @Test
    public void prepareVpnAnswersWithTheDialogsResult() {
        // Leaves the dialog open, so the first prepareVpn stays unanswered while its activity
        // waits in the queue.
        host.dialogAnswer = null;
        // Sent directly instead of through call(), since call() would wait for a reply that cannot
        // come while the dialog is open.
        i0.h_2 first = host.activity.messenger.send("vpn_client/vpn", "prepareVpn", null);
        host.pump();
        // A second request while the first dialog is open is refused with permission_in_progress
        // and no details.
        assertEquals(asList("error", "permission_in_progress", "A VPN permission request is already running.", null), host.call("prepareVpn", null));
        // Cancelling lets the next pump answer the pending first call: a dialog was shown and
        // permission is still needed.
        host.dialogAnswer = Activity.RESULT_CANCELED;
        host.pump();
        assertEquals(success(permission(true, true)), first.reply);
        // With RESULT_OK the next request shows the dialog again and ends with permission granted.
        host.dialogAnswer = Activity.RESULT_OK;
        assertEquals(success(permission(true, false)), host.call("prepareVpn", null));
        // Permission is now held, because pump set the prepare result to null, so no dialog is
        // requested.
        assertEquals(success(permission(false, false)), host.call("prepareVpn", null));
    }

    @Test
    public void connectRealityRunsXrayOrFails() {
        assertEquals(success(null), host.call("connectReality", realityConfig()));
        // The JSON xray was started with; each Dart key must appear under its xray name, e.g. uuid
        // as id, sni as serverName and public_key as publicKey.
        String json = xraycore.Xraycore.config;
        for (String part : new String[]{"\"address\":\"vpn.example.com\"", "\"port\":443", "\"id\":\"6f1c2a4e-8b3d-4c5e-9f7a-0b1c2d3e4f50\"", "\"serverName\":\"www.example.org\"", "\"publicKey\":\"Zm9vYmFyYmF6cXV4Zm9vYmFyYmF6cXV4Zm9vYmFyYmE\""}) {
            assertTrue(part, json.contains(part));
        }
        // Disconnects so that the error cases below start from idle.
        assertEquals(success(null), host.call("disconnectTunnel", null));

        HashMap<String, Object> noSni = realityConfig();
        noSni.remove("sni");
        // Read without pumping: a missing sni is rejected with bad_config before any service work,
        // so the reply is already set when send returns.
        assertEquals(asList("error", "bad_config", "sni is required", null), host.activity.messenger.send("vpn_client/vpn", "connectReality", noSni).reply);
        HashMap<String, Object> portZero = realityConfig();
        portZero.put("port", 0);
        // Port 0 comes back as connect_failed rather than bad_config, and only through call(),
        // which pumps.
        assertEquals(asList("error", "connect_failed", "port must be between 1 and 65535", null), host.call("connectReality", portZero));
        // refuse makes establish() return null, which the connect reports as connect_failed with
        // that message.
        ShadowVpnBuilder.refuse = true;
        assertEquals(asList("error", "connect_failed", "VpnService.Builder.establish() returned null.", null), host.call("connectReality", realityConfig()));
    }

    @Test
    public void disconnectTunnelStopsTheService() {
        host.call("connectReality", realityConfig());
        assertEquals(success(null), host.call("disconnectTunnel", null));
        assertNull(host.service);
        assertNull(xraycore.Xraycore.config);
        assertEquals(success("idle"), host.call("getTunnelState", null));
    }

    @Test
    public void getTunnelStateFollowsTheControllerAndTheService() {
        assertEquals(success("idle"), host.call("getTunnelState", null));
        host.call("connectReality", realityConfig());
        assertEquals(success("connected"), host.call("getTunnelState", null));
        // With the tunnel running, the recovering flag alone makes the state read connecting.
        XrayVpnService.recovering = true;
        assertEquals(success("connecting"), host.call("getTunnelState", null));
        // Revoking the VPN permission ends the tunnel, and the state falls back to idle.
        host.service.get().onRevoke();
        assertEquals(success("idle"), host.call("getTunnelState", null));
        // Drops the revoked service, so the next connect creates a fresh one.
        host.close();
        // A connect that fails at establish() leaves the state at error, not idle.
        ShadowVpnBuilder.refuse = true;
        host.call("connectReality", realityConfig());
        assertEquals(success("error"), host.call("getTunnelState", null));
    }

    @Test
    public void getTunnelRecoveryRequiredReadsTheMarkerOfThisBoot() {
        // The current boot count is 7, while the marker saved below belongs to boot 6.
        Settings.Global.putInt(host.activity.getContentResolver(), "boot_count", 7);
        android.content.SharedPreferences prefs = host.activity.getSharedPreferences("tunnel_recovery", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("active", true).putInt("boot", 6).commit();
        // A marker from an earlier boot does not count, even with active set.
        assertEquals(success(false), host.call("getTunnelRecoveryRequired", null));
        prefs.edit().putInt("boot", 7).commit();
        // Same boot with active set: recovery is required.
        assertEquals(success(true), host.call("getTunnelRecoveryRequired", null));
        host.call("connectReality", realityConfig());
        // Once the tunnel runs again the answer is false, even though connecting marks the marker
        // active again.
        assertEquals(success(false), host.call("getTunnelRecoveryRequired", null));
        host.call("disconnectTunnel", null);
        assertEquals(success(false), host.call("getTunnelRecoveryRequired", null));
        // Disconnecting clears active; the default of true makes a removed key fail this check as
        // well.
        assertEquals(false, prefs.getBoolean("active", true));
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        // A method name the handler does not know gets the one-element notImplemented reply.
        assertEquals(asList("notImplemented"), host.call("openSettings", null));
    }
}

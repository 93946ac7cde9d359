/*
 * Turns connectivity events into reconnection attempts: gaining a network, losing one, or a
 * network reporting validated capabilities each hand the held service to
 * XrayVpnService.scheduleRetry.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.example.vpn_mobile.vpn.XrayVpnService;

// Listens for network changes and triggers VPN reconnection.
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Passed unchanged to every scheduleRetry call.
     */
    public final XrayVpnService service;
    public NetworkChangeCallback(XrayVpnService service) { this.service = service; }

    @Override
    public void onAvailable(Network network) {
        XrayVpnService.scheduleRetry(service);
    }

    @Override
    public void onLost(Network network) {
        XrayVpnService.scheduleRetry(service);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        // Capability updates without VALIDATED are ignored, so a network that is not yet verified
        // does not trigger a retry.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            XrayVpnService.scheduleRetry(service);
        }
    }
}

/*
 * Adapts VpnService.protect to a one-argument Kotlin function, so a socket file descriptor can be
 * excluded from the tunnel and the boxed boolean result returned to the caller.
 */
package app.vpn;

import com.example.vpn_mobile.vpn.XrayVpnService;

// Excludes a socket fd from the VPN via VpnService.protect(); returns
// whether protect() succeeded.
public final class SocketProtector implements kotlin.jvm.functions.Function1 {
    public final int variant;
    public final XrayVpnService service;

    public SocketProtector(XrayVpnService service, int variant) {
        this.variant = variant;
        this.service = service;
    }

    @Override
    public final Object invoke(Object fd) {
        boolean protect;
        // Every variant value leads to the same protect call. The argument must be an Integer, or
        // the cast throws ClassCastException.
        switch (variant) {
            case 0:
                protect = service.protect((Integer) fd);
                break;
            default:
                protect = service.protect((Integer) fd);
                break;
        }
        return protect;
    }
}

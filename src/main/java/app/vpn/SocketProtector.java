package app.vpn;

import com.example.vpn_mobile.vpn.XrayVpnService;

// Excludes a socket fd from the VPN via VpnService.protect(); returns
// whether protect() succeeded.
public final class SocketProtector implements Q0.l_2 {
    public final int variant;
    public final XrayVpnService service;

    public SocketProtector(XrayVpnService service, int variant) {
        this.variant = variant;
        this.service = service;
    }

    @Override
    public final Object e(Object fd) {
        boolean protect;
        // Both branches call protect(), so variant does not change the result.
        switch (variant) {
            case 0:
                // fd must be an Integer, or the cast throws ClassCastException.
                protect = service.protect((Integer) fd);
                break;
            default:
                protect = service.protect((Integer) fd);
                break;
        }
        return protect;
    }
}

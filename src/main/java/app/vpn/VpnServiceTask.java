/*
 * Runs one of two service recovery paths as a Runnable. Variant 0 calls attemptRecovery(false),
 * and any other variant calls attemptRecovery(true) and then clears the service's retryScheduled
 * flag.
 */
package app.vpn;

import com.example.vpn_mobile.vpn.XrayVpnService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VpnServiceTask implements Runnable {
    public final int variant;
    public final XrayVpnService service;

    public VpnServiceTask(XrayVpnService service, int variant) {
        this.variant = variant;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                // This path leaves retryScheduled unchanged.
                service.attemptRecovery(false);
                return;
            default:
                // Clears retryScheduled even if the recovery attempt throws,
                // so later retries are not blocked.
                AtomicBoolean flag = service.retryScheduled;
                // The flag reference is read before the attempt, so the same AtomicBoolean is the
                // one cleared afterward.
                try {
                    service.attemptRecovery(true);
                } finally {
                    flag.set(false);
                }
                return;
        }
    }
}

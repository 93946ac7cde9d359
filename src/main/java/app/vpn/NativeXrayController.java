/*
 * Starts and stops the native proxy core and the TUN-to-SOCKS bridge as one unit, both under the
 * instance lock so start and stop never interleave. start sets the socket protector and asset
 * path, starts the core from the JSON config, then attaches the TUN descriptor. running becomes
 * true only after both parts have started.
 */
package app.vpn;

import A.ProtectorAdapter;
import kotlin.jvm.internal.Intrinsics;

import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * Controls xray-core and tun2socks through the xraycore bindings.
 */
public final class NativeXrayController {

    public volatile boolean running;

    public final synchronized void start(
            String xrayConfigJson,
            ParcelFileDescriptor tunFd,
            int socksPort,
            String assetPath,
            kotlin.jvm.functions.Function1 protector) {
        Intrinsics.checkNotNullParameter(xrayConfigJson, "xrayConfigJson");
        Intrinsics.checkNotNullParameter(tunFd, "tunFd");
        Intrinsics.checkNotNullParameter(assetPath, "assetPath");
        xraycore.Xraycore.setProtector(new ProtectorAdapter(4, protector));
        xraycore.Xraycore.setAssetPath(assetPath);
        xraycore.Xraycore.startXray(xrayConfigJson);
        // If the bridge fails, the core that already started is stopped again and the original
        // exception is rethrown, leaving running unchanged.
        try {
            xraycore.Xraycore.startTun2Socks(tunFd.getFd(), socksPort, 1500L);
        } catch (Exception e) {
            try {
                xraycore.Xraycore.stopXray();
            } catch (Exception e2) {
                Log.w("NativeXrayController", "Error stopping xray after tun2socks failure", e2);
            }
            throw e;
        }
        running = true;
    }

    public final synchronized void stop() {
        // tun2socks is stopped before xray.
        try {
            xraycore.Xraycore.stopTun2Socks();
        } catch (Exception e) {
            // Each stop is attempted even if the one before failed, and errors are only logged, so
            // stop does not throw and always clears running.
            Log.w("NativeXrayController", "Error stopping tun2socks", e);
        }
        try {
            xraycore.Xraycore.stopXray();
        } catch (Exception e) {
            Log.w("NativeXrayController", "Error stopping xray", e);
        }
        running = false;
    }

}

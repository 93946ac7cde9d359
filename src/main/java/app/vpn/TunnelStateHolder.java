/*
 * Process-wide holders for the recovery tracker, the Reality tunnel controller and the native core
 * controller, kept in static fields that both instances share. getRecoveryTracker builds the
 * tracker lazily from the tunnel_recovery preferences and the device boot count.
 * getNativeController creates the native controller lazily and returns the same one afterwards.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.example.vpn_mobile.vpn.XrayVpnService;

public final class TunnelStateHolder {

    public static RecoveryTracker recoveryTracker;
    public static volatile RealityTunnelController controller;
    public static volatile NativeXrayController nativeController;
    public static final TunnelStateHolder recoveryInstance = new TunnelStateHolder();
    public static final TunnelStateHolder controllerInstance = new TunnelStateHolder();

    /**
     * Returns the process-wide RecoveryTracker, creating it on first call.
     */
    public synchronized RecoveryTracker getRecoveryTracker(ContextWrapper context) {
        RecoveryTracker tracker = recoveryTracker;
        if (tracker == null) {
            // Uses the application context.
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("tunnel_recovery", Context.MODE_PRIVATE);
            // When the global setting is missing, -1 is used, the same value the marker reader
            // returns for a stored marker with no boot.
            int bootCount = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
            tracker = recoveryTracker = new RecoveryTracker(
                    bootCount,
                    new SharedPrefsMarkerReader(prefs),
                    new G0.a_2(1, prefs)
            );
        }
        return tracker;
    }

    /**
     * Returns the shared NativeXrayController, creating it on first call
     * with double-checked locking.
     */
    public NativeXrayController getNativeController(XrayVpnService context) {
        Intrinsics.checkNotNullParameter(context, "context");
        NativeXrayController existing = nativeController;
        // The fast path reads the volatile field without taking the lock.
        if (existing != null) {
            return existing;
        }
        synchronized (this) {
            // Re-read under the lock, because another thread holding it may have created the
            // controller after the fast-path check.
            NativeXrayController created = nativeController;
            if (created == null) {
                created = new NativeXrayController();
                nativeController = created;
            }
            return created;
        }
    }
}

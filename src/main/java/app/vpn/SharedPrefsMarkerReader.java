/*
 * Reads the stored recovery marker from shared preferences as a new TunnelMarker on each invoke.
 */
package app.vpn;

import android.content.SharedPreferences;

public final class SharedPrefsMarkerReader implements kotlin.jvm.functions.Function0 {
    public final SharedPreferences prefs;

    public SharedPrefsMarkerReader(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public final Object invoke() {
        // Absent keys default to inactive and boot -1, so empty preferences yield TunnelMarker(-1,
        // false).
        boolean active = prefs.getBoolean("active", false);
        int boot = prefs.getInt("boot", -1);
        return new TunnelMarker(boot, active);
    }
}

/*
 * Persists one TunnelMarker as two SharedPreferences entries, a boolean and an int, in a single
 * edit. The boxed Boolean from commit is handed back as an Object. The kind field is stored but
 * not read here.
 */
package G0;

import android.content.SharedPreferences;

import app.vpn.TunnelMarker;

/**
 * Writes the tunnel recovery marker under the keys SharedPrefsMarkerReader reads.
 */
public final class a_2 {
    public final int kind;
    public final SharedPreferences prefs;

    public a_2(int kind, SharedPreferences prefs) {
        this.kind = kind;
        this.prefs = prefs;
    }

    /** Stores the TunnelMarker with commit() and returns whether it was written. */
    public final Object e(Object marker) {
        TunnelMarker tunnelMarker = (TunnelMarker) marker;
        return prefs.edit().putBoolean("active", tunnelMarker.active).putInt("boot", tunnelMarker.bootCount).commit();
    }
}

/*
 * Holds a boot count and the writer that records whether a tunnel was active for that boot.
 * markerWritten tracks whether the last write marked it active. persistMarker and clearMarker are
 * synchronized, and each writes a TunnelMarker for the stored bootCount.
 */
package app.vpn;

import android.view.KeyEvent;

import n0.A_2;

public final class RecoveryTracker {

    public final Object markerReader;
    public final Object markerWriter;
    public int bootCount;
    public boolean markerWritten;

    public RecoveryTracker(int bootCount, SharedPrefsMarkerReader markerReader, G0.a_2 markerWriter) {
        this.bootCount = bootCount;
        this.markerReader = markerReader;
        this.markerWriter = markerWriter;
    }

    public synchronized void persistMarker() {
        G0.a_2 writer = (G0.a_2) this.markerWriter;
        // The writer's result is cast to Boolean; false makes persist fail with
        // IllegalStateException and leaves markerWritten unchanged.
        if (!((Boolean) writer.e(new TunnelMarker(this.bootCount, true))).booleanValue()) {
            throw new IllegalStateException("Cannot persist tunnel recovery marker");
        }
        this.markerWritten = true;
    }

    /** Records the marker as inactive for the stored boot count; a false result is not an error. */
    public synchronized void clearMarker() {
        ((G0.a_2) this.markerWriter).e(new TunnelMarker(this.bootCount, false));
        this.markerWritten = false;
    }

    public RecoveryTracker(D0.e_2 owner, KeyEvent keyEvent) {
        this.markerWriter = owner;
        // This constructor takes bootCount from the length of the owner's e array and stores the
        // key event in markerReader.
        this.bootCount = ((A_2[]) owner.e).length;
        this.markerWritten = false;
        this.markerReader = keyEvent;
    }
}

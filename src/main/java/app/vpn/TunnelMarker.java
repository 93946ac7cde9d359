/*
 * Immutable pair of boot count and active flag with value equality, as written by the recovery
 * tracker and read by the marker reader.
 */
package app.vpn;

public final class TunnelMarker {
    public final boolean active;
    public final int bootCount;

    public TunnelMarker(int bootCount, boolean active) {
        this.active = active;
        this.bootCount = bootCount;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunnelMarker)) {
            return false;
        }
        TunnelMarker marker = (TunnelMarker) other;
        if (this.active != marker.active) return false;
        if (this.bootCount != marker.bootCount) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // For example, active=true and bootCount=3 give 1231 * 31 + 3 = 38164.
        int result = Boolean.hashCode(this.active);
        result = result * 31 + Integer.hashCode(this.bootCount);
        return result;
    }

    @Override
    public final String toString() {
        return "TunnelMarker(active=" + this.active + ", bootCount=" + this.bootCount + ")";
    }
}

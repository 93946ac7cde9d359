/*
 * Immutable value pairing a list of video domains with a list of outbounds, compared and hashed
 * over both lists. The constructor takes outbounds before domains, the reverse of the field and
 * toString order.
 */
package app.vpn;

import java.util.ArrayList;
import java.util.List;

public final class VideoRoutingConfig {

    public final List domains;
    public final ArrayList outbounds;

    /** A video domain: a plain dotted host name of letters, digits and hyphens. */
    public static final kotlin.text.Regex DOMAIN_REGEX = new kotlin.text.Regex("[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+");

    public VideoRoutingConfig(ArrayList outbounds, List domains) {
        this.domains = domains;
        this.outbounds = outbounds;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof VideoRoutingConfig) {
                VideoRoutingConfig config = (VideoRoutingConfig) other;
                // List.equals compares element by element, so the order of domains and outbounds
                // matters.
                if (this.domains.equals(config.domains) && this.outbounds.equals(config.outbounds)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.domains.hashCode();
        // Uses the same 31-multiplier fold, with domains first and then outbounds.
        return this.outbounds.hashCode() + result * 31;
    }

    @Override
    public final String toString() {
        return "VideoRoutingConfig(domains=" + this.domains + ", outbounds=" + this.outbounds + ")";
    }
}

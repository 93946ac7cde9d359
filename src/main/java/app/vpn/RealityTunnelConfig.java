/*
 * Immutable value describing one tunnel endpoint: server address and port, user id, transport and
 * security settings (SNI, public key, short id and fingerprint), a remark, a routing mode and
 * optional video routing. equals compares all fourteen fields. hashCode and toString use the same
 * fields in the same order.
 */
package app.vpn;

public final class RealityTunnelConfig {

    public final String address;
    public final int port;
    public final String uuid;
    public final String flow;
    public final String encryption;
    public final String network;
    public final String security;
    public final String sni;
    public final String publicKey;
    public final String shortId;
    public final String fingerprint;
    public final String remark;
    public final RoutingMode routingMode;
    public final VideoRoutingConfig videoRouting;

    public RealityTunnelConfig(
            String address,
            int port,
            String uuid,
            String flow,
            String encryption,
            String network,
            String security,
            String sni,
            String publicKey,
            String shortId,
            String fingerprint,
            String remark,
            RoutingMode routingMode,
            VideoRoutingConfig videoRouting) {
        // Only these four are null-checked; the other strings and routingMode are stored as given,
        // and videoRouting may be null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(address, "address");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uuid, "uuid");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sni, "sni");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(publicKey, "publicKey");
        this.address = address;
        this.port = port;
        this.uuid = uuid;
        this.flow = flow;
        this.encryption = encryption;
        this.network = network;
        this.security = security;
        this.sni = sni;
        this.publicKey = publicKey;
        this.shortId = shortId;
        this.fingerprint = fingerprint;
        this.remark = remark;
        this.routingMode = routingMode;
        this.videoRouting = videoRouting;
    }

    @Override
    public final boolean equals(Object other) {
        // The same instance returns true before any field is compared.
        if (this == other) {
            return true;
        }
        if (!(other instanceof RealityTunnelConfig)) {
            return false;
        }
        RealityTunnelConfig config = (RealityTunnelConfig) other;
        // Fields are compared in declaration order, and the first difference returns false.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.address, config.address)) return false;
        if (this.port != config.port) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.uuid, config.uuid)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.flow, config.flow)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.encryption, config.encryption)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.network, config.network)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.security, config.security)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.sni, config.sni)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.publicKey, config.publicKey)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.shortId, config.shortId)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.fingerprint, config.fingerprint)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.remark, config.remark)) return false;
        // routingMode is compared by reference, which is enough for enum constants.
        if (this.routingMode != config.routingMode) return false;
        // areEqual lets two null videoRouting values match.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.videoRouting, config.videoRouting)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in as result = result * 31 + fieldHash in declaration order, and
        // int overflow wraps silently.
        int result = this.address.hashCode();
        // Integer.hashCode(port) is the port itself, so port 443 adds 443 after the multiply.
        result = result * 31 + Integer.hashCode(this.port);
        result = result * 31 + this.uuid.hashCode();
        result = result * 31 + this.flow.hashCode();
        result = result * 31 + this.encryption.hashCode();
        result = result * 31 + this.network.hashCode();
        result = result * 31 + this.security.hashCode();
        result = result * 31 + this.sni.hashCode();
        result = result * 31 + this.publicKey.hashCode();
        result = result * 31 + this.shortId.hashCode();
        result = result * 31 + this.fingerprint.hashCode();
        result = result * 31 + this.remark.hashCode();
        result = result * 31 + this.routingMode.hashCode();
        // A null videoRouting adds 0, which agrees with equals treating two nulls as equal.
        result = result * 31 + (this.videoRouting == null ? 0 : this.videoRouting.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        // Lists every field as a name=value pair in declaration order.
        return "RealityTunnelConfig(address=" + this.address + ", port=" + this.port + ", uuid=" + this.uuid + ", flow=" + this.flow + ", encryption=" + this.encryption + ", network=" + this.network + ", security=" + this.security + ", sni=" + this.sni + ", publicKey=" + this.publicKey + ", shortId=" + this.shortId + ", fingerprint=" + this.fingerprint + ", remark=" + this.remark + ", routingMode=" + this.routingMode + ", videoRouting=" + this.videoRouting + ")";
    }
}

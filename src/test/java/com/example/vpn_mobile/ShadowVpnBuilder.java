/*
 * Shadows VpnService.Builder for Robolectric. Each String overload appends one text line to the
 * static built log and returns the real builder, so chained calls keep working. establish() hands
 * out the read end of a fresh pipe. The static fields are shared by every builder and every test,
 * so AndroidHost's constructor clears built and refuse before each run.
 */
package com.example.vpn_mobile;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's VPN service, which Robolectric lacks: VpnService.Builder's String overloads, and
 * establish() handing out a TUN descriptor (a pipe's read end).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What the builders were given, in order. */
    static final List<String> built = new ArrayList<>();
    /** The descriptor establish() gave last. */
    static ParcelFileDescriptor tun;
    /** Makes establish() give null, as when the VPN permission was taken back. */
    static boolean refuse;

    /**
     * The shadowed builder, returned so that chains like addAddress(...).addRoute(...) continue on
     * it.
     */
    @RealObject VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        built.add("address " + address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        built.add("route " + address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        built.add("dns " + address);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (refuse) return null;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // The write end is closed at once; only the read end is handed out, and tests check it is
        // invalid once the tunnel is down.
        pipe[1].close();
        return tun = pipe[0];
    }
}

// Stand-in for the xraycore gomobile binding of Xray-core (native code, not served here). It runs
// no proxy: it refuses a config that is not JSON and keeps what it was asked to run, so callers
// see start and stop take effect.
package xraycore;

import org.json.JSONException;
import org.json.JSONObject;

public final class Xraycore {
    public static volatile Protector protector;
    public static volatile String assetPath;
    /** The running Xray config, or null when xray is stopped. */
    public static volatile String config;
    /** The TUN descriptor tun2socks reads, or -1 when it is stopped. */
    public static volatile int tunFd = -1;
    public static volatile int socksPort;
    public static volatile long mtu;

    public static void setProtector(Protector value) {
        protector = value;
    }

    public static void setAssetPath(String path) {
        assetPath = path;
    }

    public static void startXray(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("xray config is not valid JSON", e);
        }
        config = json;
    }

    public static void startTun2Socks(int fd, int port, long mtuValue) {
        tunFd = fd;
        socksPort = port;
        mtu = mtuValue;
    }

    public static void stopTun2Socks() {
        tunFd = -1;
    }

    public static void stopXray() {
        config = null;
    }
}

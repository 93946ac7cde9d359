/*
 * Brings the tunnel up and down by sending start and stop intents to XrayVpnService, and tracks
 * progress in a volatile state field. connect validates the config, installs routing assets,
 * builds the JSON config, and starts the service with a fresh generation token. It then reads the
 * outcome TunnelStartGate reports for that token. disconnect sends a stop intent. Both methods are
 * synchronized, so calls on one controller run one at a time, while the volatile field lets other
 * threads read the state without taking the lock.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.example.vpn_mobile.vpn.XrayVpnService;

import java.util.concurrent.CopyOnWriteArraySet;

// Drives the Xray-based VPN tunnel: assembles the config, starts/stops
// XrayVpnService, and surfaces errors.
public final class RealityTunnelController {
    /**
     * Declared as Object and cast to Context at each use.
     */
    public final Object context;
    /**
     * Moves from IDLE to CONNECTING and then to CONNECTED or ERROR on connect, and from
     * DISCONNECTING to IDLE or ERROR on disconnect.
     */
    public volatile Object state;

    public RealityTunnelController(Context context) {
        this.context = context;
        state = ConnectionState.IDLE;
    }

    // Validates required fields; throws IllegalArgumentException on bad input.
    public static void validateConfig(RealityTunnelConfig config) {
        if (kotlin.text.StringsKt.isBlank(config.address)) {
            throw new IllegalArgumentException("address is required");
        }
        if (1 > config.port || config.port >= 65536) {
            throw new IllegalArgumentException("port must be between 1 and 65535");
        }
        if (kotlin.text.StringsKt.isBlank(config.uuid)) {
            throw new IllegalArgumentException("uuid is required");
        }
        if (kotlin.text.StringsKt.isBlank(config.sni)) {
            throw new IllegalArgumentException("sni is required");
        }
        if (kotlin.text.StringsKt.isBlank(config.publicKey)) {
            throw new IllegalArgumentException("public_key is required");
        }
    }

    public synchronized void connect(RealityTunnelConfig config) {
        // Validate first: malformed input must not reach the service.
        validateConfig(config);
        // Validation runs before this line and outside the try, so a rejected config throws
        // IllegalArgumentException and leaves state as it was.
        state = ConnectionState.CONNECTING;
        try {
            // Install the routing assets; an empty path means none are available.
            String assetPath = GeoAssetInstaller.installGeoAssets((Context) context);
            // A null path is turned into an empty string, so neither the length check below nor
            // the EXTRA_ASSET_PATH extra ever sees null.
            if (assetPath == null) {
                assetPath = "";
            }

            // The third argument is true only when the asset path is non-empty, so an empty path
            // builds the config without the installed assets flag.
            String configJson = XrayConfigBuilder.buildConfig(
                    config, config.routingMode, assetPath.length() > 0);

            // Generation token ties the start outcome to this attempt.
            long token = TunnelStartGate.nextGeneration();
            // The service receives the built config, the fixed SOCKS port 10808, the asset path
            // and the token that identifies this attempt.
            Intent serviceIntent = new Intent((Context) context, XrayVpnService.class)
                    .setAction(XrayVpnService.ACTION_START)
                    .putExtra(XrayVpnService.EXTRA_CONFIG_JSON, configJson)
                    .putExtra(XrayVpnService.EXTRA_SOCKS_PORT, 10808)
                    .putExtra(XrayVpnService.EXTRA_ASSET_PATH, assetPath)
                    .putExtra(XrayVpnService.EXTRA_START_TOKEN, token);
            Context appContext = (Context) context;
            // API 26 and above start the service through
            // NotificationHelper.startForegroundService, and older releases use plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startForegroundService(appContext, serviceIntent);
            } else {
                appContext.startService(serviceIntent);
            }

            // On failure, stop the service before reporting the error.
            ConnectionOutcome outcome = TunnelStartGate.awaitStart(token);
            if (!outcome.success) {
                state = ConnectionState.ERROR;
                Context stopContext = (Context) context;
                Intent cleanup = new Intent(stopContext, XrayVpnService.class)
                        .setAction(XrayVpnService.ACTION_STOP);
                stopContext.startService(cleanup);
                // Falls back to a generic message when the outcome carries no error text.
                String err = outcome.error != null
                        ? outcome.error : "xray-core failed to start.";
                throw new IllegalStateException(err);
            }
            state = ConnectionState.CONNECTED;
        } catch (IllegalStateException error) {
            state = ConnectionState.ERROR;
            throw error;
        } catch (Exception error) {
            // Any other failure, such as one from asset installation or from starting the service,
            // is wrapped with the original exception as its cause.
            state = ConnectionState.ERROR;
            throw new IllegalStateException("Failed to bring up the Reality tunnel.", error);
        }
    }

    public synchronized void disconnect() {
        // Nothing to do when already idle.
        if (state == ConnectionState.IDLE) {
            return;
        }
        // ERROR is not IDLE, so calling disconnect after a failed connect still sends a stop
        // intent.
        state = ConnectionState.DISCONNECTING;
        try {
            Context stopContext = (Context) context;
            Intent stopIntent = new Intent(stopContext, XrayVpnService.class)
                    .setAction(XrayVpnService.ACTION_STOP);
            stopContext.startService(stopIntent);
            // IDLE is set as soon as the stop intent is sent, not when the service has actually
            // stopped.
            state = ConnectionState.IDLE;
        } catch (Exception error) {
            state = ConnectionState.ERROR;
            throw new IllegalStateException("Failed to tear down the Reality tunnel.", error);
        }
    }

    // Variant that holds a concurrent set instead of a context.
    public RealityTunnelController() {
        context = new CopyOnWriteArraySet<>();
    }
}

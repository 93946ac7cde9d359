/*
 * Checks what XrayVpnService does on its own, as Robolectric runs it through AndroidHost. It
 * covers building the TUN interface and starting xray on it, the foreground notification, the
 * recovery marker, reacting to network loss and screen-on, recovery onto another network, and four
 * ways of tearing down. Most tests start with connect(), which goes through the channel, so the
 * service under test is the one the host created and still holds. Start tokens come from
 * TunnelStartGate, and an intent whose token is no longer the newest must start nothing.
 */
package com.example.vpn_mobile;

import static com.example.vpn_mobile.AndroidHost.realityConfig;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.vpn.ConnectionOutcome;
import app.vpn.SocketProtector;
import app.vpn.TunnelStartGate;
import com.example.vpn_mobile.vpn.XrayVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import receivers.ScreenReceiver;

/** XrayVpnService's jobs, as Android runs the service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private AndroidHost host;
    /**
     * The same Robolectric application the host's activity and service run in; read here for
     * system services, preferences and registered receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launch() {
        host = new AndroidHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Connects through the channel and returns the live service; the test fails unless the connect
     * succeeded.
     */
    private XrayVpnService connect() {
        assertEquals(asList("success", null), host.call("connectReality", realityConfig()));
        return host.service.get();
    }

    /**
     * A bare ACTION_START intent, used to start the service without the channel, e.g. with no
     * config or a superseded token.
     */
    private Intent start(long token) {
        return new Intent(app, XrayVpnService.class).setAction(XrayVpnService.ACTION_START).putExtra(XrayVpnService.EXTRA_START_TOKEN, token);
    }

    /**
     * Reads the variant of the socket protector handed to Xraycore; the tests expect 0 after a
     * plain start and 1 after recovery onto a network with internet.
     */
    private int protectorVariant() {
        return ((SocketProtector) ((A.ProtectorAdapter) xraycore.Xraycore.protector).protector).variant;
    }

    @Test
    public void startBuildsTheTunnelAndRunsXrayOnIt() throws Exception {
        XrayVpnService service = connect();
        // The builder calls in order: one /32 address, two DNS servers, then a default route for
        // all IPv4 traffic.
        assertEquals(asList("address 10.10.0.2/32", "dns 1.1.1.1", "dns 8.8.8.8", "route 0.0.0.0/0"), ShadowVpnBuilder.built);
        // A running tunnel marks the recovery marker active.
        assertTrue(app.getSharedPreferences("tunnel_recovery", Context.MODE_PRIVATE).getBoolean("active", false));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("vpn_reality_tunnel", notification.getChannelId());
        assertEquals("VPN Client", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("VPN tunnel", app.getSystemService(NotificationManager.class).getNotificationChannel("vpn_reality_tunnel").getName());
        // xray must run on exactly the descriptor establish() handed out.
        assertEquals(ShadowVpnBuilder.tun.getFd(), xraycore.Xraycore.tunFd);
        assertEquals(10808, xraycore.Xraycore.socksPort);
        assertEquals(0, protectorVariant());
        assertTrue(XrayVpnService.tunnelRunning);
        // Destroys the first service before the start-intent cases below.
        host.close();

        // A current token but no config JSON: awaitStart gives that outcome for the token, and the
        // service stops itself, so deliver() has already dropped it.
        long token = TunnelStartGate.nextGeneration();
        host.deliver(start(token));
        assertEquals(new ConnectionOutcome("missing xray config", false), TunnelStartGate.awaitStart(token));
        assertNull(host.service);

        // Taking a second generation makes superseded stale, so its intent starts nothing even
        // with a config, and the service stops itself.
        long superseded = TunnelStartGate.nextGeneration();
        TunnelStartGate.nextGeneration();
        host.deliver(start(superseded).putExtra(XrayVpnService.EXTRA_CONFIG_JSON, "{}"));
        assertFalse(XrayVpnService.tunnelRunning);
        assertNull(xraycore.Xraycore.config);
        assertNull(host.service);
    }

    @Test
    public void keepsTheTunnelHealthy() {
        XrayVpnService service = connect();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // The first registered network callback; losing the network through it must schedule a
        // retry.
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        callback.onLost(manager.getAllNetworks()[0]);
        assertTrue(service.retryScheduled.get());
        // Receiver 0 is taken to be the screen receiver, and it must be registered as not
        // exported.
        ShadowApplication.Wrapper screen = shadowOf(app).getRegisteredReceivers().get(0);
        assertTrue(screen.broadcastReceiver instanceof ScreenReceiver);
        assertEquals(Context.RECEIVER_NOT_EXPORTED, screen.flags);
        // Cleared by hand, so only the screen-on broadcast can set it again.
        service.retryScheduled.set(false);
        screen.broadcastReceiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(service.retryScheduled.get());

        // No network reports internet capability yet, so this recovery leaves the protector at
        // variant 0.
        service.attemptRecovery(true);
        assertEquals(0, protectorVariant());
        // Gives the network NOT_VPN and INTERNET capabilities, so the next recovery finds a usable
        // network.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getAllNetworks()[0], internet);
        // This recovery switches to protector variant 1, keeps xray on the same TUN descriptor,
        // and leaves the state reading connecting.
        service.attemptRecovery(true);
        assertEquals(1, protectorVariant());
        assertNotNull(xraycore.Xraycore.config);
        assertEquals(ShadowVpnBuilder.tun.getFd(), xraycore.Xraycore.tunFd);
        assertEquals(asList("success", "connecting"), host.call("getTunnelState", null));
    }

    @Test
    public void stopRevokeTaskRemovalAndDestroyTearTheTunnelDown() throws Exception {
        // healthTask is private, so it is read by reflection to check that teardown cleared it.
        java.lang.reflect.Field healthTask = XrayVpnService.class.getDeclaredField("healthTask");
        healthTask.setAccessible(true);
        // way 0 disconnects through the channel, 1 revokes, 2 removes the task, and 3 only
        // destroys the service through host.close().
        for (int way = 0; way < 4; way++) {
            XrayVpnService service = connect();
            if (way == 0) host.call("disconnectTunnel", null);
            else if (way == 1) service.onRevoke();
            else if (way == 2) service.onTaskRemoved(null);
            // Destroys the service in every way; after a disconnect the host has already dropped
            // it, and close() then does nothing.
            host.close();
            // Every route must leave the same state (no health task, callbacks or receivers, xray
            // stopped, TUN closed, marker inactive, foreground ended), so the next loop's connect
            // starts clean.
            assertNull(healthTask.get(service));
            assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
            assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
            assertNull(xraycore.Xraycore.config);
            assertEquals(-1, xraycore.Xraycore.tunFd);
            assertFalse(ShadowVpnBuilder.tun.getFileDescriptor().valid());
            // The default of true makes a missing key fail as well as a true one.
            assertFalse(app.getSharedPreferences("tunnel_recovery", Context.MODE_PRIVATE).getBoolean("active", true));
            assertTrue(shadowOf(service).isForegroundStopped());
            assertFalse(XrayVpnService.tunnelRunning);
        }
    }
}

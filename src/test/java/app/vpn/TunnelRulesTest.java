/*
 * Robolectric checks for TunnelStartGate's generation-guarded wait, GeoAssetInstaller's
 * version-checked copy, RealityTunnelController's validation, RetryBackoff's threshold and
 * doubling delay, and RecoveryTracker's marker round trip. TunnelStartGate holds its latch and
 * result in a singleton, so each step of the start test first takes a new generation and then sets
 * what that step needs. The file helpers read and write UTF-8 text.
 */
package app.vpn;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules under the jobs: the start gate, geo assets, validation, retry backoff, the recovery marker. */
@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void awaitStartOutcomes() {
        // A newer generation makes the older one stale. Awaiting the stale one fails at once
        // without the latch being opened, while the current generation waits on the latch.
        long superseded = TunnelStartGate.nextGeneration();
        long current = TunnelStartGate.nextGeneration();
        assertEquals(new ConnectionOutcome("tunnel start was superseded", false), TunnelStartGate.awaitStart(superseded));
        // Opening the latch with no result set reports no outcome; a result set before the
        // countdown is returned as is.
        TunnelStartGate.INSTANCE.getStartLatch().countDown();
        assertEquals(new ConnectionOutcome("tunnel start reported no outcome", false), TunnelStartGate.awaitStart(current));
        current = TunnelStartGate.nextGeneration();
        TunnelStartGate.INSTANCE.setStartResult(new ConnectionOutcome(null, true));
        TunnelStartGate.INSTANCE.getStartLatch().countDown();
        assertEquals(new ConnectionOutcome(null, true), TunnelStartGate.awaitStart(current));
        current = TunnelStartGate.nextGeneration();
        // A pending interrupt turns the wait into a failure, and the interrupt flag stays set for
        // the caller.
        Thread.currentThread().interrupt();
        assertEquals(new ConnectionOutcome("interrupted while waiting for xray-core to start", false), TunnelStartGate.awaitStart(current));
        assertTrue(Thread.interrupted());
        // With no latch at all the wait fails as not initiated.
        TunnelStartGate.INSTANCE.setStartLatch(null);
        assertEquals(new ConnectionOutcome("tunnel start was not initiated", false), TunnelStartGate.awaitStart(current));
    }

    @Test
    public void geoAssetsAreCopiedWhenTheVersionOrAFileChanges() throws Exception {
        // The first install writes .version as 1 beside geoip.dat and geosite.dat. A second
        // install with a matching version and both files present leaves an edited geoip.dat alone.
        File dir = new File(GeoAssetInstaller.installGeoAssets(app));
        File version = new File(dir, ".version");
        File geoip = new File(dir, "geoip.dat");
        File geosite = new File(dir, "geosite.dat");
        assertEquals("1", read(version));
        String original = read(geoip);
        assertFalse(original.isEmpty());
        write(geoip, "kept");
        GeoAssetInstaller.installGeoAssets(app);
        assertEquals("kept", read(geoip));
        // Each of these changes forces a recopy on the next install, restoring geoip.dat and
        // rewriting the version: a missing geosite.dat, an empty geosite.dat, or a different
        // version.
        for (Runnable change : asList((Runnable) geosite::delete, () -> write(geosite, ""), () -> write(version, "0"))) {
            write(geoip, "stale");
            change.run();
            assertEquals(dir.getAbsolutePath(), GeoAssetInstaller.installGeoAssets(app));
            assertEquals(original, read(geoip));
            assertEquals("1", read(version));
        }

        // With the version file gone and only system assets available, the install returns null
        // and writes no version, so the next call copies again.
        version.delete();
        ContextWrapper noAssets = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertNull(GeoAssetInstaller.installGeoAssets(noAssets));
        assertFalse(version.exists());
    }

    @Test
    public void validateConfigAndControllerState() {
        // Each row holds address, port, uuid, sni, public_key and the expected message. Checks run
        // in that order, so the port 1 row failing on its blank uuid shows 1 is accepted, and the
        // sni row does the same for 65535.
        String[][] refusals = {{"", "443", "u", "s", "k", "address is required"}, {"a", "0", "u", "s", "k", "port must be between 1 and 65535"}, {"a", "65536", "u", "s", "k", "port must be between 1 and 65535"}, {"a", "1", " ", "s", "k", "uuid is required"}, {"a", "65535", "u", "", "k", "sni is required"}, {"a", "443", "u", "s", "", "public_key is required"}};
        RealityTunnelController controller = new RealityTunnelController(app);
        for (String[] refusal : refusals) {
            RealityTunnelConfig config = new RealityTunnelConfig(refusal[0], Integer.parseInt(refusal[1]), refusal[2], "", "none", "tcp", "reality", refusal[3], refusal[4], "", "chrome", "reality", RoutingMode.SMART, null);
            try {
                controller.connect(config);
                fail(refusal[5]);
            } catch (IllegalArgumentException e) {
                assertEquals(refusal[5], e.getMessage());
            }
            // A refused connect leaves the controller IDLE.
            assertSame(ConnectionState.IDLE, controller.state);
        }
        // Empty flow and short id pass validation, as does port 65535.
        RealityTunnelController.validateConfig(new RealityTunnelConfig("a", 65535, "u", "", "none", "tcp", "reality", "s", "k", "", "chrome", "reality", RoutingMode.SMART, null));
        // disconnect while IDLE starts no service and keeps the state IDLE.
        controller.disconnect();
        assertNull(shadowOf(app).getNextStartedService());
        assertSame(ConnectionState.IDLE, controller.state);
    }

    @Test
    public void retryBackoff() {
        RetryBackoff policy = new RetryBackoff();
        // A new policy refuses until reset. After reset, with the third argument false, the first
        // two attempts at time 0 are refused and the third is allowed.
        assertFalse(policy.tryAttempt(0, false, true));
        policy.reset();
        assertFalse(policy.tryAttempt(0, false, false));
        assertFalse(policy.tryAttempt(0, false, false));
        assertTrue(policy.tryAttempt(0, false, false));
        // The next allowed time is now 5000, and each later success pushes it on by 10, 20 and 40
        // seconds, then a 60-second cap. That gives 15000, 35000, 75000, 135000 and 195000.
        assertFalse(policy.tryAttempt(4_999, false, true));
        List<Long> allowed = new ArrayList<>();
        for (long now = 5_000; allowed.size() < 5; now = policy.nextAllowedTime) {
            assertTrue(policy.tryAttempt(now, false, true));
            allowed.add(policy.nextAllowedTime);
        }
        assertEquals(asList(15_000L, 35_000L, 75_000L, 135_000L, 195_000L), allowed);
        // The second argument true refuses the attempt and zeroes the failure count, backoff level
        // and next allowed time.
        assertFalse(policy.tryAttempt(195_000, true, true));
        assertEquals(asList(0, 0, 0L), asList(policy.failureCount, policy.backoffLevel, policy.nextAllowedTime));
        // reset also sets enabled back to true.
        policy.enabled = false;
        policy.reset();
        assertTrue(policy.enabled);
    }

    @Test
    public void recoveryMarkerRoundTrip() {
        // An empty store reads as boot count -1 and inactive. persistMarker stores the tracker's
        // count 5 as active and sets markerWritten. clearMarker keeps the count, stores inactive
        // and clears the flag.
        SharedPreferences prefs = app.getSharedPreferences("tunnel_recovery", 0);
        SharedPrefsMarkerReader reader = new SharedPrefsMarkerReader(prefs);
        assertEquals(new TunnelMarker(-1, false), reader.invoke());
        RecoveryTracker tracker = new RecoveryTracker(5, reader, new G0.a_2(1, prefs));
        tracker.persistMarker();
        assertEquals(new TunnelMarker(5, true), reader.invoke());
        assertTrue(tracker.markerWritten);
        tracker.clearMarker();
        assertEquals(new TunnelMarker(5, false), reader.invoke());
        assertFalse(tracker.markerWritten);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * IOException is rethrown unchecked so this fits inside the Runnable lambdas of the geo test.
     */
    private static void write(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

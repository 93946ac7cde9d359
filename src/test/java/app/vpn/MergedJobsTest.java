/*
 * Robolectric checks for classes whose constructor arguments select one of several jobs:
 * VpnMethodHandler with its i and j callbacks, PostTask, ResultReportTask, DisconnectTask,
 * ConnectOrRemoveTask and RecoveryTracker. Each job is asserted by the state it leaves behind. The
 * last test covers one-call platform helpers in ApiCompat, SurfaceCompat, WindowInsetsReader and
 * NotificationHelper. State is shared only through the application's SharedPreferences, addressed
 * by role names such as plain, encrypted, old, target and biometric. Entries written early in a
 * test are therefore seen by handlers built later in that test.
 */
package app.vpn;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorSpace;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.ImageReader;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.compat.ApiCompat;
import app.compat.WindowInsetsReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/** The jobs of other libraries that the minifier merged into the project's classes. */
@RunWith(RobolectricTestRunner.class)
public class MergedJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Repeated calls with one name reach the same store, which is how a handler built later sees
     * what an earlier handler or a direct edit wrote.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Builds a handler through the storage-choice constructor from a plain and an encrypted store,
     * the requested key and storage algorithm names, and an options flag. storageCipherChoice
     * shows that true saves no key algorithm and leaves nothing pending.
     */
    private VpnMethodHandler choice(String key, String storage, boolean noSave) {
        return new VpnMethodHandler(new A0.c(prefs("plain"), prefs("encrypted")), key, storage, new i0.g_2(noSave));
    }

    /**
     * Returns an AES/GCM cipher already initialised for encryption with a fresh random key. The
     * biometric migration adopts such a cipher, while an instance only fetched with getInstance is
     * not adopted.
     */
    private static Cipher gcmCipher() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey());
        return cipher;
    }

    @Test
    public void storageCipherChoice() throws Exception {
        // With the flag true nothing is persisted and no change is pending, even though the
        // requested names are not the current ones.
        VpnMethodHandler unsaved = choice("RSA_ECB_PKCS1Padding", "AES_CBC_PKCS7Padding", true);
        assertFalse(prefs("plain").contains("FlutterSecureSAlgorithmKey"));
        assertFalse(unsaved.hasPendingChange());

        // Requesting the biometric GCM names keeps the current pair at RSA_ECB_PKCS1Padding and
        // AES_CBC_PKCS7Padding but makes the target pair plain AES_GCM_NoPadding. That name is
        // written under both plain-store keys, so both the differ check and the pending check turn
        // true.
        VpnMethodHandler legacy = choice("AES_GCM_NoPadding_BIOMETRIC", "AES_GCM_NoPadding_BIOMETRIC", false);
        assertSame(j0.b_2.RSA_ECB_PKCS1Padding, legacy.primary);
        assertSame(j0.f_2.AES_CBC_PKCS7Padding, legacy.secondary);
        assertSame(j0.b_2.AES_GCM_NoPadding, legacy.executor);
        assertSame(j0.f_2.AES_GCM_NoPadding, legacy.pending);
        assertTrue(legacy.algorithmsDiffer());
        assertTrue(legacy.hasPendingChange());
        assertEquals("AES_GCM_NoPadding", prefs("plain").getString("FlutterSecureSAlgorithmKey", null));
        assertEquals("AES_GCM_NoPadding", prefs("plain").getString("FlutterSecureSAlgorithmStorage", null));
        // Only the primary store is a j0.c, and a ready GCM cipher yields a Q.b_2. The j0.g_2 mode
        // is 0 on the primary path and 1 when built for AES_GCM_NoPadding storage.
        assertTrue(legacy.primaryCipherStore(app) instanceof j0.c);
        assertFalse(legacy.secondaryCipherStore(app) instanceof j0.c);
        assertTrue(legacy.createSecondaryEncryptor(app, gcmCipher()) instanceof Q.b_2);
        assertEquals(0, ((j0.g_2) legacy.createPrimaryEncryptor(app, null)).mode);
        assertEquals(1, ((j0.g_2) legacy.createCipherEncryptor(app, new j0.a_2(), null, j0.f_2.AES_GCM_NoPadding)).mode);

        // With the plain storage entry removed and older names placed in the encrypted store, the
        // current pair resolves to AES_GCM_NoPadding on both sides. That equals the request, so
        // nothing differs and no change is pending.
        prefs("plain").edit().remove("FlutterSecureSAlgorithmStorage").commit();
        prefs("encrypted").edit().putString("FlutterSecureSAlgorithmKey", "RSA_ECB_PKCS1Padding").putString("FlutterSecureSAlgorithmStorage", "AES_GCM_NoPadding_BIOMETRIC").commit();
        VpnMethodHandler stored = choice("AES_GCM_NoPadding", "AES_GCM_NoPadding", false);
        assertSame(j0.b_2.AES_GCM_NoPadding, stored.primary);
        assertSame(j0.f_2.AES_GCM_NoPadding, stored.secondary);
        assertFalse(stored.algorithmsDiffer());
        assertFalse(stored.hasPendingChange());
    }

    @Test
    public void storageMigrationCompletion() throws Exception {
        i0.g_2 options = new i0.g_2(false);
        j0.e_2 broken = plain -> {
            throw new IllegalStateException("key gone");
        };
        // Each pass runs the kind 1 completion job through i(null) and then j(error): once with a
        // working j0.g_2 cipher, once with a cipher whose call always throws.
        for (j0.e_2 cipher : new j0.e_2[]{new j0.g_2(app, new j0.a_2(), options, 0), broken}) {
            // Reseeding old and clearing target on every pass keeps the second pass from seeing
            // the entry the first pass moved.
            prefs("old").edit().putString("token", "abc").commit();
            prefs("target").edit().clear().commit();
            k0.b_2 encrypted = new k0.b_2(prefs("old"));
            i0.f_2 store = new i0.f_2(app, encrypted, cipher, null);
            D0.e_2 callback = new D0.e_2(new A.f_2(), "storage");
            // With the working cipher, i(null) moves the token from old to target and points the
            // store's c_2 at target. With the throwing cipher the token stays in old and c_2 stays
            // on the encrypted store.
            new VpnMethodHandler(store, encrypted, prefs("target"), new A0.c(prefs("plain"), prefs("old")), callback, 1).i(null);
            assertSame(cipher == broken ? encrypted : prefs("target"), store.c_2);
            assertEquals(cipher == broken, prefs("old").contains("token"));
            assertEquals(cipher != broken, prefs("target").contains("token"));
            // j(error) puts c_2 back on the encrypted store even after a successful move. The
            // callback records null for both the i and the j call.
            new VpnMethodHandler(store, encrypted, prefs("target"), null, callback, 1).j(new Exception("no cipher"));
            assertSame(encrypted, store.c_2);
            assertEquals(asList(null, null), callback.answers);
        }

        // Kind 2 writes the given entries into the biometric store with the given cipher. On
        // success it replaces the store's d with a Q.b_2 holding that cipher.
        HashMap<String, String> entries = new HashMap<>(Map.of("token", "abc"));
        i0.f_2 store = new i0.f_2(app, prefs("target"), broken, choice("AES_GCM_NoPadding", "AES_GCM_NoPadding", false));
        Q.b_2 callback = new Q.b_2(app, gcmCipher(), options);
        // A cipher only fetched with getInstance leaves d on the throwing cipher, and the
        // callback's first answer is an IllegalStateException.
        new VpnMethodHandler(store, Cipher.getInstance("AES/GCM/NoPadding"), entries, prefs("biometric"), callback, 2).i(null);
        assertSame(broken, store.d);
        assertTrue(callback.answers.get(0) instanceof IllegalStateException);
        Cipher unlocked = gcmCipher();
        new VpnMethodHandler(store, unlocked, entries, prefs("biometric"), callback, 2).i(null);
        assertSame(unlocked, ((Q.b_2) store.d).cipher);
        assertTrue(prefs("biometric").contains("token"));
        // j after a cancelled prompt answers with an exception carrying the fixed failure message,
        // while the earlier successful i had answered null.
        new VpnMethodHandler(store, unlocked, entries, prefs("biometric"), callback, 2).j(new Exception("cancelled"));
        assertEquals(asList(null, "Migration cancelled: Biometric authentication failed"), asList(callback.answers.get(1), ((Exception) callback.answers.get(2)).getMessage()));
    }

    @Test
    public void replyRunnables() {
        // Replies given to a wrapper built around another i0.h_2 appear in the inner one's reply
        // list, which records the method name followed by its arguments.
        i0.h_2 reply = new i0.h_2(null);
        // PostTask kind 0 replies success with null and kind 3 replies notImplemented; each reply
        // replaces the earlier record.
        new PostTask(0, reply).run();
        assertEquals(asList("success", null), reply.reply);
        new PostTask(3, reply).run();
        assertEquals(asList("notImplemented"), reply.reply);
        // ResultReportTask sends error with code, message and details under kind 0 and kind 1
        // alike. Kind 1 runs on the wrapper, so its reply is read from the delegate.
        new ResultReportTask(reply, "code", "message", "details", 0).run();
        assertEquals(asList("error", "code", "message", "details"), reply.reply);
        i0.h_2 delegate = new i0.h_2(null);
        i0.h_2 wrapper = new i0.h_2(delegate);
        new ResultReportTask(wrapper, "code", "message", null, 1).run();
        assertEquals(asList("error", "code", "message", null), delegate.reply);
        // DisconnectTask kind 2 forwards its value as a success through the wrapper to the
        // delegate.
        new DisconnectTask(wrapper, 2, "value").run();
        assertEquals(asList("success", "value"), delegate.reply);
    }

    @Test
    public void lifecycleAndViewRunnables() {
        // The registry is first moved to RESUMED so PostTask kind 1 has a state to step down from.
        // The counters d and e and the flags f and g are then set by hand.
        ProcessLifecycleOwner process = new ProcessLifecycleOwner();
        process.i.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        process.f = process.g = false;
        process.d = process.e = 1;
        // Both counters at 1 keep RESUMED. With e at 0 the state drops to STARTED and g stays
        // false. With d at 0 as well it drops to CREATED and g turns true.
        new PostTask(1, process).run();
        assertSame(Lifecycle.State.RESUMED, process.i.c);
        process.e = 0;
        new PostTask(1, process).run();
        assertSame(Lifecycle.State.STARTED, process.i.c);
        assertFalse(process.g);
        process.d = 0;
        new PostTask(1, process).run();
        assertSame(Lifecycle.State.CREATED, process.i.c);
        assertTrue(process.g);

        // PostTask kind 2 runs the stored callback e once, and a second run of the same task does
        // not call it again.
        b.k_2 drawn = new b.k_2();
        int[] runs = {0};
        drawn.e = () -> runs[0]++;
        new PostTask(2, drawn).run();
        new PostTask(2, drawn).run();
        assertEquals(1, runs[0]);

        // Kind 4 leaves the platform object's flag FALSE, and kind 5 causes exactly one prefetch
        // on the loader.
        io.flutter.plugin.platform.k_2 platform = new io.flutter.plugin.platform.k_2();
        new PostTask(4, platform).run();
        assertEquals(Boolean.FALSE, platform.flag);
        s0.b_2 loader = new s0.b_2();
        new PostTask(5, loader).run();
        assertEquals(1, loader.b.f.prefetches);

        // Kind 6 passes the fragment's saved Bundle g to the restore list and then nulls g, so the
        // state is handed on only once.
        w.s_2 fragment = new w.s_2();
        Bundle state = new Bundle();
        fragment.g = state;
        new PostTask(6, fragment).run();
        assertSame(state, fragment.R.h.restored.get(0));
        assertNull(fragment.g);

        // DisconnectTask kind 1 adds one b.h_2 to the host's item list, pairing the back object
        // with the host.
        w.v_2 host = new w.v_2();
        b.y_2 back = new b.y_2();
        new DisconnectTask(host, 1, back).run();
        b.h_2 handed = (b.h_2) host.d.items.get(0);
        assertSame(back, handed.a);
        assertSame(host, handed.b);

        // A child inside a view transition keeps its parent after removeView. The kind 1 job ends
        // that transition, so the parent becomes null, and the animation's end listener receives
        // the animation exactly once.
        FrameLayout container = new FrameLayout(app);
        View child = new View(app);
        container.addView(child);
        container.startViewTransition(child);
        container.removeView(child);
        w.f_2 animation = new w.f_2();
        ArrayList<w.f_2> ended = new ArrayList<>();
        animation.c.a = (w.T_2) ended::add;
        new ConnectOrRemoveTask(container, child, animation, 1).run();
        assertNull(child.getParent());
        assertEquals(asList(animation), ended);

        // Built from a channel and a key event, RecoveryTracker takes as bootCount the length of
        // the channel's e array, 3 here.
        D0.e_2 channel = new D0.e_2(new A.f_2(), "keys");
        channel.e = new n0.A_2[3];
        assertEquals(3, new RecoveryTracker(channel, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)).bootCount);
    }

    @Test
    public void platformWrappers() throws Exception {
        // Row collection info has the given row count, one column and no hierarchy; column info
        // swaps rows and columns.
        AccessibilityNodeInfo.CollectionInfo rows = ApiCompat.createRowCollectionInfo(5);
        assertEquals(asList(5, 1, false), asList(rows.getRowCount(), rows.getColumnCount(), rows.isHierarchical()));
        AccessibilityNodeInfo.CollectionInfo columns = ApiCompat.createColumnCollectionInfo(4);
        assertEquals(asList(1, 4), asList(columns.getRowCount(), columns.getColumnCount()));
        // Item info puts the index in the column slot or the row slot as named, with spans of 1,
        // no heading and the selected flag as passed.
        AccessibilityNodeInfo.CollectionItemInfo cell = ApiCompat.createColumnItemInfo(2, true);
        assertEquals(asList(0, 1, 2, 1, false, true), asList(cell.getRowIndex(), cell.getRowSpan(), cell.getColumnIndex(), cell.getColumnSpan(), cell.isHeading(), cell.isSelected()));
        cell = ApiCompat.createRowItemInfo(3, true);
        assertEquals(asList(3, 1, 0, 1, false, true), asList(cell.getRowIndex(), cell.getRowSpan(), cell.getColumnIndex(), cell.getColumnSpan(), cell.isHeading(), cell.isSelected()));

        // The allowed-authenticator mask passes through unchanged, here strong biometrics combined
        // with the device credential.
        int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        BiometricPrompt.Builder prompt = new BiometricPrompt.Builder(app).setTitle("unlock");
        ApiCompat.applyAllowedAuthenticators(prompt, authenticators);
        assertEquals(authenticators, prompt.build().getAllowedAuthenticators());
        // User-auth parameters set a validity of 0 seconds together with the given authentication
        // type.
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder("key", KeyProperties.PURPOSE_ENCRYPT).setUserAuthenticationRequired(true);
        ApiCompat.applyUserAuthParameters(spec, KeyProperties.AUTH_BIOMETRIC_STRONG);
        assertEquals(asList(0, KeyProperties.AUTH_BIOMETRIC_STRONG), asList(spec.build().getUserAuthenticationValidityDurationSeconds(), spec.build().getUserAuthenticationType()));
        // bottomInsets(12) fills only the bottom edge, so the navigation-bar insets read back as
        // 0, 0, 0, 12.
        WindowInsets.Builder insets = SurfaceCompat.newInsetsBuilder(new WindowInsets.Builder().build());
        ApiCompat.applyInsets(insets, WindowInsets.Type.navigationBars(), SurfaceCompat.bottomInsets(12));
        assertEquals(Insets.of(0, 0, 0, 12), insets.build().getInsets(WindowInsets.Type.navigationBars()));

        // Both readers take the same 8 by 4 size; the private and RGBA readers differ in format,
        // image count and usage flags.
        ImageReader reader = SurfaceCompat.createPrivateImageReader(8, 4);
        assertEquals(asList(34, 7, 256L), asList(reader.getImageFormat(), reader.getMaxImages(), reader.getUsage()));
        reader = SurfaceCompat.createRgbaImageReader(8, 4);
        assertEquals(asList(1, 3, 768L), asList(reader.getImageFormat(), reader.getMaxImages(), reader.getUsage()));

        // readWindowInsets returns the same insets as the activity's current window metrics.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets(), WindowInsetsReader.INSTANCE.readWindowInsets(activity).insets);

        n0.t_2 view = new n0.t_2(app);
        NotificationHelper.disableAutofill(view);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.getImportantForAutofill());
        // The channel id is fixed, the name comes from the argument, and the importance is 2.
        // getSrgbColorSpace returns the shared sRGB instance.
        android.app.NotificationChannel channel = NotificationHelper.createChannel("name");
        assertEquals(asList("vpn_reality_tunnel", "name", 2), asList(channel.getId(), channel.getName(), channel.getImportance()));
        assertSame(ColorSpace.get(ColorSpace.Named.SRGB), NotificationHelper.getSrgbColorSpace());
    }
}

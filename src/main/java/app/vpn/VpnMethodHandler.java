/*
 * One class serves three roles chosen by kind, and its five Object fields hold different types in
 * each role, so every method casts them for the role it belongs to. For kind 0 the constructor
 * registers an activity-result launcher and binds the handler to the "vpn_client/vpn" method
 * channel. Then g dispatches the calls and sends connect and disconnect work to a single-thread
 * executor. For kind 3 the constructor resolves the stored and requested cipher algorithms, which
 * the comparison and encryptor-factory methods read. The other kinds are callbacks whose i and j
 * finish a secure-storage migration and report through the callback kept in pending.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.example.vpn_mobile.MainActivity;
import com.example.vpn_mobile.vpn.XrayVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public final class VpnMethodHandler implements y0.l_2, i0.k_2 {
    // Role of this instance: 0 handles the VPN method channel, 1 finishes the shared preferences
    // migration, 3 holds the cipher algorithm choices, other values finish the biometric migration.
    public final int kind;
    /**
     * Kind 0: the d.f_2 launcher for the VPN permission intent. Kind 3: the i0.g_2 options.
     * Migration kinds: the i0.f_2 storage manager.
     */
    public final Object storage;
    /**
     * Kind 0: the MainActivity. Kind 3: the stored key algorithm. Kind 1: the k0.b_2 encrypted
     * preferences used as the fallback. Other migration kinds: the Cipher unlocked by
     * authentication.
     */
    public final Object primary;
    /**
     * Kind 0: the RealityTunnelController. Kind 3: the stored storage algorithm. Kind 1: the
     * target SharedPreferences. Other migration kinds: the HashMap of data to re-encrypt.
     */
    public final Object secondary;
    /**
     * This field is not final because kind 0 stores the waiting permission result here and clears
     * it, and null means no request is running. Kind 3: the requested storage algorithm. Migration
     * kinds: the callback to complete.
     */
    public Object pending;
    /**
     * Kind 0: the single-thread ExecutorService. Kind 3: the requested key algorithm. Kind 1: the
     * A0.c passed to i0.f_2.y. Other migration kinds: the SharedPreferences the data is written
     * to.
     */
    public final Object executor;

    /**
     * Success path. Kind 1 copies the data from the encrypted preferences into the target
     * preferences with the current encryptor and then switches the store to them. If that throws,
     * the store stays on the encrypted preferences and the callback still completes with null, so
     * a failed kind 1 migration is never reported as an error. The other kinds finish steps 5 and
     * 6 of the biometric migration.
     */
    @Override
    public void i(Object result) {
        switch (kind) {
            case 1: {
                D0.e_2 callback = (D0.e_2) pending;
                SharedPreferences targetPreferences = (SharedPreferences) secondary;
                k0.b_2 encryptedPreferences = (k0.b_2) primary;
                i0.f_2 storeContext = (i0.f_2) storage;
                try {
                    storeContext.s(encryptedPreferences, targetPreferences, storeContext.d);
                    storeContext.c_2 = targetPreferences;
                    Log.i("FlutterSecureStorage", "Migration completed successfully. Now using custom cipher storage.");
                    i0.f_2.y((A0.c) executor);
                    callback.i(null);
                } catch (Exception e) {
                    Log.e("FlutterSecureStorage", "Migration failed. Falling back to EncryptedSharedPreferences.", e);
                    storeContext.c_2 = encryptedPreferences;
                    callback.i(null);
                }
                return;
            }
            default: {
                // A failed Kotlin Result is rethrown here, outside the try, so it reaches the
                // caller rather than callback.j.
                kotlin.ResultKt.throwOnFailure(result);
                Q.b_2 callback = (Q.b_2) pending;
                i0.f_2 storeContext = (i0.f_2) storage;
                try {
                    Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...");
                    j0.e_2 newEncryptor = storeContext.e.createSecondaryEncryptor(storeContext.b, (Cipher) primary);
                    Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...");
                    i0.f_2.e((HashMap) secondary, (SharedPreferences) executor, newEncryptor);
                    // storeContext.d switches only after every entry has been re-encrypted. If
                    // encryption throws, d keeps the previous encryptor and the error goes to
                    // callback.j.
                    storeContext.d = newEncryptor;
                    Log.i("FlutterSecureStorage", "Non-biometric→Biometric migration completed! Data now requires biometric authentication.");
                    callback.i(null);
                } catch (Exception e) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e);
                    callback.j(e);
                }
                return;
            }
        }
    }

    /**
     * Failure path. Kind 1 treats a cipher failure as non-fatal: it points the store at the
     * encrypted preferences and completes the callback with null. The other kinds report the
     * failure, wrapping the cause in a cancellation exception.
     */
    @Override
    public void j(Exception e) {
        switch (kind) {
            case 1:
                Log.e("FlutterSecureStorage", "Cipher initialization failed during migration. Using EncryptedSharedPreferences.", e);
                ((i0.f_2) storage).c_2 = (k0.b_2) primary;
                ((D0.e_2) pending).i(null);
                return;
            default:
                Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", e);
                ((Q.b_2) pending).j(new Exception("Migration cancelled: Biometric authentication failed", e));
        }
    }

    /**
     * Kind 3: returns true when the stored key algorithm differs from the requested one. Enum
     * constants compare by identity.
     */
    public boolean algorithmsDiffer() {
        return ((j0.b_2) primary) != ((j0.b_2) executor);
    }

    /**
     * Chooses the encryptor by storage algorithm. AES_GCM_NoPadding uses Q.b_2 with the given
     * cipher when keyCipher is a j0.c, and j0.g_2 in mode 1 otherwise. Any other algorithm must
     * have a non-null d, or this throws, and then gets j0.g_2 in mode 0. For example,
     * AES_CBC_PKCS7Padding with a non-null d yields j0.g_2 in mode 0.
     */
    public j0.e_2 createCipherEncryptor(Context context, j0.a_2 keyCipher, Cipher cipher, j0.f_2 algorithm) throws Exception {
        i0.g_2 options = (i0.g_2) this.storage;
        if (algorithm == j0.f_2.AES_GCM_NoPadding) {
            if (keyCipher instanceof j0.c) {
                return new Q.b_2(context, cipher, options);
            }
            return new j0.g_2(context, keyCipher, options, 1);
        }
        if (algorithm.d == null) {
            throw new Exception("No implementation available for algorithm: " + algorithm.name());
        }
        return new j0.g_2(context, keyCipher, options, 0);
    }

    /**
     * Kind 3: builds the key cipher for the requested key algorithm held in executor, using that
     * algorithm's d factory with the options.
     */
    public j0.a_2 primaryCipherStore(Context ctx) throws Exception {
        return ((j0.b_2) this.executor).d.e(ctx, (i0.g_2) this.storage);
    }

    /**
     * Kind 3: builds the encryptor for the requested pair, with the key algorithm from executor
     * and the storage algorithm from pending.
     */
    public j0.e_2 createSecondaryEncryptor(Context ctx, Cipher cipher) throws Exception {
        return createCipherEncryptor(ctx, ((j0.b_2) this.executor).d.e(ctx, (i0.g_2) this.storage), cipher, (j0.f_2) this.pending);
    }

    /**
     * Kind 3: returns true when either the stored key algorithm or the stored storage algorithm
     * differs from the requested one.
     */
    public boolean hasPendingChange() {
        return ((j0.b_2) this.primary) != ((j0.b_2) this.executor) || ((j0.f_2) this.secondary) != ((j0.f_2) this.pending);
    }

    /**
     * Kind 3: builds the key cipher for the stored key algorithm held in primary.
     */
    public j0.a_2 secondaryCipherStore(Context ctx) throws Exception {
        return ((j0.b_2) this.primary).d.e(ctx, (i0.g_2) this.storage);
    }

    /**
     * Kind 3: builds the encryptor for the stored pair, taking the key algorithm from primary and
     * the storage algorithm from secondary.
     */
    public j0.e_2 createPrimaryEncryptor(Context ctx, Cipher cipher) throws Exception {
        return createCipherEncryptor(ctx, ((j0.b_2) this.primary).d.e(ctx, (i0.g_2) this.storage), cipher, (j0.f_2) this.secondary);
    }

    /**
     * Entry point of the kind 0 method channel. Each handled case answers through result or passes
     * result to a task. A null or unknown method name falls through to result.b().
     */
    @Override
    public void g(y0.k_2 call, i0.h_2 result) {
        String method = call.d;
        if (method != null) {
            switch (method) {
                case "getTunnelState": {
                    // A CONNECTED state is adjusted by the service's static flags: while the
                    // service is recovering it reports connecting, and while the tunnel is not
                    // running it reports idle. For example, CONNECTED with recovering false and
                    // tunnelRunning false sends "idle", while CONNECTING is sent unchanged as
                    // "connecting".
                    RealityTunnelController controller = (RealityTunnelController) this.secondary;
                    ConnectionState current = (ConnectionState) controller.state;
                    ConnectionState effective;
                    resolve:
                    {
                        if (current == ConnectionState.CONNECTED) {
                            if (XrayVpnService.recovering) {
                                effective = ConnectionState.CONNECTING;
                                break resolve;
                            }
                        }
                        if (controller.state == ConnectionState.CONNECTED) {
                            if (!XrayVpnService.tunnelRunning) {
                                effective = ConnectionState.IDLE;
                            } else {
                                effective = (ConnectionState) controller.state;
                            }
                        } else {
                            effective = (ConnectionState) controller.state;
                        }
                    }
                    String state;
                    // Maps by ordinal, so reordering ConnectionState constants changes the strings
                    // sent. An ordinal above 4 throws NoWhenBranchMatchedException.
                    switch (effective.ordinal()) {
                        case 0:
                            state = "idle";
                            break;
                        case 1:
                            state = "connecting";
                            break;
                        case 2:
                            state = "connected";
                            break;
                        case 3:
                            state = "disconnecting";
                            break;
                        case 4:
                            state = "error";
                            break;
                        default:
                            throw new kotlin.NoWhenBranchMatchedException();
                    }
                    result.d(state);
                    return;
                }
                case "getTunnelRecoveryRequired": {
                    RecoveryTracker tracker = TunnelStateHolder.recoveryInstance.getRecoveryTracker((MainActivity) this.primary);
                    // The service flag is read before the lock is taken, and recovery can be
                    // required only if the service was not running at that read.
                    boolean serviceRunning = XrayVpnService.tunnelRunning;
                    boolean recoveryRequired = false;
                    // Snapshot, boot count and markerWritten are read under the tracker lock so
                    // they agree with each other.
                    synchronized (tracker) {
                        TunnelMarker snapshot = (TunnelMarker) ((SharedPrefsMarkerReader) tracker.markerReader).invoke();
                        int trackedBoot = tracker.bootCount;
                        // A marker recorded in another boot does not count.
                        boolean sameBoot = !(trackedBoot >= 0 && snapshot.bootCount >= 0 && snapshot.bootCount != trackedBoot);
                        // A negative boot count on either side counts as a match. For example,
                        // tracked -1 with recorded 5 still counts as the same boot.
                        if (snapshot.active && sameBoot && !tracker.markerWritten && !serviceRunning) {
                            // All four conditions must hold: an active marker, a matching boot,
                            // markerWritten false and a stopped service. For example, an active
                            // marker from boot 5 with tracked boot 5, markerWritten false and no
                            // running service returns true. The same case with tracked boot 6
                            // returns false.
                            recoveryRequired = true;
                        }
                    }
                    result.d(recoveryRequired);
                    return;
                }
                case "prepareVpn": {
                    // Only one permission flow runs at a time. pending is set before the launch,
                    // so a second prepareVpn gets permission_in_progress until pending is cleared.
                    if (this.pending != null) {
                        result.a("permission_in_progress", "A VPN permission request is already running.", null);
                        return;
                    }
                    Intent prepare = VpnService.prepare((MainActivity) this.primary);
                    // VpnService.prepare returns null when the app already holds VPN consent, so
                    // the reply reports no request and no permission needed, and nothing is
                    // launched.
                    if (prepare == null) {
                        result.d(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("requestedPermission", Boolean.FALSE), new kotlin.Pair("needsPermission", Boolean.FALSE)}));
                        return;
                    }
                    this.pending = result;
                    // Launches by hand through the registry that the constructor registered with,
                    // looking up the request code stored under the launcher's key.
                    d.f_2 launcher = (d.f_2) this.storage;
                    b.l_2 registry = launcher.f;
                    LinkedHashMap keyToRequestCode = registry.b;
                    ArrayList launchedKeys = registry.d;
                    String key = launcher.g;
                    Object requestCode = keyToRequestCode.get(key);
                    e.a_2 contract = launcher.h;
                    // A missing request code means the key is not registered in the registry, so
                    // the launch is refused with an exception.
                    if (requestCode == null) {
                        throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + prepare + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                    }
                    int requestCodeValue = ((Number) requestCode).intValue();
                    // The key is marked as launched before the launch. If the launch throws, it is
                    // unmarked and the pending result cleared, and the exception is rethrown.
                    launchedKeys.add(key);
                    try {
                        registry.b(requestCodeValue, contract, prepare);
                        return;
                    } catch (Exception ex) {
                        launchedKeys.remove(key);
                        this.pending = null;
                        throw ex;
                    }
                }
                case "connectReality": {
                    RealityTunnelConfig config;
                    try {
                        // Only an IllegalArgumentException from parsing is answered as bad_config
                        // with its message. Any other exception leaves this method.
                        config = TunnelStartGate.parseRealityConfig(call.e);
                    } catch (IllegalArgumentException e) {
                        result.a("bad_config", e.getMessage(), null);
                        return;
                    }
                    ((ExecutorService) this.executor).execute(new ConnectOrRemoveTask(this, config, result, 0));
                    return;
                }
                case "disconnectTunnel":
                    ((ExecutorService) this.executor).execute(new DisconnectTask(this, 0, result));
                    return;
            }
        }
        result.b();
    }

    /**
     * Writes the requested names from executor and pending, not the stored ones.
     */
    public void saveAlgorithmNames(SharedPreferences.Editor editor) {
        editor.putString("FlutterSecureSAlgorithmKey", ((j0.b_2) this.executor).name());
        editor.putString("FlutterSecureSAlgorithmStorage", ((j0.f_2) this.pending).name());
    }

    /**
     * Constructor for the migration callbacks. The callback is kept in pending, and the other
     * arguments fill the fields according to the role given by kind.
     */
    public VpnMethodHandler(i0.f_2 storageManager, Object primary, Object secondary, Object executor, i0.k_2 callback, int kind) {
        this.kind = kind;
        this.storage = storageManager;
        this.primary = primary;
        this.secondary = secondary;
        this.executor = executor;
        this.pending = callback;
    }

    /**
     * Kind 3 constructor. Stored names are read from the plain preferences first and from the
     * encrypted ones when missing. The marker name AES_GCM_NoPadding_BIOMETRIC maps to the
     * AES_GCM_NoPadding constants. Any other name goes through valueOf, which throws
     * IllegalArgumentException when no constant matches.
     */
    public VpnMethodHandler(A0.c preferences, String keyAlgorithm, String storageAlgorithm, i0.g_2 options) {
        this.kind = 3;
        SharedPreferences encSharedPreferences = (SharedPreferences) preferences.f;
        this.storage = options;
        SharedPreferences sharedPreferences = (SharedPreferences) preferences.e;
        String algKey = sharedPreferences.getString("FlutterSecureSAlgorithmKey", null);
        if (algKey == null) {
            algKey = encSharedPreferences.getString("FlutterSecureSAlgorithmKey", null);
        }
        String algStorage = sharedPreferences.getString("FlutterSecureSAlgorithmStorage", null);
        if (algStorage == null) {
            algStorage = encSharedPreferences.getString("FlutterSecureSAlgorithmStorage", null);
        }
        j0.f_2 biometricStorage = j0.f_2.AES_GCM_NoPadding;
        j0.b_2 biometricKey = j0.b_2.AES_GCM_NoPadding;
        j0.f_2 nonBiometricStorage = j0.f_2.AES_CBC_PKCS7Padding;
        j0.b_2 nonBiometricKey = j0.b_2.RSA_ECB_PKCS1Padding;
        // Algorithms currently stored, or the legacy defaults when none were saved yet.
        if (algKey != null && algStorage != null) {
            this.primary = "AES_GCM_NoPadding_BIOMETRIC".equals(algKey) ? biometricKey : j0.b_2.valueOf(algKey);
            this.secondary = "AES_GCM_NoPadding_BIOMETRIC".equals(algStorage) ? biometricStorage : j0.f_2.valueOf(algStorage);
        } else {
            this.primary = nonBiometricKey;
            this.secondary = nonBiometricStorage;
        }
        // Requested algorithms, falling back when the device SDK is too old for them.
        j0.f_2 targetStorage = biometricStorage;
        if (!"AES_GCM_NoPadding_BIOMETRIC".equals(storageAlgorithm)) {
            targetStorage = j0.f_2.valueOf(storageAlgorithm);
        }
        int currentSdkVersion = Build.VERSION.SDK_INT;
        // An algorithm whose e is above the running SDK falls back: storage to
        // AES_CBC_PKCS7Padding and key to RSA_ECB_PKCS1Padding. For example, a requested storage
        // algorithm with e 30 on SDK 29 becomes AES_CBC_PKCS7Padding.
        this.pending = targetStorage.e <= currentSdkVersion ? targetStorage : nonBiometricStorage;
        j0.b_2 targetKey = biometricKey;
        if (!"AES_GCM_NoPadding_BIOMETRIC".equals(keyAlgorithm)) {
            targetKey = j0.b_2.valueOf(keyAlgorithm);
        }
        this.executor = targetKey.e <= currentSdkVersion ? targetKey : nonBiometricKey;
        // Names are persisted only when a stored name was missing and options.f is false. The
        // values written are the requested ones, not the defaults now held in primary and
        // secondary.
        if ((algKey == null || algStorage == null) && !options.f) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            saveAlgorithmNames(editor);
            editor.apply();
        }
    }

    /**
     * Kind 0 constructor. It registers the VPN permission launcher with the activity's result
     * registry by hand. It draws a unique key from the activity's counter and attaches an observer
     * to the lifecycle. Only then does it bind this handler to the channel, so the handler is
     * attached only after the launcher exists.
     */
    public VpnMethodHandler(MainActivity mainActivity, A.f_2 messenger, RealityTunnelController controller) {
        this.kind = 0;
        this.primary = mainActivity;
        this.secondary = controller;
        D0.e_2 methodChannel = new D0.e_2(messenger, "vpn_client/vpn");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        this.executor = executor;
        e.a_2 contract = new e.a_2(1);
        D0.d_2 callback = new D0.d_2(this);
        b.l_2 registry = mainActivity.l;
        String key = "activity_rq#" + mainActivity.k.getAndIncrement();
        LinkedHashMap keyToLifecycleContainer = registry.c;
        LifecycleRegistry lifecycle = mainActivity.d;
        // compareTo >= 0 rejects the STARTED and RESUMED states, so registration has to happen
        // while the activity is still below STARTED.
        if (lifecycle.c.compareTo(Lifecycle.State.STARTED) >= 0) {
            throw new IllegalStateException("LifecycleOwner " + mainActivity + " is attempting to register while current state is " + lifecycle.c + ". LifecycleOwners must call register before they are STARTED.");
        }
        registry.d(key);
        d.e_2 container = (d.e_2) keyToLifecycleContainer.get(key);
        // An existing container for the key is reused, so its observers collect on one lifecycle
        // entry.
        if (container == null) {
            container = new d.e_2(lifecycle);
        }
        d.c observer = new d.c(registry, key, callback, contract);
        container.a.a(observer);
        container.b.add(observer);
        keyToLifecycleContainer.put(key, container);
        this.storage = new d.f_2(registry, key, contract);
        methodChannel.E(this);
    }
}

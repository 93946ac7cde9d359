/*
 * Runs an Android VPN service that sends all IPv4 traffic into a TUN interface and hands that
 * interface, a JSON config and a local SOCKS port to a native controller. onStartCommand
 * establishes the interface and starts the controller. It reports the outcome through
 * TunnelStartGate only while the caller's start token still matches the gate's generation, then
 * calls startMonitoring. Monitoring schedules a periodic task on a single-thread scheduled
 * executor and registers a network callback and a screen receiver, each given this service.
 * attemptRecovery restarts the controller under the service monitor. stopTunnel undoes all of this
 * and bumps a generation counter, so recovery work begun for an earlier run discards its result.
 */
package com.example.vpn_mobile.vpn

import receivers.ScreenReceiver
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.example.vpn_mobile.R
import app.vpn.ConnectionOutcome
import app.vpn.NetworkChangeCallback
import app.vpn.NotificationHelper
import app.vpn.RetryBackoff
import app.vpn.SocketProtector
import app.vpn.SurfaceCompat
import app.vpn.TunnelStartGate
import app.vpn.TunnelStateHolder
import app.vpn.VpnServiceTask
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

class XrayVpnService : VpnService() {
    private var tunInterface: ParcelFileDescriptor? = null
    private var healthTask: ScheduledFuture<*>? = null
    private var networkCallback: NetworkChangeCallback? = null
    private var screenReceiver: ScreenReceiver? = null
    /**
     * startMonitoring and stopTunnel increment this counter; attemptRecovery captures it on entry
     * and drops its work if it has changed.
     */
    @Volatile private var generation = 0L
    private val recoveryPolicy = RetryBackoff()
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Lets only one attemptRecovery run at a time; a concurrent call returns at once instead of
     * waiting.
     */
    private val recoveryInProgress = AtomicBoolean(false)
    /**
     * Keeps at most one delayed retry pending; scheduleRetry sets it and clears it only when
     * scheduling throws.
     */
    @JvmField val retryScheduled = AtomicBoolean(false)
    /**
     * attemptRecovery reuses these last-started settings; stopTunnel blanks the config.
     */
    private var configJson = ""
    private var socksPort = 10808
    private var assetPath = ""

    companion object {
        const val ACTION_START = "com.example.vpn_mobile.vpn.START"
        const val ACTION_STOP = "com.example.vpn_mobile.vpn.STOP"
        const val EXTRA_CONFIG_JSON = "config_json"
        const val EXTRA_SOCKS_PORT = "socks_port"
        const val EXTRA_ASSET_PATH = "asset_path"
        const val EXTRA_START_TOKEN = "start_token"
        private const val TAG = "XrayVpnService"
        private const val TUN_ADDRESS = "10.10.0.2"
        private const val NOTIFICATION_ID = 30595
        private const val HEALTH_CHECK_SECONDS = 30L

        /**
         * These flags are process-wide, shared by every instance: tunnelRunning becomes true after
         * a controller start and false in stopTunnel.
         */
        @JvmField @Volatile var tunnelRunning = false
        @JvmField @Volatile var recovering = false

        @JvmStatic
        fun isProxyReachable(socksPort: Int): Boolean {
            val proxy = java.net.Proxy(
                java.net.Proxy.Type.SOCKS,
                java.net.InetSocketAddress("127.0.0.1", socksPort)
            )
            for (target in listOf(
                "https://cp.cloudflare.com/generate_204",
                "https://www.gstatic.com/generate_204",
            )) {
                var connection: HttpsURLConnection? = null
                try {
                    connection = URL(target).openConnection(proxy) as HttpsURLConnection
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 5_000
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    if (connection.responseCode == 204) {
                        return true
                    }
                } catch (_: Exception) {
                    // try next target
                } finally {
                    connection?.disconnect()
                }
            }
            return false
        }

        @JvmStatic
        fun scheduleRetry(service: XrayVpnService) {
            val executor = service.executor
            // The compare-and-set lets only the first of several callers schedule; a shut-down
            // executor schedules nothing.
            if (executor.isShutdown || !service.retryScheduled.compareAndSet(false, true)) return
            // If schedule throws, for instance after a racing shutdown, the flag is cleared so a
            // later call can try again.
            runCatching {
                executor.schedule(VpnServiceTask(service, 1), 2, TimeUnit.SECONDS)
            }.onFailure { service.retryScheduled.set(false) }
        }
    }

    /**
     * Shares the service monitor with stopTunnel and the restart block in attemptRecovery, so
     * starts, stops and restarts never interleave.
     */
    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent carries no config, so the service stops instead of starting.
        val action = intent?.action ?: run {
            stopTunnel()
            return START_NOT_STICKY
        }

        when (action) {
            ACTION_START -> {
                val json = intent.getStringExtra(EXTRA_CONFIG_JSON)
                val port = intent.getIntExtra(EXTRA_SOCKS_PORT, 10808)
                val assets = intent.getStringExtra(EXTRA_ASSET_PATH).orEmpty()
                // A missing token defaults to 0.
                val startToken = intent.getLongExtra(EXTRA_START_TOKEN, 0L)
                // A blank config is reported as a failure only to a caller whose token still
                // matches. A stale token means a newer start owns the gate, so nothing is
                // reported.
                if (json.isNullOrBlank()) {
                    Log.e(TAG, "Missing xray config; refusing to start.")
                    synchronized(TunnelStartGate.lock) {
                        if (startToken == TunnelStartGate.generation) {
                            TunnelStartGate.startResult =
                                ConnectionOutcome(
                                    "missing xray config",
                                    false,
                                )
                            TunnelStartGate.startLatch?.countDown()
                        }
                    }
                    stopTunnel()
                    return START_NOT_STICKY
                }
                try {
                    val builder = Builder()
                        .setSession(getString(R.string.app_name))
                        .setMtu(1500)
                        .addAddress(TUN_ADDRESS, 32)
                        .addDnsServer("1.1.1.1")
                        .addDnsServer("8.8.8.8")
                        .addRoute("0.0.0.0", 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        SurfaceCompat.setUnmetered(builder)
                    // The marker is written before anything starts and cleared only by a clean
                    // stopTunnel, so it outlives any run whose controller or interface failed to
                    // shut down.
                    TunnelStateHolder.recoveryInstance.getRecoveryTracker(this).persistMarker()
                    // A new start replaces the interface of a running tunnel: the old one is closed
                    // once the new one exists.
                    val previous = tunInterface
                    // establish returns null when the app is not prepared as a VPN; the exception
                    // sends this case to the failure report below.
                    tunInterface = builder.establish()
                        ?: throw IllegalStateException("VpnService.Builder.establish() returned null.")
                    previous?.close()
                    tunInterface?.let { tun ->
                        startForeground(NOTIFICATION_ID, buildNotification())
                        TunnelStateHolder.controllerInstance.getNativeController(this).start(json, tun, port, assets, SocketProtector(this, 0))
                        tunnelRunning = true
                        // Report success only if the caller is still waiting for this start token
                        val handedOff = synchronized(TunnelStartGate.lock) {
                            if (startToken == TunnelStartGate.generation) {
                                TunnelStartGate.startResult =
                                ConnectionOutcome(
                                    null,
                                    true,
                                )
                                TunnelStartGate.startLatch?.countDown()
                                true
                            } else false
                        }
                        if (!handedOff) {
                            Log.w(TAG, "start result arrived too late (token $startToken); stopping")
                            stopTunnel()
                            return START_NOT_STICKY
                        }
                        // Monitoring begins only after a successful handoff, with the same
                        // settings the controller was started with.
                        startMonitoring(port, json, assets)
                    }
                } catch (error: Exception) {
                    Log.e(TAG, "Failed to start xray tunnel", error)
                    val message = error.message
                    synchronized(TunnelStartGate.lock) {
                        if (startToken == TunnelStartGate.generation) {
                            TunnelStartGate.startResult =
                                ConnectionOutcome(
                                    message,
                                    false,
                                )
                            TunnelStartGate.startLatch?.countDown()
                        }
                    }
                    stopTunnel()
                }
            }
            // ACTION_STOP and any unknown action both stop the tunnel.
            ACTION_STOP -> stopTunnel()
            else -> stopTunnel()
        }

        return START_NOT_STICKY
    }

    fun buildNotification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // On Android O and later, a channel is created on every call before the builder is made
        // from it; older versions use the plain builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.noop()
            manager.createNotificationChannel(NotificationHelper.createChannel(getString(R.string.notif_channel_name)))
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.createForegroundBuilder(this) else Notification.Builder(this)
        return builder
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notif_status_connected))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    /**
     * Bumping the generation makes any recovery still in flight from the previous run drop its
     * result. The health task is replaced and first runs 30 s after this call, then 30 s after
     * each run ends.
     */
    fun startMonitoring(socksPort: Int, configJson: String, assetPath: String) {
        this.configJson = configJson
        this.socksPort = socksPort
        this.assetPath = assetPath
        generation += 1
        recoveryPolicy.reset()
        recovering = false
        healthTask?.cancel(false)
        healthTask = executor.scheduleWithFixedDelay(
            VpnServiceTask(this, 0),
            HEALTH_CHECK_SECONDS,
            HEALTH_CHECK_SECONDS,
            TimeUnit.SECONDS
        )
        // The callback and receiver are registered only while no network callback is held, so
        // repeated starts do not register duplicates of a working callback.
        if (networkCallback == null) {
            val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = NetworkChangeCallback(this)
            // The request matches non-VPN networks with internet, so the callback follows the
            // underlying networks, not this VPN.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            runCatching {
                manager.registerNetworkCallback(request, callback)
                networkCallback = callback
            }.onFailure { Log.w(TAG, "Network recovery callback unavailable") }
            val receiver = ScreenReceiver(this, 1)
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) NotificationHelper.registerReceiverCompat(this, receiver, filter)
                else registerReceiver(receiver, filter)
                screenReceiver = receiver
            }.onFailure { Log.w(TAG, "Screen recovery callback unavailable") }
        }
    }

    /**
     * Once a stop fails, this stays true, so every later stop on this instance skips clearing the
     * recovery marker.
     */
    private var stopFailed = false

    @Synchronized
    fun stopTunnel() {
        // The generation is bumped first, so an attemptRecovery waiting for this monitor sees the
        // change and returns without restarting.
        generation += 1
        synchronized(recoveryPolicy) {
            recoveryPolicy.enabled = false
        }
        healthTask?.cancel(false)
        healthTask = null
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback?.let { runCatching { manager.unregisterNetworkCallback(it) } }
        networkCallback = null
        screenReceiver?.let { runCatching { unregisterReceiver(it) } }
        screenReceiver = null
        configJson = ""
        recovering = false
        // The controller stop and the interface close are both attempted even if one fails; either
        // failure keeps the marker.
        var cleanShutdown = !stopFailed
        try {
            TunnelStateHolder.controllerInstance.getNativeController(this).stop()
        } catch (error: Exception) {
            stopFailed = true; cleanShutdown = false
            Log.w(TAG, "Error while stopping xray controller", error)
        }
        try {
            tunInterface?.close()
        } catch (error: Exception) {
            stopFailed = true; cleanShutdown = false
            Log.w(TAG, "Error while closing TUN interface", error)
        }
        if (cleanShutdown) TunnelStateHolder.recoveryInstance.getRecoveryTracker(this).clearMarker()
        tunInterface = null
        tunnelRunning = false
        // The service stops itself even when it was started only to process a stop.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        stopTunnel()
        // After shutdown, scheduleRetry and attemptRecovery return early, and a running task is
        // interrupted.
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * The system calls this when VPN permission is withdrawn, and the tunnel is then torn down.
     */
    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "Task removed; stopping tunnel")
        stopTunnel()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The network check and the proxy probe, which can block for seconds, run outside the monitor
     * so starts and stops are not held up. Only the restart itself is synchronized. For example,
     * if generation 5 is captured and stopTunnel raises it to 6 while the probe is blocking, the
     * block returns without touching the controller.
     */
    fun attemptRecovery(force: Boolean) {
        if (!recoveryInProgress.compareAndSet(false, true)) return
        val scheduledGeneration = generation
        try {
            if (!tunnelRunning || executor.isShutdown) return
            val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no non-VPN internet network available, a restart cannot help, so the check ends
            // with no change.
            if (manager.allNetworks.none { network ->
                    manager.getNetworkCapabilities(network)?.let {
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    } == true
                }) return
            val controller = TunnelStateHolder.controllerInstance.getNativeController(this)
            // SOCKS counts as healthy only if the controller reports running and the probe gets a
            // 204.
            val socksHealthy = controller.running && isProxyReachable(socksPort)
            // This takes the same monitor as the synchronized stopTunnel and onStartCommand, so
            // neither a stop nor a start can interleave with the controller restart.
            synchronized(this) {
                // Drop the result if the tunnel was restarted or stopped meanwhile
                if (scheduledGeneration != generation || !tunnelRunning) return
                if (socksHealthy) recovering = false
                // RetryBackoff decides from the current elapsed-realtime clock, the health result
                // and force whether an attempt goes ahead.
                if (!recoveryPolicy.tryAttempt(SystemClock.elapsedRealtime(), socksHealthy, force)) return
                recovering = true
                // A return here or anywhere in the block still runs the finally below, so the
                // in-progress flag is always released.
                val tun = tunInterface ?: return
                try {
                    controller.stop()
                    controller.start(configJson, tun, socksPort, assetPath, SocketProtector(this, 1))
                } catch (error: Exception) {
                    Log.w(TAG, "Tunnel recovery failed; waiting to retry", error)
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "Tunnel recovery check failed", error)
        } finally {
            recoveryInProgress.set(false)
        }
    }
}

/*
 * Drives the app as Android and the Flutter engine would, within one Robolectric run. The
 * constructor resets process-wide static state, then builds the activity. call() sends a channel
 * message and keeps calling pump() until a reply appears. pump() idles the main looper, hands
 * every queued service start to deliver(), and answers a pending VPN permission request. deliver()
 * and close() share the service controller, and startId keeps counting across services, so close()
 * is what destroys a service that is still running at the end.
 */
package com.example.vpn_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.vpn.TunnelStateHolder;
import com.example.vpn_mobile.vpn.XrayVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.HashMap;
import java.util.List;

/**
 * Android's part, for the start and the tests: launches MainActivity, delivers each service intent
 * the app starts to XrayVpnService as Android would (one instance until it stops itself), and
 * answers the VPN permission dialog.
 */
public final class AndroidHost {
    /**
     * Built through Robolectric's setup(), which takes the activity through create, start and
     * resume; its messenger is where every call is sent.
     */
    public final MainActivity activity;
    /** The answer to a permission dialog: RESULT_OK (the permission then counts as given), RESULT_CANCELED, or null to leave it open. */
    public Integer dialogAnswer = Activity.RESULT_OK;
    /**
     * Null between services: the first delivered intent creates a controller and runs create(),
     * later intents reuse it, and close() destroys it and drops it.
     */
    public ServiceController<XrayVpnService> service;
    /**
     * Never reset by close(), so start ids stay distinct across every service instance one host
     * runs.
     */
    private int startId;

    public AndroidHost() {
        // Process-wide state of the app and the stand-ins outlives one Robolectric application.
        TunnelStateHolder.recoveryTracker = null;
        TunnelStateHolder.nativeController = null;
        XrayVpnService.tunnelRunning = false;
        XrayVpnService.recovering = false;
        // Tests later read Xraycore.config and tunFd, so any run an earlier test left behind is
        // stopped first.
        xraycore.Xraycore.stopTun2Socks();
        xraycore.Xraycore.stopXray();
        // Clears the builder log and lets establish() succeed again after a test that set refuse.
        ShadowVpnBuilder.built.clear();
        ShadowVpnBuilder.refuse = false;
        // Built only after the reset, so nothing the activity does at start sees tunnel state a
        // previous test left.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A valid connectReality argument map. */
    public static HashMap<String, Object> realityConfig() {
        // A fresh map on every call, so a test can remove or change a key (sni, port) without
        // touching other tests.
        HashMap<String, Object> config = new HashMap<>();
        config.put("address", "vpn.example.com");
        config.put("port", 443);
        config.put("uuid", "6f1c2a4e-8b3d-4c5e-9f7a-0b1c2d3e4f50");
        config.put("sni", "www.example.org");
        config.put("public_key", "Zm9vYmFyYmF6cXV4Zm9vYmFyYmF6cXV4Zm9vYmFyYmE");
        return config;
    }

    /** Sends a call on vpn_client/vpn as the Dart UI does, and does Android's part until it is answered. */
    public List<Object> call(String method, Object arguments) {
        // If the handler answers before send returns, the loop below never runs; otherwise the
        // answer waits on work that only pump() performs (looper tasks, service starts, the
        // permission dialog).
        i0.h_2 reply = activity.messenger.send("vpn_client/vpn", method, arguments);
        // A 30 s wall-clock limit, so a call that is never answered fails instead of hanging the
        // run.
        long deadline = System.currentTimeMillis() + 30_000;
        while (reply.reply == null) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError(method + " got no reply");
            pump();
            try {
                // Sleeps 5 ms between pumps, leaving time for any work running off the main thread
                // to post its results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return reply.reply;
    }

    /** Runs the main thread's queue, delivers started services and answers a permission dialog. */
    public void pump() {
        // Idles the main looper first, since tasks there may start the service or the permission
        // activity that the steps below pick up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue is empty, so several starts queued by one step all reach the
        // service, in order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(intent);
        }
        // With dialogAnswer null, the started activity is not taken from the queue, so a later
        // pump with an answer still finds and answers it.
        ShadowActivity.IntentForResult dialog = dialogAnswer == null ? null : shadowOf(activity).getNextStartedActivityForResult();
        if (dialog != null) {
            // Makes later VpnService.prepare() calls return null, as they do once the user has
            // accepted.
            if (dialogAnswer == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null);
            // Delivered as the activity's result with no data intent; RESULT_CANCELED leaves the
            // prepare result unchanged.
            shadowOf(activity).receiveResult(dialog.intent, dialogAnswer, null);
        }
    }

    /**
     * Starts the service as Android would: the first intent creates it, each intent then gets
     * onStartCommand with flags 0 and the next startId, and a service that stopped itself is
     * destroyed at once.
     */
    public void deliver(Intent intent) {
        if (service == null) service = Robolectric.buildService(XrayVpnService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        // The service called stopSelf during this command, so it is torn down and the next intent
        // creates a fresh instance.
        if (shadowOf(service.get()).isStoppedBySelf()) close();
    }

    /** Destroys the running service, as Android does once it stopped itself. */
    public void close() {
        // Does nothing when no service is held, so an @After can call it after the service already
        // stopped itself.
        if (service != null) service.destroy();
        service = null;
    }
}

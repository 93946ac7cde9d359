/*
 * Flutter host activity whose only addition is wiring the VPN method handler into the engine after
 * the superclass has configured it. The handler is built with an application-context tunnel
 * controller.
 */
package com.example.vpn_mobile

import A.f_2
import app.vpn.RealityTunnelController
import app.vpn.VpnMethodHandler
import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(messenger: f_2) {
        super.configureFlutterEngine(messenger)
        // Registers the vpn_client/vpn channel; this runs from onCreate, before STARTED.
        VpnMethodHandler(this, messenger, RealityTunnelController(applicationContext))
    }
}

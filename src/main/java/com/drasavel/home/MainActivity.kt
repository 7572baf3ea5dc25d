/*
 * Sets up the Flutter engine: after the default configuration it adds OtaPlugin, then sets a
 * MultiCallbackHandler(0) on FlavorChannel.CHANNEL, the channel Host sends getFlavor on.
 */
package com.drasavel.home

import handlers.MultiCallbackHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import ota.ble.OtaPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(OtaPlugin())
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, FlavorChannel.CHANNEL)
            .setMethodCallHandler(MultiCallbackHandler(0))
    }
}

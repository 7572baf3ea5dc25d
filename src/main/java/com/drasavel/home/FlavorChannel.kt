package com.drasavel.home

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The app's flavor channel: Dart asks which build flavor runs, and the answer comes from
 * BuildConfig.
 */
class FlavorChannel {
    companion object {
        const val CHANNEL = "com.drasavel.home/flavor"

        fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "getFlavor" -> result.success(BuildConfig.FLAVOR)
                else -> result.notImplemented()
            }
        }
    }
}

// Stand-in for the FlutterFire Crashlytics plugin and its R8-made static helpers.
package io.flutter.plugins.firebase.crashlytics

import messages.ReplyResult
import tasks.TaskSource

class FlutterFirebaseCrashlyticsPlugin {
    companion object {
        fun n(plugin: FlutterFirebaseCrashlyticsPlugin, value: String) {}

        fun d(plugin: FlutterFirebaseCrashlyticsPlugin, arguments: Map<*, *>, source: TaskSource) {}

        fun a(plugin: FlutterFirebaseCrashlyticsPlugin, source: TaskSource, result: ReplyResult) {}
    }
}

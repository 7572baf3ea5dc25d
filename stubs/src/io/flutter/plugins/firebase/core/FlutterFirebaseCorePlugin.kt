// Stand-in for the FlutterFire core plugin classes and their R8-made static helpers.
package io.flutter.plugins.firebase.core

import core.AppHandle
import messages.ReplyResult
import tasks.TaskSource

class FlutterFirebaseCorePlugin {
    companion object {
        fun m(name: String, source: TaskSource) {}

        fun n(plugin: FlutterFirebaseCorePlugin, result: ReplyResult, source: TaskSource) {}
    }
}

class FlutterFirebasePluginRegistry {
    companion object {
        fun b(app: AppHandle, source: TaskSource) {}
    }
}

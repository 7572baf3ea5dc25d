/*
 * Runs one of many small jobs chosen by kind, casting owner and arg to the pair that branch
 * expects. Most branches only forward that pair to a static helper on an AndroidX, Firebase,
 * Sentry or other library class. A few do their work inline: finishing a scheduled job, clearing a
 * finished BLE operation, starting an OTA upgrade session from an Intent, and filling deferred or
 * lazy providers. The OTA start branch validates the Intent, resets the service's session state,
 * arms a startup timeout and opens an LE GATT connection.
 */
package app.dispatch

import android.app.job.JobParameters
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import androidx.activity.n_2
import androidx.activity.w_2
import androidx.lifecycle.DispatchQueue
import androidx.room.D_2
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.utils.WorkForegroundRunnable
import androidx.work.impl.utils.futures.SettableFuture
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.common.util.concurrent.ListenableFuture
import com.mr.flutter.plugin.filepicker.i_2
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import io.sentry.Breadcrumb
import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.SpanContext
import io.sentry.android.core.anr.AnrProfileManager
import io.sentry.android.core.anr.AnrProfilingIntegration
import io.sentry.android.core.internal.util.SentryFrameMetricsCollector
import io.sentry.android.ndk.NdkScopeObserver
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.util.ReplayExecutorService
import io.sentry.cache.PersistingScopeObserver
import io.sentry.protocol.Contexts
import io.sentry.protocol.SentryId
import io.sentry.protocol.User
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import org.apache.tika.embedder.ExternalEmbedder
import component.DeferredProvider
import component.LazyProviderSet
import core.AppHandle
import ota.ble.OtaTask
import ota.ble.WriteChrOp
import provider.ProviderHandler
import provider.ValueProvider
import tasks.TaskSource
import rwcp.RwcpSender
import upgrade.RwcpUpgrader

class TaskRunnable : Runnable {
  /**
   * owner and arg are untyped, and each branch casts them, so a kind paired with the wrong types
   * fails with ClassCastException.
   */
  val owner: Any?
  val kind: Int
  val arg: Any?

  constructor(owner: Any?, kind: Int, arg: Any?) {
    this.owner = owner
    this.kind = kind
    this.arg = arg
  }

  override fun run() {
    when (this.kind) {
      0 ->
        run {
          val service = this.owner as JobInfoSchedulerService
          val params = this.arg as JobParameters
          // Reports the job as done, and false asks the scheduler not to reschedule it.
          service.jobFinished(params, false)
        }
      1 ->
        run {
          val service = this.owner as OtaUpgradeService
          val op = this.arg as WriteChrOp
          // The op is cleared only if it is still the current one by identity, so a task posted
          // for an older op cannot clear a newer one.
          if (service.currentOp === op) {
            service.clearCurrentOp()
          }
        }
      2 ->
        run {
          val service = this.owner as OtaUpgradeService
          val intent = this.arg as Intent
          // Both extras are trimmed, so a value made only of spaces counts as missing and fails
          // with bad_args.
          val deviceId = intent.getStringExtra("deviceId")?.trim()
          val filePath = intent.getStringExtra("filePath")?.trim()
          if (deviceId == null || deviceId.length == 0 ||
            filePath == null || filePath.length == 0
          ) {
            OtaUpgradeService.postError(service, "bad_args", "deviceId/filePath required")
            service.shutdownService()
          } else {
            service.deviceId = deviceId
            service.firmwarePath = filePath
            service.useRwcp = intent.getBooleanExtra("useRwcp", true)
            service.autoConfirm = intent.getBooleanExtra("autoConfirm", true)
            val timeout =
              if (intent.hasExtra("startupTimeoutMs"))
                // The startup timeout is at least 5000 ms and defaults to 45000 ms when the extra
                // is absent: 2000 becomes 5000, and 60000 stays 60000.
                Math.max(5000, intent.getIntExtra("startupTimeoutMs", 45000))
              else
                45000
            service.timeoutMillis = timeout
            service.pendingMtu =
              if (intent.hasExtra("mtu"))
                // A present mtu of zero or less is stored as null, the same as no extra; 247 is
                // kept as 247.
                intent.getIntExtra("mtu", 0).let { mtu -> if (mtu <= 0) null else mtu }
              else
                null
            service.highConnectionPriority =
              if (intent.hasExtra("highConnectionPriority"))
                intent.getBooleanExtra("highConnectionPriority", true)
              else
                true
            // Every per-session flag, timer, counter and queue is reset, so a second start on the
            // same service does not inherit state from the previous run.
            service.connected = false
            service.notifyEnabled = false
            service.transferring = false
            service.rwcpStarted = false
            service.upgradeActive = false
            service.finishedSent = false
            service.cancelRetry()
            service.cancelOpTimeout()
            service.reconnectAttempts = 0
            service.retryScheduled = false
            service.callbackQueue.clear()
            service.progressQueue.clear()
            service.notifyState("connecting")
            // Any earlier startup timeout is cancelled before the new one is stored and posted, so
            // only one is pending.
            service.cancelTimeout()
            val timeoutTask = OtaTask(service, 1)
            service.timeoutTask = timeoutTask
            val worker: Handler = service.worker
            worker.postDelayed(timeoutTask, service.timeoutMillis.toLong())
            // These checks run after the timeout is armed, and each failure posts an error code
            // and then shuts the service down.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
              OtaUpgradeService.postError(service, "no_bt", "BluetoothAdapter is null")
              service.shutdownService()
            } else if (
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                com.google.android.play.core.appupdate.b_2.b(service, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED
            ) {
              OtaUpgradeService.postError(service, "missing_permission", "BLUETOOTH_CONNECT not granted")
              service.shutdownService()
            } else {
              val device: BluetoothDevice
              try {
                // getRemoteDevice throws for a malformed address. The error is reported as
                // bad_device, and run() returns before any connection is attempted.
                device = adapter.getRemoteDevice(deviceId)
              } catch (error: Throwable) {
                OtaUpgradeService.postError(
                  service,
                  "bad_device",
                  "invalid deviceId=" + deviceId + ", err=" + error,
                )
                service.shutdownService()
                return
              }
              service.closeGatt("restart")
              // closeGatt cancels every timer, the startup timeout armed above too: arm it again.
              service.timeoutTask = timeoutTask
              worker.postDelayed(timeoutTask, service.timeoutMillis.toLong())
              // New upgrader and sender objects are created for each start, after the old gatt has
              // been closed.
              service.rwcpUpgrader = RwcpUpgrader(service)
              service.rwcpSender = RwcpSender(service)
              // autoConnect is false so the connection starts at once.
              service.gatt =
                device.connectGatt(service, false, service.gattCallback, BluetoothDevice.TRANSPORT_LE)
            }
          }
        }
      3 ->
        run {
          val activity = this.owner as n_2
          val dispatcher = this.arg as w_2
          // Kinds 3, 4, 6 to 9 and 11 only forward owner and arg, unchanged, to a static helper
          // and do no work of their own.
          n_2.`_access$addObserverForBackInvoker`(activity, dispatcher)
        }
      4 ->
        run {
          val queue = this.owner as DispatchQueue
          val runnable = this.arg as Runnable
          DispatchQueue.a(queue, runnable)
        }
      5 ->
        run {
          val command = this.owner as Runnable
          val executor = this.arg as D_2
          try {
            // The finally block calls executor.a() even if command throws; the exception still
            // propagates after it.
            command.run()
          } finally {
            executor.a()
          }
        }
      6 ->
        run {
          val workerWrapper = this.owner as WorkerWrapper
          val future = this.arg as ListenableFuture<*>
          WorkerWrapper.a(workerWrapper, future)
        }
      7 ->
        run {
          val timeLimiter = this.owner as TimeLimiter
          val token = this.arg as StartStopToken
          TimeLimiter.a(timeLimiter, token)
        }
      8 ->
        run {
          val listeners = this.owner as List<*>
          val tracker = this.arg as ConstraintTracker<*>
          ConstraintTracker.a(listeners, tracker)
        }
      9 ->
        run {
          val foregroundRunnable = this.owner as WorkForegroundRunnable
          val future = this.arg as SettableFuture<*>
          WorkForegroundRunnable.a(foregroundRunnable, future)
        }
      10 ->
        run {
          val picker = this.owner as i_2
          val value = this.arg
          // arg is passed through uncast, so any value, null included, reaches success.
          picker.a.success(value)
        }
      11 ->
        run {
          val input = this.owner as InputStream
          val output = this.arg as OutputStream
          ExternalEmbedder.a(input, output)
        }
      12 ->
        run {
          val deferred = this.owner as DeferredProvider
          val newProvider = this.arg as ValueProvider
          // A second call fails here, because the delegate must still be the EMPTY constant.
          if (deferred.delegate !== DeferredProvider.EMPTY) {
            throw IllegalStateException("provide() can be called only once.")
          }
          val handler: ProviderHandler? =
            synchronized(deferred) {
              val pending = deferred.handler
              deferred.handler = null
              deferred.delegate = newProvider
              pending
            }
          handler!!.handle(newProvider)
        }
      13 ->
        run {
          val providerSet = this.owner as LazyProviderSet
          val newProvider = this.arg as ValueProvider
          synchronized(providerSet) {
            // While values is null, providers are queued in providers. Once values exists, the
            // provider's get() is called at once while the lock is held, and its result is added.
            if (providerSet.values == null) {
              providerSet.providers.add(newProvider)
            } else {
              providerSet.values!!.add(newProvider.get())
            }
          }
        }
      14 ->
        run {
          val name = this.owner as String
          val taskSource = this.arg as TaskSource
          // Kinds 14 to 17 forward to static helpers of the Firebase core, plugin registry,
          // Crashlytics and WebView JavaScript channel classes.
          FlutterFirebaseCorePlugin.m(name, taskSource)
        }
      15 ->
        run {
          val app = this.owner as AppHandle
          val taskSource = this.arg as TaskSource
          FlutterFirebasePluginRegistry.b(app, taskSource)
        }
      16 ->
        run {
          FlutterFirebaseCrashlyticsPlugin.n(
            this.owner as FlutterFirebaseCrashlyticsPlugin,
            this.arg as String,
          )
        }
      17 -> JavaScriptChannel.a(this.owner as JavaScriptChannel, this.arg as String)
      18 ->
        run {
          val integration = this.owner as AnrProfilingIntegration
          val profileManager = this.arg as AnrProfileManager
          // Kinds 18 and above forward Sentry objects to static helpers on their integration,
          // collector, observer or replay classes, with one helper per kind.
          AnrProfilingIntegration.b(integration, profileManager)
        }
      19 ->
        run {
          val collector = this.owner as SentryFrameMetricsCollector
          val logger = this.arg as ILogger
          SentryFrameMetricsCollector.e(collector, logger)
        }
      20 ->
        run {
          val observer = this.owner as NdkScopeObserver
          val spanContext = this.arg as SpanContext
          // NdkScopeObserver has three kinds, 20 to 22, each with its own helper for the span
          // context, breadcrumb or user payload.
          NdkScopeObserver.f(observer, spanContext)
        }
      21 ->
        run {
          val observer = this.owner as NdkScopeObserver
          val breadcrumb = this.arg as Breadcrumb
          NdkScopeObserver.e(observer, breadcrumb)
        }
      22 ->
        run {
          val observer = this.owner as NdkScopeObserver
          val user = this.arg as User
          NdkScopeObserver.b(observer, user)
        }
      23 ->
        run {
          val file = this.owner as File
          val strategy = this.arg as BufferCaptureStrategy
          BufferCaptureStrategy.c(file, strategy)
        }
      24 ->
        run {
          val task = this.owner as Runnable
          val executorService = this.arg as ReplayExecutorService
          ReplayExecutorService.a(task, executorService)
        }
      25 ->
        run {
          val observer = this.owner as PersistingScopeObserver
          val sentryId = this.arg as SentryId
          // PersistingScopeObserver has kinds 25 to 28 plus the else branch, and each payload type
          // goes to its own helper.
          PersistingScopeObserver.f(observer, sentryId)
        }
      26 ->
        run {
          val observer = this.owner as PersistingScopeObserver
          val contexts = this.arg as Contexts
          PersistingScopeObserver.m(observer, contexts)
        }
      27 ->
        run {
          val observer = this.owner as PersistingScopeObserver
          val value = this.arg as String
          PersistingScopeObserver.h(observer, value)
        }
      28 ->
        run {
          val observer = this.owner as PersistingScopeObserver
          val user = this.arg as User
          PersistingScopeObserver.c(observer, user)
        }
      else ->
        run {
          // Every kind not matched above is read as a SentryLevel update. If such a kind does not
          // carry a PersistingScopeObserver and a SentryLevel, it fails with ClassCastException
          // rather than being ignored.
          val observer = this.owner as PersistingScopeObserver
          val level = this.arg as SentryLevel
          PersistingScopeObserver.k(observer, level)
        }
    }
  }
}

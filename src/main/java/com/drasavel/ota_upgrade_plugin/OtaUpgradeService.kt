/*
 * Runs an Android foreground service that drives a firmware upgrade over a BLE GATT link and
 * reports state, logs, errors and the final result as broadcast intents. Each descriptor write,
 * characteristic write and MTU request is queued in gattOpQueue and started one at a time by
 * processGattQueue. currentOp holds the queue until clearCurrentOp frees it, and a start that
 * fails is put back at the front by retryGattOp. GAIA commands go either straight to the command
 * characteristic or through rwcpSender, whose segments return through writeSegment onto the same
 * queue. Start, abort and disconnect intents are handed to the worker thread, closeGatt resets the
 * shared connection state, and shutdownService stops the service.
 */
package com.drasavel.ota_upgrade_plugin

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import ble.GattOp
import ota.ble.MtuRequestOp
import ota.ble.OtaTask
import ota.ble.ServiceGattCallback
import ota.ble.WriteChrOp
import ota.ble.WriteDescOp
import com.qualcomm.qti.libraries.gaia.GaiaException
import compat.NotificationApi
import app.dispatch.TaskRunnable
import gaia.GAIACommand
import java.io.File
import java.util.ArrayDeque
import java.util.UUID
import rwcp.RwcpSender
import rwcp.RwcpSenderListener
import upgrade.RwcpListener
import upgrade.RwcpUpgrader

/**
 * The overridden members are the contract through which the RWCP upgrader and sender call back
 * into the service: sending commands, writing segments, aborting, logging and reporting the
 * result.
 */
class OtaUpgradeService : Service(), RwcpListener, RwcpSenderListener {
  companion object {
    private const val NOTIFICATION_ID = 2682
    @JvmField
    val gaiaServiceUuid: UUID = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5")
    @JvmField
    val commandCharacteristicUuid: UUID = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5")
    @JvmField
    val notifyCharacteristicUuid: UUID = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5")
    @JvmField
    val responseCharacteristicUuid: UUID = UUID.fromString("00001103-d102-11e1-9b23-00025b00a5a5")
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Turns a stage code into a readable label: 3 gives "inProgress", and any code outside 1 to 5,
     * such as 9, gives "unknown(9)".
     */
    fun stageName(stage: Int): String {
      return when (stage) {
        1 -> "transferComplete"
        2 -> "commit"
        3 -> "inProgress"
        4 -> "forceUpgrade"
        5 -> "batteryOkay"
        else -> "unknown($stage)"
      }
    }

    /**
     * Exposed as a static method so Java callers can use it; it sends an "error" event whose
     * extras are the code, the message and the current session fields.
     */
    @JvmStatic
    fun postError(
      service: OtaUpgradeService,
      code: String,
      message: String,
    ) {
      service.broadcastEvent(
        "error",
        mapOf("code" to code, "message" to message),
      )
    }
  }

  /**
   * The thread is started in onCreate, and worker is bound to its looper there, so every posted
   * task runs in order on this single thread.
   */
  val workerThread = HandlerThread("OtaUpgradeService")
  /**
   * Assigned in onCreate; any post made before that throws UninitializedPropertyAccessException.
   */
  override lateinit var worker: Handler

  /**
   * Null whenever there is no connection; processGattQueue and enableNotifications then return
   * without doing anything.
   */
  var gatt: BluetoothGatt? = null
  @JvmField
  var commandCharacteristic: BluetoothGattCharacteristic? = null
  @JvmField
  var notifyCharacteristic: BluetoothGattCharacteristic? = null

  @JvmField
  var responseCharacteristic: BluetoothGattCharacteristic? = null
  var deviceId: String? = null

  var firmwarePath: String? = null
  /**
   * Sent with every broadcast so receivers can match events to the session that started them.
   */
  var sessionId: String = ""
  var protocol: String = "gaiaVmu"
  var transport: String = "ble"

  /**
   * When true, continueUpgrade first switches RWCP on and then waits for notifyEnabled, and
   * sendGaiaCommand may route commands through rwcpSender.
   */
  var useRwcp: Boolean = true
  @JvmField
  var pendingMtu: Int? = null

  @JvmField
  var highConnectionPriority: Boolean = true
  override var autoConfirm: Boolean = true
  var timeoutMillis: Int = 45_000

  var rwcpSender: RwcpSender? = null
  var rwcpUpgrader: RwcpUpgrader? = null

  var timeoutTask: OtaTask? = null
  override var connected: Boolean = false
  var notifyEnabled: Boolean = false
  var transferring: Boolean = false
  var rwcpStarted: Boolean = false

  var upgradeActive: Boolean = false

  /**
   * Makes sure at most one "finished" event goes out; closeGatt does not clear it.
   */
  var finishedSent: Boolean = false
  /**
   * Set by onAbortStarted; a disconnect that arrives while this is set is treated as the end of
   * the abort rather than as a failure.
   */
  var aborting: Boolean = false

  var ackTimeoutTask: OtaTask? = null

  val callbackQueue: ArrayDeque<Any> = ArrayDeque()
  override val progressQueue: ArrayDeque<Double> = ArrayDeque()
  @JvmField
  val gattOpQueue: ArrayDeque<GattOp> = ArrayDeque()

  /**
   * Non-null while an operation is in flight; processGattQueue starts nothing new until
   * clearCurrentOp clears it.
   */
  var currentOp: GattOp? = null
  var writeTimeoutTask: TaskRunnable? = null

  var opTimeoutTask: OtaTask? = null

  var retryTask: OtaTask? = null

  var reconnectAttempts = 0
  var retryScheduled = false

  val gattCallback = ServiceGattCallback(this, 0)

  fun processGattQueue() {
    // Only one GATT operation may be outstanding, so the queue waits here until the callback for
    // the current one frees the slot.
    if (currentOp != null) return
    val gatt = gatt ?: return
    if (gattOpQueue.isEmpty()) return
    val op = gattOpQueue.removeFirst()
    var started = false
    if (op is WriteDescOp) {
      currentOp = op
      // enableNotifications queues only this value, so it is written into the descriptor before
      // the write starts.
      op.descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
      try {
        started = gatt.writeDescriptor(op.descriptor)
      } catch (_: Throwable) {
        started = false
      }
      // The slot is freed first so the requeued op can start later; once the retry budget is
      // spent, the whole session is torn down.
      if (!started) {
        currentOp = null
        if (!retryGattOp(op, 6, 20)) {
          postError(this, "gatt_op_failed", "failed to start op: ${op.label}")
          gattOpQueue.clear()
          closeGatt("gatt op failed")
          shutdownService()
        }
      }
      return
    }
    if (op is WriteChrOp) {
      currentOp = op
      val writeType = op.writeType
      op.characteristic.writeType = writeType
      op.characteristic.value = op.value
      try {
        started = gatt.writeCharacteristic(op.characteristic)
      } catch (_: Throwable) {
        started = false
      }
      if (!started) {
        currentOp = null
        // Retry budget with a fixed delay per attempt: a no-response write gets up to 24 retries 8
        // ms apart (about 192 ms), a default write 10 retries 12 ms apart (120 ms), and a
        // descriptor write or MTU request 6 retries 20 ms apart (120 ms).
        val maxRetries = if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) 24 else 10
        val baseDelay = if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) 8L else 12L
        if (!retryGattOp(op, maxRetries, baseDelay)) {
          postError(this, "gatt_op_failed", "failed to start op: ${op.label}")
          gattOpQueue.clear()
          closeGatt("gatt op failed")
          shutdownService()
          return
        }
        return
      }
      // Once a start succeeds the counter is reset, so a later requeue of the same op gets a full
      // budget.
      op.attempt = 0
      // Only no-response writes get this TaskRunnable, posted 4 ms later; it replaces any earlier
      // one, and clearCurrentOp cancels it.
      if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
        cancelWriteTimeout()
        val task = TaskRunnable(this, 1, op)
        writeTimeoutTask = task
        worker.postDelayed(task, 4)
      }
      return
    }
    if (op is MtuRequestOp) {
      currentOp = op
      try {
        started = gatt.requestMtu(op.mtu)
      } catch (_: Throwable) {
        started = false
      }
      if (!started) {
        currentOp = null
        if (!retryGattOp(op, 6, 20)) {
          postError(this, "gatt_op_failed", "failed to start op: ${op.label}")
          gattOpQueue.clear()
          closeGatt("gatt op failed")
          shutdownService()
        }
      }
      return
    }
  }

  /**
   * Called when an operation ends: it cancels the write timer, and if an op was in flight it frees
   * the slot and starts the next queued op.
   */
  fun clearCurrentOp() {
    cancelWriteTimeout()
    if (currentOp != null) {
      currentOp = null
      processGattQueue()
    }
  }

  /**
   * Notifications are first switched on locally and then the CCCD write is queued; any failure is
   * broadcast as an error but leaves the connection open.
   */
  fun enableNotifications(characteristic: BluetoothGattCharacteristic) {
    val gatt = gatt ?: return
    try {
      val ok = gatt.setCharacteristicNotification(characteristic, true)
      if (!ok) {
        postError(this, "set_notify_failed", "setCharacteristicNotification failed: ${characteristic.uuid}")
        return
      }
    } catch (e: Throwable) {
      postError(this, "set_notify_failed", "setCharacteristicNotification exception: $e")
      return
    }

    val desc = characteristic.getDescriptor(CCCD_UUID)
    if (desc == null) {
      postError(this, "no_cccd", "CCCD not found: ${characteristic.uuid}")
      return
    }

    val op = WriteDescOp(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    gattOpQueue.addLast(op)
    processGattQueue()
  }

  fun continueUpgrade() {
    // Runs in two phases when RWCP is used. The first call switches RWCP on and returns. A later
    // call, made once notifyEnabled is true, sends the firmware. Without RWCP the transfer starts
    // on the first call.
    if (transferring || !connected) return
    if (!useRwcp || notifyEnabled) {
      val firmwarePath = firmwarePath ?: return
      val upgrader = rwcpUpgrader ?: return

      val file = File(firmwarePath)
      if (!file.exists()) {
        postError(this, "no_file", "firmware file not found: $firmwarePath")
        shutdownService()
        return
      }

      transferring = true
      upgradeActive = true
      cancelTimeout()

      notifyState("starting")
      val state = upgrader.transferState
      // The transfer is started only if the upgrader's transfer state is not active, so a repeated
      // call just reports "upgrading" again.
      if (!state.active) {
        try {
          // A GaiaException from this command is ignored, so the packet below is still sent.
          upgrader.send(GAIACommand.create(16385))
        } catch (_: GaiaException) {
        }
        state.file = file
        upgrader.send(upgrader.buildPacket(1600))
      }

      notifyState("upgrading")
      return
    }

    val upgrader = rwcpUpgrader
    // rwcpStarted makes sure the enable command is sent only once per service instance.
    if (upgrader != null && !rwcpStarted) {
      rwcpStarted = true
      notifyState("enabling_rwcp")
      upgrader.rwcpEnabled = true
      val enableByte = byteArrayOf(1)
      upgrader.send(GAIACommand(558, enableByte))
      return
    }
  }

  /**
   * The failure is reported before finished(false), and the transfer state is aborted after both.
   */
  override fun onRwcpFailed() {
    postError(this, "rwcp_failed", "RWCP transfer failed")
    sendFinished(false)
    val upgrader = rwcpUpgrader
    if (upgrader != null) {
      upgrader.transferState.abort()
    }
  }

  fun retryGattOp(
    op: GattOp,
    maxRetries: Int,
    baseDelayMs: Long,
  ): Boolean {
    // A failed start increments attempt: with maxRetries 6, six requeues are allowed, and the
    // seventh failure returns false so the caller ends the session.
    if (op.attempt >= maxRetries) {
      logMessage("GATT op 启动连续失败，达到上限: ${op.label}")
      return false
    }
    op.attempt += 1
    // addFirst keeps the failed op ahead of ops queued after it, so writes are not reordered.
    gattOpQueue.addFirst(op)
    worker.postDelayed(
      OtaTask(this, 2),
      baseDelayMs,
    )
    // Logs only the first attempt and every sixth one (1, 6, 12, 18, 24), so the log is not
    // flooded.
    if (op.attempt == 1 || op.attempt % 6 == 0) logMessage("GATT op 启动重试: ${op.attempt}/${maxRetries}, ${op.label}")
    return true
  }

  override fun onCreate() {
    super.onCreate()
    // The thread must be started before its looper exists, and worker must be ready before
    // onStartCommand posts to it.
    workerThread.start()
    worker = Handler(workerThread.looper)
  }

  override fun onDestroy() {
    // OtaTask 4 runs on the worker thread, after tasks already queued there, rather than here.
    worker.post(OtaTask(this, 4))
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    if (intent != null) {
      when (intent.action) {
        "com.drasavel.ota_upgrade_plugin.action.START" -> {
          // The extras are read before startForeground so that an error broadcast for a missing
          // permission already carries the session fields.
          sessionId = intent.getStringExtra("sessionId") ?: ""
          protocol = intent.getStringExtra("protocol") ?: "gaiaVmu"
          transport = intent.getStringExtra("transport") ?: "ble"
          try {
            startForeground(NOTIFICATION_ID, createForegroundNotification())
          } catch (e: SecurityException) {
            postError(
              this,
              "missing_permission",
              "failed to start foreground service: ${e.message}. Please grant Nearby devices permission.",
            )
            shutdownService()
            // A start without permission does not ask the system to restart the service.
            return Service.START_NOT_STICKY
          }
          worker.post(TaskRunnable(this, 2, intent))
        }
        "com.drasavel.ota_upgrade_plugin.action.ABORT" -> worker.post(OtaTask(this, 5))
        "com.drasavel.ota_upgrade_plugin.action.DISCONNECT" -> worker.post(OtaTask(this, 6))
      }
    }
    // Every other path, including a null intent on a system restart, asks to be restarted.
    return Service.START_STICKY
  }

  /**
   * Returns false only when there is no command characteristic or an RWCP session cannot be
   * started; in every other case the data has been queued.
   */
  override fun sendGaiaCommand(
    data: ByteArray,
    viaRwcp: Boolean,
  ): Boolean {
    val commandCharacteristic = commandCharacteristic
    if (commandCharacteristic == null) {
      postError(this, "no_cmd_chr", "GAIA command characteristic not ready")
      return false
    }

    val sender = rwcpSender
    // When RWCP is off, not requested or not ready, the command is queued as a normal write with
    // response on the command characteristic.
    if (!useRwcp || !viaRwcp || sender == null || responseCharacteristic == null) {
      gattOpQueue.addLast(WriteChrOp(commandCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT))
      processGattQueue()
      return true
    }

    // The data is queued with the sender first. A new session is started when sender.state is 0.
    // When the state is 2 and no sender timeout is pending, sending resumes.
    sender.pendingSegments.add(data)
    val state = sender.state
    if (state == 0) {
      if (!sender.startSession()) {
        sender.terminateSession(true)
        return false
      }
    } else if (state == 2 && !sender.timeoutPosted) {
      sender.sendData()
    }
    return true
  }

  fun closeGatt(reason: String) {
    // Worked out before the flags are reset. For example, closing during an active upgrade with
    // reason "gatt op failed" and no result yet sends finished(false), while reason "finished"
    // never does.
    val expectedDisconnect = upgradeActive && !finishedSent && reason != "finished"
    val oldGatt = gatt
    gatt = null
    commandCharacteristic = null
    notifyCharacteristic = null
    responseCharacteristic = null
    connected = false
    notifyEnabled = false
    transferring = false
    upgradeActive = false
    reconnectAttempts = 0
    retryScheduled = false
    cancelRetry()
    cancelOpTimeout()
    aborting = false
    cancelAckTimeout()
    cancelTimeout()
    gattOpQueue.clear()
    currentOp = null
    cancelWriteTimeout()
    // Each step swallows its own exception, so close still runs if disconnect throws.
    if (oldGatt != null) {
      try {
        oldGatt.disconnect()
      } catch (_: Throwable) {
      }
      try {
        oldGatt.close()
      } catch (_: Throwable) {
      }
    }
    if (expectedDisconnect) {
      sendFinished(false)
    }
  }

  fun onGattDisconnected() {
    val upgrader = rwcpUpgrader
    // When there is no upgrader, or its transfer is not active, every pending upgrader callback is
    // removed from its handler while holding the upgrader's lock.
    if (upgrader == null || !upgrader.transferState.active) {
      if (upgrader != null) {
        synchronized(upgrader) {
          var index = 0
          while (index < upgrader.pendingTasks.size()) {
            val tasks = upgrader.pendingTasks.valueAt(index)
            for (task in tasks) upgrader.handler.removeCallbacks(task)
            index++
          }
          upgrader.pendingTasks.clear()
        }
      }
    }
    if (aborting) {
      aborting = false
      cancelAckTimeout()
      sendFinished(false)
      closeGatt("upgrade aborted")
      shutdownService()
      return
    }

    logMessage("VM upgrade disconnected")
    // The device closed the VM upgrade link (answer to 1601): after a success that is the end,
    // any other ending (1600 or 1602 refused) is a failure.
    if (!finishedSent) {
      postError(this, "upgrade_disconnected", "VM upgrade ended before completion")
      sendFinished(false)
    }
    // The reason "finished" keeps closeGatt from sending a second result.
    closeGatt("finished")
    shutdownService()
  }

  /** RWCP segments go to the data endpoint without response, through the GATT queue. */
  override fun writeSegment(bytes: ByteArray): Boolean {
    // Returns false when the data characteristic is gone, so the sender can tell that the segment
    // was not queued.
    val characteristic = responseCharacteristic ?: return false
    gattOpQueue.addLast(WriteChrOp(characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE))
    processGattQueue()
    return true
  }

  /**
   * Waiting for the device's abort answer arms the OtaTask 0 fallback; with nothing to wait for
   * the session ends now.
   */
  override fun onAbortStarted(awaitingDevice: Boolean) {
    aborting = true
    if (!awaitingDevice) {
      onGattDisconnected()
      return
    }
    // Any earlier acknowledgement timer is replaced, so only one 1500 ms wait is pending.
    cancelAckTimeout()
    val task = OtaTask(this, 0)
    ackTimeoutTask = task
    worker.postDelayed(task, 1500)
  }

  override fun sendFinished(success: Boolean) {
    // Only the first call broadcasts; later calls, such as from closeGatt after an error, have no
    // effect.
    if (finishedSent) return
    finishedSent = true
    broadcastEvent("finished", mapOf("success" to success))
  }

  fun shutdownService() {
    cancelAckTimeout()
    cancelTimeout()
    try {
      // Passing true also removes the notification; errors are ignored so that stopSelf always
      // runs.
      stopForeground(true)
    } catch (_: Throwable) {
    }
    stopSelf()
  }

  /**
   * Like the other cancel helpers, this removes the pending callback from the worker and clears
   * the field, and does nothing if none is set.
   */
  fun cancelOpTimeout() {
    val task = opTimeoutTask ?: return
    worker.removeCallbacks(task)
    opTimeoutTask = null
  }

  fun cancelRetry() {
    // retryScheduled is cleared even when there is no task to remove.
    retryScheduled = false
    val task = retryTask ?: return
    worker.removeCallbacks(task)
    retryTask = null
  }

  fun cancelWriteTimeout() {
    val task = writeTimeoutTask ?: return
    worker.removeCallbacks(task)
    writeTimeoutTask = null
  }

  fun cancelTimeout() {
    val task = timeoutTask ?: return
    worker.removeCallbacks(task)
    timeoutTask = null
  }

  fun cancelAckTimeout() {
    val task = ackTimeoutTask ?: return
    worker.removeCallbacks(task)
    ackTimeoutTask = null
  }

  override fun logMessage(message: String) {
    broadcastEvent("log", mapOf("message" to message))
  }

  fun notifyState(state: String) {
    broadcastEvent("state", mapOf("state" to state))
  }

  fun createForegroundNotification(): Notification {
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Notification channels exist only from API 26 on, so the channel is created only on those
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationApi.createChannel()
      NotificationApi.configureChannel(channel)
      notificationManager.createNotificationChannel(channel)
    }
    val builder = NotificationCompat.Builder(this, "ota_upgrade_plugin")
    builder.setOngoing(true)
    builder.setSmallIcon(android.R.drawable.stat_sys_upload)
    builder.setContentTitle("固件升级")
    builder.setContentText("OTA 升级中…")
    builder.setOnlyAlertOnce(true)
    return builder.build()
  }

  override fun broadcastEvent(
    type: String,
    values: Map<String, Any?>,
  ) {
    val intent = Intent("com.drasavel.ota_upgrade_plugin.action.EVENT")
    // Setting the package limits delivery to receivers in this app.
    intent.setPackage(packageName)
    intent.putExtra("type", type)
    intent.putExtra("sessionId", sessionId)
    intent.putExtra("protocol", protocol)
    intent.putExtra("transport", transport)
    // Each value becomes a typed extra; null values are skipped, and other types are sent as
    // strings, so 1.5f arrives as "1.5".
    for ((key, value) in values) {
      when (value) {
        null -> Unit
        is String -> intent.putExtra(key, value)
        is Int -> intent.putExtra(key, value)
        is Long -> intent.putExtra(key, value)
        is Double -> intent.putExtra(key, value)
        is Boolean -> intent.putExtra(key, value)
        else -> intent.putExtra(key, value.toString())
      }
    }
    sendBroadcast(intent)
  }
}

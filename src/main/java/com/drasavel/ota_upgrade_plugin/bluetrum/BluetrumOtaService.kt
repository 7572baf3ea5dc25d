/*
 * Runs a Bluetrum firmware upgrade as a foreground service whose work executes on a private
 * HandlerThread. onStartCommand promotes the service to the foreground, then posts a start, abort
 * or disconnect task to worker. startUpgrade reads the firmware, builds a BluetrumAbEngine over
 * the given transport and starts the connection. Progress leaves the service only as broadcasts
 * restricted to this package, each tagged with sessionId, protocol and transport. failWithError,
 * requestDisconnect and the permission failure path each end the session with a terminal state and
 * a single finished event, then stop the service.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.UUID

class BluetrumOtaService : Service() {
    @JvmField
    val workerThread = HandlerThread("BluetrumOtaService")
    /**
     * lateinit because the looper exists only after onCreate starts the thread. onDestroy and
     * cancelPendingTasks check initialization before using it.
     */
    lateinit var worker: Handler
    internal val scheduler = BluetrumScheduler(this)
    @JvmField
    internal var engine: BluetrumAbEngine? = null
    @JvmField
    internal var resolver: BluetrumAddressResolver? = null
    /**
     * Makes emitFinished broadcast the finished event at most once per service instance.
     */
    var finished = false
    /**
     * Sent with every broadcast and compared with incoming ids in requestDisconnect. The
     * permission failure path fills it from the intent, or from a random UUID when it is still
     * blank.
     */
    var sessionId = ""
    var transport = "ble"
    internal var timeoutTask: StartupTimeoutTask? = null
    var cleanupTask: BluetrumShutdownRunnable? = null

    companion object {
        const val DEFAULT_FLAG: Int = 0
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        workerThread.start()
        worker = Handler(workerThread.looper)
    }

    override fun onDestroy() {
        cancelPendingTasks()
        if (::worker.isInitialized) {
            // Posted rather than run directly, so the shutdown runs on the worker after tasks
            // already queued there.
            worker.post(BluetrumShutdownRunnable(this, DEFAULT_FLAG))
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // A blank sessionId extra is treated as absent.
        val sid = intent?.getStringExtra("sessionId")?.takeUnless { it.isBlank() }
        val tr = intent?.getStringExtra("transport")
        when (action) {
            "com.drasavel.ota_upgrade_plugin.action.BLUETRUM_START" -> {
                // The work is queued only after the foreground start succeeds. On failure the
                // session has already been ended and the service stopped. Unknown actions queue
                // nothing.
                if (!startForegroundOrFail("正在准备 Bluetrum OTA", sid, tr)) return START_NOT_STICKY
                worker.post(BluetrumTask(this, intent, 0))
            }
            "com.drasavel.ota_upgrade_plugin.action.BLUETRUM_ABORT" -> {
                if (!startForegroundOrFail("正在取消 Bluetrum OTA", sid, null)) return START_NOT_STICKY
                worker.post(BluetrumStateRunnable(this, sid, 0))
            }
            "com.drasavel.ota_upgrade_plugin.action.BLUETRUM_DISCONNECT" -> {
                if (!startForegroundOrFail("正在断开 Bluetrum OTA", sid, null)) return START_NOT_STICKY
                worker.post(BluetrumStateRunnable(this, sid, 1))
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Takes ownership of the transport, so a firmware read failure closes it before the error is
     * reported. The engine is stored and set to CONNECTING before setCallback, so it is ready for
     * any result the transport delivers, including a failure that BleTransport reports
     * synchronously from setCallback.
     */
    fun startUpgrade(
        path: String,
        t: BluetrumTransport
    ) {
        val fw = try {
            FirmwareReader(path)
        } catch (e: Throwable) {
            t.close()
            failWithError("invalid_firmware", e.message ?: e.toString())
            return
        }
        val eng = BluetrumAbEngine(fw, t, this, scheduler)
        engine = eng
        eng.phase = BluetrumAbEngine.Phase.CONNECTING
        handleEngineState("connecting")
        t.setCallback(eng)
    }

    /**
     * Reaching "transferring" cancels the startup timeout, so that timeout only bounds the phases
     * before the transfer begins.
     */
    fun handleEngineState(s: String) {
        if (s == "transferring") {
            cancelTimeout()
        }
        emitState(s)
    }

    fun emitState(s: String) {
        broadcastEvent("state", mapOf("state" to s))
    }

    fun emitVersion(v: Int) {
        val ver = "${(v shr 12) and 15}.${(v shr 8) and 15}.${(v shr 4) and 15}.${v and 15}"
        broadcastEvent("version", mapOf("version" to ver, "versionCode" to v))
    }

    fun emitFinished(s: Boolean) {
        if (finished) return
        finished = true
        broadcastEvent("finished", mapOf("success" to s))
    }

    /**
     * Pending resolution and timers are cancelled before the error, "failed" state and
     * finished(false) are broadcast, and then the service stops.
     */
    fun failWithError(code: String, message: String) {
        resolver?.cancel()
        resolver = null
        cancelPendingTasks()
        broadcastEvent("error", mapOf("code" to code, "message" to message))
        emitState("failed")
        emitFinished(false)
        stopServiceSafely()
    }

    /**
     * Ignores a request whose id is non-blank and differs from a non-blank sessionId, so a null or
     * blank id, or a blank sessionId, always matches. With no engine the service finishes
     * directly. Otherwise the engine's finishWith ends the session, and an engine that has already
     * finished is left alone.
     */
    fun requestDisconnect(id: String?, aborted: Boolean) {
        if (id != null && !id.isBlank() && !sessionId.isBlank() && id != sessionId) return
        val activeEngine = engine
        if (activeEngine == null) {
            resolver?.cancel()
            resolver = null
            cancelPendingTasks()
            emitState(if (aborted) "aborted" else "disconnected")
            emitFinished(false)
            stopServiceSafely()
            return
        }
        if (aborted && !activeEngine.finished) {
            handleEngineState("aborting")
            activeEngine.finishWith("aborted", false)
        } else if (!aborted && !activeEngine.finished) {
            activeEngine.finishWith("disconnected", false)
        }
    }

    fun broadcastEvent(type: String, values: Map<String, Any?>) {
        val i = Intent("com.drasavel.ota_upgrade_plugin.action.EVENT")
        i.setPackage(packageName)
        i.putExtra("type", type)
        i.putExtra("sessionId", sessionId)
        i.putExtra("protocol", "bluetrumAb")
        i.putExtra("transport", transport)
        for ((k, v) in values) {
            // Null values are skipped, and types without a matching putExtra overload are sent as
            // their toString.
            when (v) {
                null -> continue
                is String -> i.putExtra(k, v)
                is Int -> i.putExtra(k, v)
                is Double -> i.putExtra(k, v)
                is Boolean -> i.putExtra(k, v)
                else -> i.putExtra(k, v.toString())
            }
        }
        sendBroadcast(i)
    }

    fun buildNotification(content: String): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, and creating a channel with an existing id
        // does not make a duplicate, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    "ota_upgrade_plugin",
                    "OTA 固件升级",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        return NotificationCompat.Builder(this, "ota_upgrade_plugin")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("固件升级")
            .setContentText(content)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Returns false after ending the session when startForeground throws SecurityException. The
     * error broadcast carries sessionId and transport, so they are first filled from this intent's
     * values when given.
     */
    fun startForegroundOrFail(
        msg: String,
        sid: String?,
        tr: String?
    ): Boolean {
        try {
            startForeground(2683, buildNotification(msg))
            return true
        } catch (e: SecurityException) {
            if (sid != null) {
                sessionId = sid
            } else if (sessionId.isBlank()) {
                sessionId = UUID.randomUUID().toString()
            }
            if (tr != null) {
                transport = tr
            }
            broadcastEvent(
                "error",
                mapOf("code" to "missing_permission", "message" to (e.message ?: e.toString()))
            )
            emitState("failed")
            emitFinished(false)
            stopServiceSafely()
            return false
        }
    }

    fun cancelTimeout() {
        val t = timeoutTask ?: return
        worker.removeCallbacks(t)
        timeoutTask = null
    }

    /**
     * Clears the startup timeout and any posted cleanup task. The worker is checked because this
     * can run from onDestroy.
     */
    fun cancelPendingTasks() {
        cancelTimeout()
        cleanupTask?.let { if (::worker.isInitialized) worker.removeCallbacks(it) }
        cleanupTask = null
    }

    fun stopServiceSafely() {
        try {
            // true also removes the notification. Exceptions are swallowed so stopSelf still runs.
            stopForeground(true)
        } catch (e: Throwable) {
        }
        stopSelf()
    }
}

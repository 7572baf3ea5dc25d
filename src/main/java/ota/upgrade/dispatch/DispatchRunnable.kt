/*
 * Runs one of eighteen deferred jobs chosen by an integer kind, with the job's inputs carried in
 * three untyped slots that run() casts back to the types that kind expects. Most kinds only cast
 * the slots and pass them, in slot order, to a static helper. Kind 1 is the largest: it takes a
 * Bluetooth characteristic value and either parses it as a GAIA frame that drives the upgrader and
 * its transfer state, or reads it as an RWCP segment header that drives the sender's state,
 * window, credits and resends. Kinds 6 and 7 work as a pair: kind 6 writes bytes to the SPP
 * transport and posts the outcome to the transport's handler, and on failure it posts a kind 7
 * instance that completes the callback with that error. Callers must place objects of the matching
 * types in the slots, or the casts throw ClassCastException out of run().
 */
package ota.upgrade.dispatch

import android.bluetooth.BluetoothGattCharacteristic
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.d_2
import androidx.fragment.app.j0_2
import androidx.fragment.app.l_2
import androidx.fragment.app.v0_2
import androidx.work.WorkRequest
import androidx.work.impl.Processor
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkerUpdater
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.utils.futures.SettableFuture
import com.google.android.play.core.appupdate.b_2
import com.google.common.util.concurrent.ListenableFuture
import com.qualcomm.qti.libraries.gaia.GaiaException
import com.qualcomm.qti.libraries.vmupgrade.packet.VMUException
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService
import com.drasavel.ota_upgrade_plugin.bluetrum.BluetrumSppTransport
import com.drasavel.ota_upgrade_plugin.bluetrum.DelayedCallback
import emoji.FontProviderHelper
import gaia.GAIACommand
import gaia.GaiaPacket
import handlers.EmojiState
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import io.sentry.IScope
import io.sentry.ReplayRecording
import io.sentry.SentryOptions
import io.sentry.SpanContext
import io.sentry.android.ndk.NdkScopeObserver
import io.sentry.android.replay.ReplayCache
import io.sentry.android.replay.screenshot.PixelCopyStrategy
import io.sentry.android.replay.util.ExecutorsKt
import io.sentry.android.replay.util.PersistableLinkedList
import io.sentry.cache.PersistingScopeObserver
import java.io.InputStream
import java.util.concurrent.ThreadPoolExecutor
import logging.StatusLogger
import messages.ReplyResult
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.slf4j.helpers.g_2
import rwcp.RwcpSegment
import rwcp.RwcpSender
import tasks.TaskSource
import vmu.packet.RwcpTransferState
import vmu.packet.VmuPacketReader as UpgradeError
import vmupacket.VmuResponse

/**
 * Runnable that performs one of several deferred tasks, selected by [kind].
 */
class DispatchRunnable(
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?,
    @JvmField val tertiary: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Builds a kind 7 instance. Its arguments fill primary, secondary and tertiary in that order,
     * which is the order branch 7 casts them back; the kind 6 branch uses it to report a failed
     * write.
     */
    internal constructor(transport: BluetrumSppTransport, callback: (Result<Unit>) -> Unit, error: Throwable) :
        this(transport, callback, error, 7)

    /**
     * Builds a kind 6 instance. The data goes in secondary and the callback in tertiary, which is
     * the reverse of the kind 7 constructor's order.
     */
    internal constructor(transport: BluetrumSppTransport, data: ByteArray, callback: (Result<Unit>) -> Unit) :
        this(transport, data, callback, 6)

    /**
     * The cast to a function type cannot check its generic parameter at runtime because of
     * erasure, so a mismatched lambda would fail only when it is invoked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Every branch casts the slots to its own types. Any kind outside 0 to 17, including
        // negative values, falls to the else branch.
        when (this.kind) {
            0 -> {
                val loader = this.primary as EmojiState
                val callback = this.secondary as b_2
                val executor = this.tertiary as ThreadPoolExecutor
                // Any Throwable from creating the config or starting the prefetch is passed to the
                // callback, and the executor is shut down so it accepts no more tasks.
                try {
                    // A null config becomes a RuntimeException, so it reaches the callback by the
                    // same catch path as every other failure.
                    val config = FontProviderHelper.createConfig(loader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val holder = config.helper as FontHolder
                    // The executor is stored under the lock of holder.obj before the prefetch
                    // starts, so code that locks the same object sees it set. The holder is the
                    // same helper object that prefetchInto is then called on.
                    synchronized(holder.obj) { holder.backingExecutor = executor }
                    config.helper.prefetchInto(FontLoadCallback(callback, executor))
                } catch (e1: Throwable) {
                    callback.C(e1)
                    executor.shutdown()
                }
            }

            1 -> {
                val characteristic = this.primary as BluetoothGattCharacteristic
                val service = this.secondary as OtaUpgradeService
                val data = this.tertiary as ByteArray
                // The characteristic decides the protocol: notify-characteristic values are parsed
                // as GAIA frames, and response-characteristic values as RWCP segments. Values from
                // any other characteristic are ignored.
                val uuid = characteristic.uuid
                if (uuid == OtaUpgradeService.notifyCharacteristicUuid) {
                    val upgrader = service.rwcpUpgrader
                    // Without an upgrader, GAIA notifications are dropped with no acknowledgement.
                    if (upgrader != null) {
                        val packet = GaiaPacket()
                        try {
                            // Header: two bytes vendor id, two bytes command, then the payload
                            val payloadLength = data.size - 4
                            // Example: a 6-byte value gives payloadLength 2, with the payload
                            // copied from bytes 4 and 5. A 4-byte value sets no payload. Anything
                            // under 4 bytes throws, and the catch below drops the frame.
                            if (payloadLength < 0) {
                                throw GaiaException(3)
                            }
                            packet.vendorId = g_2.k(0, data)
                            packet.command = g_2.k(2, data)
                            if (payloadLength > 0) {
                                val payload = ByteArray(payloadLength)
                                packet.payload = payload
                                System.arraycopy(data, 4, payload, 0, payloadLength)
                            }
                            // The packet keeps the whole raw frame as well as the parsed fields.
                            packet.bytes = data
                        } catch (_: GaiaException) {
                            return
                        }
                        // Frames whose command has bit 0x8000 set take this acknowledgement
                        // branch. All others go on to the 16387 check below.
                        if ((packet.command and 0x8000) > 0) {
                            // Acknowledgements for command ids that the upgrader does not accept
                            // as responses are ignored.
                            if (!upgrader.isResponse(packet.getCommandId())) {
                                return
                            }
                            // Acknowledgement status is the first payload byte; unknown values map to -1
                            val payload = packet.payload
                            // Example: a first byte of 3 gives status 3. A byte of 0x80 reads as
                            // -128 and gives -1, and an empty payload also gives -1.
                            val status: Int = if (payload.size >= 1) {
                                when (val code = payload[0].toInt()) {
                                    in 0..7 -> code
                                    else -> -1
                                }
                            } else {
                                -1
                            }
                            // Only status 0 runs the per-command handling, and every case in that
                            // when returns. A non-zero status skips it and goes to the failure
                            // handling after the block.
                            if (status == 0) {
                                val manager = upgrader.transferState
                                val listener = upgrader.listener
                                when (packet.getCommandId()) {
                                    558 -> {
                                        // For 558, nothing happens unless RWCP is already enabled
                                        // on the upgrader. If it is, notifications are turned on
                                        // for the response characteristic, so RWCP segments start
                                        // to arrive through the other uuid branch.
                                        val rwcp = upgrader.rwcpEnabled
                                        val owner = listener as OtaUpgradeService
                                        if (!rwcp) {
                                            return
                                        }
                                        val dataChr = owner.responseCharacteristic
                                        if (dataChr == null) {
                                            OtaUpgradeService.postError(
                                                owner,
                                                "no_data_chr",
                                                "GAIA data characteristic not found"
                                            )
                                            return
                                        }
                                        owner.enableNotifications(dataChr)
                                        return
                                    }

                                    686 -> {
                                        // A second payload byte of 1 enables RWCP, and any other
                                        // value disables it. The flag is stored before any early
                                        // return, so later 1600 handling reads it either way.
                                        val enabled = packet.payload[1].toInt() == 1
                                        upgrader.rwcpEnabled = enabled
                                        val owner = listener as OtaUpgradeService
                                        if (!enabled) {
                                            return
                                        }
                                        val dataChr = owner.responseCharacteristic
                                        if (dataChr == null) {
                                            OtaUpgradeService.postError(
                                                owner,
                                                "no_data_chr",
                                                "GAIA data characteristic not found"
                                            )
                                            return
                                        }
                                        owner.enableNotifications(dataChr)
                                        return
                                    }

                                    768 -> {
                                        val owner = listener as OtaUpgradeService
                                        // Example: payload [0,1,2,0] gives "1.2", and payload
                                        // [0,1,2,3,4] gives "1.2 (API: 3.4)". Each byte is masked
                                        // with 0xff so it reads as unsigned. Fewer than 4 bytes
                                        // gives "Unknown".
                                        if (payload.size >= 4) {
                                            var detail = "${payload[1].toInt() and 0xff}.${payload[2].toInt() and 0xff}"
                                            if (payload.size >= 5) {
                                                detail += " (API: ${payload[3].toInt() and 0xff}.${payload[4].toInt() and 0xff})"
                                            }
                                            owner.broadcastEvent("apiVersion", mapOf("version" to detail))
                                            return
                                        }
                                        owner.broadcastEvent("apiVersion", mapOf("version" to "Unknown"))
                                        return
                                    }

                                    772 -> {
                                        var version = "Unknown"
                                        val owner = listener as OtaUpgradeService
                                        // At least 5 bytes are required. Bytes 1 to 8, at most
                                        // eight of them, are written as two-digit uppercase hex
                                        // joined by dots, and bytes equal to 0xFF are skipped.
                                        // Example: [0,0x01,0xFF,0x0A,0x02] gives "01.0A.02". If
                                        // every byte is 0xFF, the builder stays empty and the
                                        // result is "Unknown".
                                        if (payload.size >= 5) {
                                            val sb = StringBuilder()
                                            for (i in 1 until payload.size) {
                                                if (i > 8) {
                                                    break
                                                }
                                                if (payload[i] != (-1).toByte()) {
                                                    if (sb.isNotEmpty()) {
                                                        sb.append(".")
                                                    }
                                                    sb.append(String.format("%02X", payload[i].toInt() and 0xff))
                                                }
                                            }
                                            if (sb.isNotEmpty()) {
                                                version = sb.toString()
                                            }
                                            owner.broadcastEvent("version", mapOf("version" to version))
                                            return
                                        }
                                        owner.broadcastEvent("version", mapOf("version" to "Unknown"))
                                        return
                                    }

                                    1600 -> {
                                        // When an upgrade is already running, the offsets and
                                        // counters are zeroed and the upgrade is restarted,
                                        // instead of a new one being started.
                                        if (manager.isUpgrading) {
                                            manager.startOffset = 0
                                            manager.bytesSent = 0
                                            manager.bytesToSend = 0
                                            manager.restartUpgrade()
                                            return
                                        }
                                        // With RWCP on, the size becomes even: 20 becomes 18, and
                                        // 23 becomes 22. A result of at least 8 then loses 3 (18
                                        // becomes 15), and a result under 8 is replaced by 8.
                                        // Without RWCP, 20 becomes 17.
                                        var packetSize = upgrader.payloadSize
                                        val rwcp = upgrader.rwcpEnabled
                                        if (rwcp) {
                                            val reduced = packetSize - 1
                                            if (reduced % 2 == 0) {
                                                packetSize = reduced
                                            } else {
                                                packetSize -= 2
                                            }
                                        }
                                        if (packetSize < 8) {
                                            manager.maxPacketSize = 8
                                        } else {
                                            packetSize -= 3
                                            manager.maxPacketSize = packetSize
                                        }
                                        manager.rwcpEnabled = rwcp
                                        val file = manager.file
                                        // With no file, an error built with 6 is reported and the
                                        // upgrade is not started.
                                        if (file == null) {
                                            upgrader.reportError(UpgradeError(6))
                                            return
                                        }
                                        try {
                                            // The file bytes are loaded before startUpgrade. A
                                            // VMUException is wrapped, logged and reported, and
                                            // the upgrade is not started.
                                            manager.fileBytes = g_2.p(file)
                                        } catch (e3: VMUException) {
                                            val error = UpgradeError(e3)
                                            error.log()
                                            upgrader.reportError(error)
                                            return
                                        }
                                        manager.startUpgrade()
                                        return
                                    }

                                    1601 -> {
                                        // A pending restart is cleared and the upgrade started
                                        // before the listener's onGattDisconnected is called.
                                        if (manager.restartPending) {
                                            manager.restartPending = false
                                            manager.startUpgrade()
                                        }
                                        (listener as OtaUpgradeService).onGattDisconnected()
                                        return
                                    }

                                    1602 -> {
                                        manager.onTransferComplete()
                                        return
                                    }

                                    else -> return
                                }
                            }
                            // This is reached only for a non-zero status. Failed 1600 or 1602
                            // sends a 1601 command. Failed 1601 calls onGattDisconnected. Failed
                            // 558 or 686 turns RWCP off on both the upgrader and the service and
                            // continues the upgrade without it. Any other id is ignored.
                            val listener = upgrader.listener
                            if (packet.getCommandId() != 1600 && packet.getCommandId() != 1602) {
                                if (packet.getCommandId() == 1601) {
                                    (listener as OtaUpgradeService).onGattDisconnected()
                                    return
                                }
                                if (packet.getCommandId() != 558 && packet.getCommandId() != 686) {
                                    return
                                }
                                upgrader.rwcpEnabled = false
                                val owner = listener as OtaUpgradeService
                                owner.logMessage("RWCP not supported")
                                owner.useRwcp = false
                                owner.continueUpgrade()
                                return
                            }
                            upgrader.send(upgrader.buildPacket(1601))
                            return
                        }
                        // Of the frames that are not acknowledgements, only 16387 is handled here.
                        // Everything else, including a 16387 frame that fails the check below,
                        // gets an acknowledgement with 1 after this block.
                        if (packet.getCommandId() == 16387) {
                            val manager = upgrader.transferState
                            val payload = packet.payload
                            // An empty payload is acknowledged with 5 and not processed further.
                            if (payload.size <= 0) {
                                upgrader.sendAck(packet, 5)
                                return
                            }
                            // Only a frame with bit 0x4000 set and first payload byte 18 is
                            // accepted. It is acknowledged with 0 before parsing, so a malformed VMU
                            // body is still acknowledged.
                            if ((packet.command and 0x4000) >= 1 && payload[0].toInt() == GAIACommand.EVENT_VMU_PACKET) {
                                upgrader.sendAck(packet, 0)
                                // Example: a 10-byte payload gives a 9-byte VMU body, copied from
                                // payload index 1 onward.
                                val vmuBytes = ByteArray(payload.size - 1)
                                System.arraycopy(payload, 1, vmuBytes, 0, payload.size - 1)
                                try {
                                    val response = VmuResponse(vmuBytes)
                                    val opCode = response.opCode
                                    // Outside an upgrade, only op code 8 (ABORT_CFM) reaches the
                                    // manager, and other op codes are only logged.
                                    if (!manager.isUpgrading && opCode != RwcpTransferState.ABORT_CFM) {
                                        StatusLogger.logOpCode(opCode)
                                        return
                                    }
                                    manager.receiveVmuPacket(response)
                                    return
                                } catch (e2: VMUException) {
                                    // A VMU body that fails to parse is wrapped and reported to
                                    // the transfer state, not to the upgrader.
                                    manager.reportError(UpgradeError(e2))
                                    return
                                }
                            }
                        }
                        upgrader.sendAck(packet, 1)
                        return
                    }
                } else if (uuid == OtaUpgradeService.responseCharacteristicUuid) {
                    val sender = service.rwcpSender
                    // Values with no sender, or with no bytes, are ignored.
                    if (sender != null && data.size >= 1) {
                        // Header byte: two high bits give the segment type, six low bits the sequence number
                        // The sign extension of the byte is removed by the masks. For example,
                        // 0x45 gives type 1 and sequence 5, and 0xC3 gives type 3 and sequence
                        // 3.
                        val header = data[0].toInt()
                        val type = (header and 0xc0) ushr 6
                        val sequence = header and 0x3f
                        // Type 0 segments are acted on only while the sender is in state 2. In any
                        // other state they are ignored.
                        if (type == 0) {
                            val pending = sender.pendingSegments
                            if (sender.state == 2) {
                                sender.cancelTimeout()
                                // A negative result skips all further handling. A result of zero
                                // still drives sending but posts no progress.
                                val acknowledged = sender.acknowledge(0, sequence)
                                if (acknowledged >= 0) {
                                    // When credits remain and segments are pending, more data is
                                    // sent. When nothing is pending or unacknowledged, the sender
                                    // closes. When nothing is pending or credits are exactly 0,
                                    // the timeout is re-armed, and any task already posted is
                                    // removed first so only one copy stays queued.
                                    if (sender.credits > 0 && !pending.isEmpty()) {
                                        sender.sendData()
                                    } else if (pending.isEmpty() && sender.unacknowledged.isEmpty()) {
                                        sender.close()
                                    } else if (pending.isEmpty() || sender.credits == 0) {
                                        val delay = sender.delayMs
                                        val task = sender.timeoutTask
                                        val handler = sender.handler
                                        if (sender.timeoutPosted) {
                                            handler.removeCallbacks(task)
                                        }
                                        sender.timeoutPosted = true
                                        handler.postDelayed(task, delay)
                                    }
                                    val owner = sender.listener as OtaUpgradeService
                                    val queue = owner.progressQueue
                                    // One queue entry is removed per acknowledged segment, and
                                    // only the last one removed is broadcast. Example: 3
                                    // acknowledged with queue [0.1,0.2,0.3,0.4] broadcasts 0.3 and
                                    // leaves [0.4]. With an empty queue, nothing is broadcast.
                                    if (acknowledged > 0) {
                                        var remaining = acknowledged
                                        var progress: Double? = null
                                        while (remaining > 0 && !queue.isEmpty()) {
                                            progress = queue.removeFirst()
                                            remaining--
                                        }
                                        if (progress != null) {
                                            owner.broadcastEvent("progress", mapOf("progress" to progress))
                                        }
                                    }
                                }
                            }
                        } else if (type == 1) {
                            // In state 1, a type 1 segment completes the handshake. If the
                            // acknowledge succeeds, the state becomes 2 and pending data is sent;
                            // if it fails, the sender resets, reports the failure and closes. In
                            // state 2, unacknowledged segments are resent. Other states ignore it.
                            val state = sender.state
                            if (state != 1) {
                                if (state == 2) {
                                    sender.cancelTimeout()
                                    if (sender.unacknowledged.size > 0) {
                                        sender.resendUnacknowledged()
                                    }
                                }
                            } else {
                                sender.cancelTimeout()
                                if (sender.acknowledge(1, sequence) >= 0) {
                                    sender.state = 2
                                    if (sender.pendingSegments.size > 0) {
                                        sender.sendData()
                                    }
                                } else {
                                    sender.reset(true)
                                    sender.listener.onRwcpFailed()
                                    sender.close()
                                }
                            }
                        } else if (type == 2) {
                            // State 1 ignores type 2. State 2 resets and reports failure. State 3
                            // acknowledges and resets without failure, then either opens a new
                            // handshake for the segments still pending or, with none pending,
                            // completes the transfer and clears the progress queue.
                            val state = sender.state
                            if (state != 1) {
                                if (state != 2) {
                                    if (state == 3) {
                                        sender.cancelTimeout()
                                        sender.acknowledge(2, sequence)
                                        sender.reset(false)
                                        if (!sender.pendingSegments.isEmpty()) {
                                            // The state, sequence and credit updates happen under
                                            // the lock of the unacknowledged list. The segment is
                                            // recorded and the counters advanced only if the send
                                            // succeeded. The sequence wraps modulo 64 to fit the
                                            // six-bit field, so 63 becomes 0.
                                            val sent = synchronized(sender.unacknowledged) {
                                                sender.state = 1
                                                val segment = RwcpSegment(1, sender.nextSequence)
                                                val ok = sender.sendSegment(segment, RwcpSender.SYN_TIMEOUT_MS)
                                                if (ok) {
                                                    sender.unacknowledged.add(segment)
                                                    sender.nextSequence = (sender.nextSequence + 1) % 64
                                                    sender.credits--
                                                }
                                                ok
                                            }
                                            // If the new handshake segment could not be sent, the
                                            // sender resets and reports the failure.
                                            if (!sent) {
                                                sender.reset(true)
                                                sender.listener.onRwcpFailed()
                                            }
                                        } else {
                                            val owner = sender.listener as OtaUpgradeService
                                            val ownerUpgrader = owner.rwcpUpgrader
                                            if (ownerUpgrader != null) {
                                                ownerUpgrader.transferState.onTransferComplete()
                                            }
                                            owner.progressQueue.clear()
                                        }
                                    }
                                } else {
                                    sender.reset(true)
                                    sender.listener.onRwcpFailed()
                                }
                            }
                        } else if (type == 3 && sender.state == 2) {
                            val last = sender.lastSequence
                            if (last <= sequence) {
                                val reduced = (sender.window - 1) / 2 + 1
                                sender.window = reduced
                                if (reduced > RwcpSender.MAX_WINDOW || reduced < 1) {
                                    sender.window = 1
                                }
                                sender.ackCount = 0
                                sender.credits = sender.window
                                sender.acknowledge(0, sequence)
                                sender.cancelTimeout()
                                sender.resendUnacknowledged()
                            }
                        }
                    }
                }
                return
            }

            2 -> {
                // The view transition is ended on the container before animationInfo is passed on.
                val container = this.primary as ViewGroup
                val view = this.secondary as View
                val animationInfo = this.tertiary as d_2
                container.endViewTransition(view)
                animationInfo.c.a.c(animationInfo)
            }

            3 -> {
                val inOperation = this.primary as v0_2
                val outOperation = this.secondary as v0_2
                val transitionInfo = this.tertiary as l_2
                val inFragment = inOperation.c
                val outFragment = outOperation.c
                val isPop = transitionInfo.o
                j0_2.a
                // transitionInfo.o decides whose enter-transition callback is read: the outgoing
                // fragment's when true, the incoming fragment's when false.
                if (isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }

            4 -> {
                // Kinds 4 and 5 only cast the slots and pass them, in slot order, to the static
                // helpers.
                Processor.c(
                    this.primary as Processor,
                    this.secondary as ListenableFuture<*>,
                    this.tertiary as WorkerWrapper
                )
            }

            5 -> {
                WorkerUpdater.b(
                    this.primary as SettableFuture<*>,
                    this.secondary as WorkManagerImpl,
                    this.tertiary as WorkRequest
                )
            }

            // The write runs on whichever thread runs this instance, and the outcome is always
            // posted to the transport's handler. Success posts a DelayedCallback built with 0.
            // Failure posts a kind 7 instance that carries the error.
            6 -> {
                val transport = this.primary as BluetrumSppTransport
                val mainHandler = transport.handler
                val message = this.secondary as ByteArray
                val callback = this.tertiary as (Result<Unit>) -> Unit
                try {
                    // A null output stream skips the write, so the elvis operator throws
                    // IllegalStateException. The catch below turns that, or any write or flush
                    // error, into a failure result for the callback.
                    transport.outputStream?.write(message)
                        ?: throw IllegalStateException("SPP output stream is unavailable")
                    transport.outputStream?.flush()
                    mainHandler.post(DelayedCallback(transport, callback, 0))
                } catch (e2: Throwable) {
                    mainHandler.post(DispatchRunnable(transport, callback, e2))
                }
            }

            // The callback is completed through the transport with the stored throwable wrapped in
            // Result.failure.
            7 -> {
                (this.primary as BluetrumSppTransport).completeWrite(
                    this.secondary as (Result<Unit>) -> Unit,
                    Result.failure(this.tertiary as Throwable)
                )
            }

            8 -> {
                // Kinds 8 to 17 only cast and forward. Kind 10 holds the TaskSource in secondary
                // and the ReplyResult in tertiary, the reverse of kind 8's slot order.
                FlutterFirebaseCorePlugin.n(
                    this.primary as FlutterFirebaseCorePlugin,
                    this.secondary as ReplyResult,
                    this.tertiary as TaskSource
                )
            }

            9 -> {
                FlutterFirebaseCrashlyticsPlugin.d(
                    this.primary as FlutterFirebaseCrashlyticsPlugin,
                    this.secondary as Map<*, *>,
                    this.tertiary as TaskSource
                )
            }

            10 -> {
                FlutterFirebaseCrashlyticsPlugin.a(
                    this.primary as FlutterFirebaseCrashlyticsPlugin,
                    this.secondary as TaskSource,
                    this.tertiary as ReplyResult
                )
            }

            11 -> {
                WebViewClientProxyApi.WebViewClientImpl.e(
                    this.primary as WebViewClientProxyApi.WebViewClientImpl,
                    this.secondary as WebView,
                    this.tertiary as WebResourceRequest
                )
            }

            12 -> {
                WebViewClientProxyApi.WebViewClientImpl.s(
                    this.primary as WebViewClientProxyApi.WebViewClientImpl,
                    this.secondary as WebView,
                    this.tertiary as ClientCertRequest
                )
            }

            13 -> {
                NdkScopeObserver.h(
                    this.primary as NdkScopeObserver,
                    this.secondary as ByteArray,
                    this.tertiary as String
                )
            }

            14 -> {
                PixelCopyStrategy.a(
                    this.primary as PixelCopyStrategy,
                    this.secondary as View,
                    this.tertiary as List<*>
                )
            }

            15 -> {
                // Here the primary slot holds a Runnable, not the object whose method is called.
                ExecutorsKt.a(
                    this.primary as Runnable,
                    this.secondary as SentryOptions,
                    this.tertiary as String
                )
            }

            16 -> {
                PersistableLinkedList.a(
                    this.primary as PersistableLinkedList,
                    this.secondary as ReplayRecording,
                    this.tertiary as ReplayCache
                )
            }

            17 -> {
                PersistingScopeObserver.b(
                    this.primary as PersistingScopeObserver,
                    this.secondary as SpanContext,
                    this.tertiary as IScope
                )
            }

            else -> {
                // Every kind not matched above, including values above 17 and negative values,
                // runs this branch.
                ExternalParser.c(
                    this.primary as ExternalParser,
                    this.secondary as InputStream,
                    this.tertiary as Metadata
                )
            }
        }
    }
}

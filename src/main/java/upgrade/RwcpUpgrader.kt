package upgrade

import android.os.Handler
import android.util.SparseArray
import gaia.GAIACommand
import gaia.GaiaPacket
import java.util.LinkedList
import vmu.packet.RwcpTransferState
import vmu.packet.VmuPacketReader

/**
 * GAIA side of a VM upgrade: builds and sends commands and acknowledgements, and owns the VMU
 * state (transferState). DispatchRunnable kind 1 hands it the device's GAIA packets.
 */
class RwcpUpgrader(val listener: RwcpListener) {
    companion object {
        /** Commands whose acknowledgements are handled: RWCP mode, versions, VM upgrade. */
        private val RESPONSES = setOf(558, 686, 768, 772, 1600, 1601, 1602)
    }

    val handler: Handler = listener.worker
    val transferState = RwcpTransferState(this)
    /** RWCP asked for (set before command 558) and kept while the device allows it. */
    var rwcpEnabled = false
    /** GAIA payload bytes one write carries: the default ATT MTU 23 less 3 (ATT) and 4 (GAIA). */
    var payloadSize = 16
    /** Delayed upgrade steps by kind, so a closed VM upgrade link can drop them. */
    val pendingTasks = SparseArray<LinkedList<Runnable>>()

    fun isResponse(commandId: Int): Boolean = commandId in RESPONSES

    fun buildPacket(command: Int): GAIACommand = GAIACommand(command)

    fun send(command: GAIACommand, viaRwcp: Boolean = false): Boolean =
        listener.sendGaiaCommand(command.toBytes(), viaRwcp)

    fun sendAck(packet: GaiaPacket, status: Int) {
        send(GAIACommand(packet.getCommandId() or 0x8000, byteArrayOf(status.toByte())))
    }

    fun post(kind: Int, task: Runnable, delayMs: Long) {
        synchronized(this) {
            val tasks = pendingTasks.get(kind) ?: LinkedList<Runnable>().also { pendingTasks.put(kind, it) }
            tasks.add(task)
        }
        handler.postDelayed(task, delayMs)
    }

    /**
     * Reports the error (a board error carries its VMU code as protocolCode), ends the upgrade
     * as failed and aborts it on the device.
     */
    fun reportError(error: VmuPacketReader) {
        val values = HashMap<String, Any?>()
        values["code"] = "vmu_error"
        values["message"] = error.getErrorMessage()
        if (error.position == 3) values["protocolCode"] = error.limit
        listener.broadcastEvent("error", values)
        listener.sendFinished(false)
        transferState.abort()
    }
}

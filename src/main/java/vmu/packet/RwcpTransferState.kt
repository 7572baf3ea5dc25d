package vmu.packet

import com.drasavel.ota_upgrade_plugin.OtaUpgradeService
import gaia.GAIACommand
import java.io.File
import java.security.MessageDigest
import logging.StatusLogger
import transfer.TransferRequest
import upgrade.RwcpUpgrader
import vmupacket.VmuResponse

/**
 * The VMU upgrade on the device side of GAIA command 1602: sync, start, the file's data (over RWCP
 * when rwcpEnabled), validation, the transfer-complete reboot, commit and completion.
 * Confirmation steps are announced as confirmRequired and answered when autoConfirm is on.
 */
class RwcpTransferState(val upgrader: RwcpUpgrader) {
    companion object {
        const val START_REQ = 0x01
        const val START_CFM = 0x02
        const val DATA_BYTES_REQ = 0x03
        const val DATA = 0x04
        const val ABORT_REQ = 0x07
        const val ABORT_CFM = 0x08
        const val TRANSFER_COMPLETE_IND = 0x0B
        const val TRANSFER_COMPLETE_RES = 0x0C
        const val IN_PROGRESS_RES = 0x0D
        const val COMMIT_REQ = 0x0F
        const val COMMIT_CFM = 0x10
        const val ERROR_WARN_IND = 0x11
        const val COMPLETE_IND = 0x12
        const val SYNC_REQ = 0x13
        const val SYNC_CFM = 0x14
        const val START_DATA_REQ = 0x15
        const val IS_VALIDATION_DONE_REQ = 0x16
        const val IS_VALIDATION_DONE_CFM = 0x17
        const val ERROR_WARN_RES = 0x1F

        /** Warnings the user can accept: the device holds another file's partial upgrade, or a low battery. */
        const val WARN_SYNC_ID_IS_DIFFERENT = 0x81
        const val ERROR_BATTERY_LOW = 0x21
    }

    /** The VM upgrade link is up (1600 acknowledged) and not closed or lost with the connection. */
    var active = false
    /** An upgrade is under way on the device, across its reboot. */
    var isUpgrading = false
    var file: File? = null
    var fileBytes: ByteArray? = null
    var rwcpEnabled = false
    /** VMU data bytes per packet (the DATA flag byte included). */
    var maxPacketSize = 8
    /** Next file offset to send. */
    var startOffset = 0
    /** File bytes sent since the last (re)start. */
    var bytesSent = 0
    /** Bytes the current DATA_BYTES_REQ still wants. */
    var bytesToSend = 0
    /** An abort is being done to start again (the device held another file's upgrade). */
    var restartPending = false
    /** Where the device resumes: 0 data, 1 validation, 2 transfer complete, 3 in progress, 4 commit. */
    var resumePoint = 0
    private var lastPacketSent = false
    private var validationRequested = false
    private var awaitingDataAck = false
    private var warningCode = 0

    private val listener get() = upgrader.listener

    /** Starts on a VM upgrade link that was just opened. */
    fun startUpgrade() {
        val bytes = fileBytes
        if (bytes == null || bytes.isEmpty()) {
            reportError(VmuPacketReader(6))
            return
        }
        isUpgrading = true
        restartUpgrade()
    }

    /** (Re)opens the VMU exchange: SYNC_REQ with the file id, the last 4 bytes of its MD5. */
    fun restartUpgrade() {
        val bytes = fileBytes ?: return
        active = true
        rwcpEnabled = upgrader.rwcpEnabled
        lastPacketSent = false
        validationRequested = false
        awaitingDataAck = false
        val md5 = MessageDigest.getInstance("MD5").digest(bytes)
        sendRequest(TransferRequest(SYNC_REQ, md5.copyOfRange(12, 16)), false)
    }

    /** Sends a VMU packet in command 1602; data packets go over RWCP when it is on. */
    fun sendRequest(request: TransferRequest, viaRwcp: Boolean) {
        upgrader.send(GAIACommand(1602, request.toBytes()), viaRwcp && rwcpEnabled)
    }

    fun receiveVmuPacket(response: VmuResponse) {
        val data = response.data
        when (response.opCode) {
            SYNC_CFM -> {
                if (!hasData(response, 1)) return
                resumePoint = response.u8(0)
                listener.broadcastEvent("resumePoint", mapOf("point" to resumePoint))
                UpgradeStartTask(this, 0).run()
            }
            START_CFM -> {
                if (!hasData(response, 1)) return
                if (response.u8(0) != 0) {
                    reportError(VmuPacketReader(1))
                    return
                }
                resume()
            }
            DATA_BYTES_REQ -> {
                if (!hasData(response, 8)) return
                val size = fileBytes?.size ?: return
                startOffset = minOf(startOffset + response.u32(4), size)
                bytesToSend = minOf(response.u32(0), size - startOffset)
                // Over RWCP the whole request is queued at once; plain writes go one per acknowledgement.
                do sendNextData() while (rwcpEnabled && bytesToSend > 0)
            }
            IS_VALIDATION_DONE_CFM -> {
                val delay = if (data.size >= 2) response.u16(0).toLong() else 0L
                upgrader.post(1, UpgradeStartTask(this, 1), delay)
            }
            TRANSFER_COMPLETE_IND -> {
                resumePoint = 2
                askConfirmation(1)
            }
            COMMIT_REQ -> {
                resumePoint = 4
                askConfirmation(2)
            }
            ERROR_WARN_IND -> {
                if (!hasData(response, 2)) return
                val code = response.u16(0)
                warningCode = code
                when (code) {
                    WARN_SYNC_ID_IS_DIFFERENT -> askConfirmation(4)
                    ERROR_BATTERY_LOW -> askConfirmation(5)
                    else -> {
                        sendErrorResponse()
                        reportError(VmuPacketReader(code, 0))
                    }
                }
            }
            COMPLETE_IND -> {
                isUpgrading = false
                active = false
                listener.logMessage("upgrade complete")
                listener.sendFinished(true)
                upgrader.send(upgrader.buildPacket(1601))
            }
            ABORT_CFM -> {
                if (restartPending) {
                    restartPending = false
                    startUpgrade()
                } else {
                    active = false
                    upgrader.send(upgrader.buildPacket(1601))
                }
            }
            else -> StatusLogger.logOpCode(response.opCode)
        }
    }

    /**
     * A 1602 write was acknowledged, or an RWCP session delivered all it held: the next plain data
     * packet goes out, and once the last one is through the device is asked about validation.
     */
    fun onTransferComplete() {
        if (!isUpgrading) return
        val bytes = fileBytes ?: return
        if (awaitingDataAck) {
            awaitingDataAck = false
            listener.broadcastEvent("progress", mapOf("progress" to startOffset.toDouble() / bytes.size))
            if (bytesToSend > 0) {
                sendNextData()
                return
            }
        }
        if (lastPacketSent && !validationRequested) {
            validationRequested = true
            listener.logMessage("file sent: $bytesSent bytes")
            UpgradeStartTask(this, 1).run()
        }
    }

    /** Ends the upgrade: the device is asked to abort while the VM upgrade link is up. */
    fun abort() {
        restartPending = false
        if (!active || !listener.connected) {
            isUpgrading = false
            listener.onAbortStarted(false)
            return
        }
        sendAbort()
        listener.onAbortStarted(true)
    }

    fun reportError(error: VmuPacketReader) {
        upgrader.reportError(error)
    }

    /** START_CFM: carries on from where the device stands. */
    private fun resume() {
        when (resumePoint) {
            0 -> sendRequest(TransferRequest(START_DATA_REQ), false)
            1 -> UpgradeStartTask(this, 1).run()
            2 -> askConfirmation(1)
            3 -> askConfirmation(3)
            4 -> askConfirmation(2)
        }
    }

    /** One DATA packet from startOffset: a last-packet flag byte, then up to maxPacketSize - 1 bytes. */
    private fun sendNextData() {
        val bytes = fileBytes ?: return
        val size = minOf(maxPacketSize - 1, bytesToSend)
        val last = startOffset + size >= bytes.size
        val packet = ByteArray(size + 1)
        packet[0] = if (last) 1 else 0
        System.arraycopy(bytes, startOffset, packet, 1, size)
        startOffset += size
        bytesSent += size
        bytesToSend = if (last) 0 else bytesToSend - size
        lastPacketSent = last
        if (rwcpEnabled) {
            listener.progressQueue.add(startOffset.toDouble() / bytes.size)
        } else {
            awaitingDataAck = true
        }
        sendRequest(TransferRequest(DATA, packet), true)
    }

    /**
     * Announces a confirmation (type: OtaUpgradeService.stageName). Without autoConfirm nothing
     * answers it, as the plugin has no confirm call: the device waits until abort or disconnect.
     */
    private fun askConfirmation(type: Int) {
        val auto = listener.autoConfirm
        listener.broadcastEvent(
            "confirmRequired",
            mapOf("confirmType" to OtaUpgradeService.stageName(type), "confirmTypeCode" to type, "autoConfirm" to auto),
        )
        if (auto) confirm(type)
    }

    private fun confirm(type: Int) {
        when (type) {
            1 -> {
                // The device reboots into the new image; the link drops and is reconnected.
                listener.logMessage("transfer complete, device rebooting")
                sendRequest(TransferRequest(TRANSFER_COMPLETE_RES, byteArrayOf(0)), false)
            }
            2 -> sendRequest(TransferRequest(COMMIT_CFM, byteArrayOf(0)), false)
            3 -> sendRequest(TransferRequest(IN_PROGRESS_RES, byteArrayOf(0)), false)
            4 -> {
                // The device's other upgrade is dropped and this file starts over after ABORT_CFM.
                sendErrorResponse()
                sendAbort()
                restartPending = true
            }
            5 -> sendErrorResponse()
        }
    }

    private fun sendAbort() {
        isUpgrading = false
        sendRequest(TransferRequest(ABORT_REQ), false)
    }

    private fun sendErrorResponse() {
        sendRequest(TransferRequest(ERROR_WARN_RES, byteArrayOf((warningCode shr 8).toByte(), warningCode.toByte())), false)
    }

    /** A packet shorter than its fields is reported as missing parameters. */
    private fun hasData(response: VmuResponse, size: Int): Boolean {
        if (response.data.size >= size) return true
        reportError(VmuPacketReader(2))
        return false
    }
}

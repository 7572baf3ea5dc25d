package com.drasavel.ota_upgrade_plugin

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import com.qualcomm.qti.libraries.vmupgrade.packet.VMUException
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowSystemClock
import ota.ble.WriteChrOp
import ota.upgrade.dispatch.DispatchRunnable
import rwcp.RwcpSender
import upgrade.RwcpUpgrader
import vmu.packet.VmuPacketReader
import vmupacket.VmuResponse

/**
 * The rules the gaiaVmu sessions rest on: GAIA frames and their acknowledgements, VMU packets and
 * error messages, the RWCP window, and the GATT op queue. Without a gatt the service keeps what it
 * would write in its queue, which is read here.
 */
@RunWith(RobolectricTestRunner::class)
class GaiaRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gaiaService = BluetoothGattService(OtaUpgradeService.gaiaServiceUuid, 0)
    private val service = Robolectric.buildService(OtaUpgradeService::class.java).create().get().apply {
        // The worker runs only when idled, so each step is seen whole.
        shadowOf(workerThread.looper).pause()
        rwcpUpgrader = RwcpUpgrader(this)
        rwcpSender = RwcpSender(this)
        commandCharacteristic = chr(OtaUpgradeService.commandCharacteristicUuid)
        notifyCharacteristic = chr(OtaUpgradeService.notifyCharacteristicUuid)
        responseCharacteristic = chr(OtaUpgradeService.responseCharacteristicUuid)
    }

    private fun chr(uuid: java.util.UUID) = BluetoothGattCharacteristic(uuid, 0x0C, 0x10).also { gaiaService.addCharacteristic(it) }
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private fun fromDevice(chr: BluetoothGattCharacteristic?, vararg b: Int) = DispatchRunnable(chr, service, bytes(*b), 1).run()
    private fun gaia(vararg b: Int) = fromDevice(service.notifyCharacteristic, 0, 0x0A, *b)
    private fun rwcp(type: Int, sequence: Int) = fromDevice(service.responseCharacteristic, (type shl 6) or sequence)
    private fun events(type: String) = shadowOf(app).broadcastIntents.filter { it.getStringExtra("type") == type }
    private fun advance(ms: Long) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        shadowOf(service.workerThread.looper).idle()
    }

    /** What the service handed to the GATT queue since the last call. */
    private fun written(): List<ByteArray> = service.gattOpQueue.map { (it as WriteChrOp).value }.also { service.gattOpQueue.clear() }
    private fun headers() = written().map { it[0].toInt() and 0xFF }

    @Test
    fun gaiaFramesAreParsedAndAnsweredByStatus() {
        // Shorter than the 4-byte header: dropped without a reply.
        fromDevice(service.notifyCharacteristic, 0, 0x0A, 0x01)
        assertEquals(0, written().size)
        // A request the app does not handle gets status 1 (not supported); a VMU event without
        // payload gets 5 (invalid parameter).
        gaia(0x01, 0x23)
        gaia(0x40, 0x03)
        assertEquals(listOf(bytes(0, 0x0A, 0x81, 0x23, 1), bytes(0, 0x0A, 0xC0, 0x03, 5)).map { it.toList() }, written().map { it.toList() })
        // Version answers: API with its minor numbers, application version in hex without 0xFF.
        gaia(0x83, 0x00, 0, 3, 2, 1, 0)
        gaia(0x83, 0x04, 0, 1, 2, 0xFF, 0x0A)
        assertEquals("3.2 (API: 1.0)", events("apiVersion").single().getStringExtra("version"))
        assertEquals("01.02.0A", events("version").single().getStringExtra("version"))
        // An acknowledgement of a command the app never sends is dropped.
        gaia(0x81, 0x23, 0)
        assertEquals(0, written().size)
        // A status outside 0..7 is a failure: refused RWCP mode turns RWCP off, a refused VM
        // upgrade connect is closed with 1601.
        gaia(0x82, 0x2E, 0xFF)
        assertEquals(false, service.useRwcp)
        assertEquals("RWCP not supported", events("log").last().getStringExtra("message"))
        gaia(0x86, 0x40, 1)
        assertArrayEquals(bytes(0, 0x0A, 0x06, 0x41), written().single())
    }

    @Test
    fun vmuPacketsAndTheirErrors() {
        assertThrows(VMUException::class.java) { VmuResponse(bytes(0x03, 0, 5, 1)) }
        val request = VmuResponse(bytes(0x03, 0, 8, 0, 0, 1, 0, 0, 0, 0, 2))
        assertEquals(listOf(0x03, 256, 2), listOf(request.opCode, request.u32(0), request.u32(4)))
        assertEquals(
            "An error occurs on the board during the upgrade process.\n\t- Received error code: 0x0021\n\t- Received error message: Error: battery low (33)",
            VmuPacketReader(0x21, 0).errorMessage,
        )
        assertTrue(VmuPacketReader(200, 0).errorMessage.endsWith("Unknown return code (200)"))
        assertEquals("The provided file is empty or does not exist.", VmuPacketReader(6).errorMessage)
        val state = service.rwcpUpgrader!!.transferState
        state.isUpgrading = true
        // A warning the user may accept (battery low) asks for confirmation and is answered, no error.
        gaia(0x40, 0x03, 0x12, 0x11, 0, 2, 0, 0x21)
        assertEquals("batteryOkay", events("confirmRequired").single().getStringExtra("confirmType"))
        assertArrayEquals(bytes(0, 0x0A, 0x06, 0x42, 0x1F, 0, 2, 0, 0x21), written().last())
        // A VMU packet whose length does not match ends the upgrade.
        gaia(0x40, 0x03, 0x12, 0x14, 0, 9)
        val error = events("error").single()
        assertEquals("vmu_error", error.getStringExtra("code"))
        assertTrue(error.getStringExtra("message")!!.startsWith("An Exception has occurred: "))
        assertEquals(false, events("finished").single().getBooleanExtra("success", true))
    }

    @Test
    fun rwcpKeepsItsWindowWrapsSequencesAndResends() {
        val sender = service.rwcpSender!!
        sender.nextSequence = 60
        repeat(20) { service.sendGaiaCommand(bytes(it), true) }
        assertEquals(listOf(0x40 or 60), headers())
        // SYN_ACK: the initial window of 15 data segments goes out, sequences wrapping after 63.
        rwcp(1, 60)
        val first = written()
        assertEquals((61..75).map { it % 64 }, first.map { it[0].toInt() })
        assertEquals((0..14).toList(), first.map { it[1].toInt() })
        // A cumulative DATA_ACK across the wrap frees 5 credits for the 5 frames left.
        rwcp(0, 1)
        assertEquals((12..16).toList(), headers())
        // No acknowledgement in time: everything outstanding again, with a doubled timeout.
        advance(RwcpSender.DATA_TIMEOUT_MS)
        assertEquals((2..16).toList(), headers())
        assertEquals(2 * RwcpSender.DATA_TIMEOUT_MS, sender.delayMs)
        // GAP after 5: the window halves and what follows 5 is sent again.
        rwcp(3, 5)
        assertEquals(8, sender.window)
        assertEquals((6..16).toList(), headers())
        // All acknowledged: RST; its RST_ACK ends the session.
        rwcp(0, 16)
        assertEquals(listOf(0x80 or 17), headers())
        rwcp(2, 17)
        assertEquals(0, sender.state)
    }

    @Test
    fun gattQueueRetriesAStartThatFailsThenGivesUp() {
        val adapter = (app.getSystemService("bluetooth") as BluetoothManager).adapter
        val gatt = ShadowBluetoothGatt.newInstance(adapter.getRemoteDevice("00:11:22:33:44:55"))
        shadowOf(gatt).setGattCallback(service.gattCallback)
        service.gatt = gatt
        // One op at a time: the second waits until the first has completed.
        service.sendGaiaCommand(bytes(0, 0x0A, 0x03, 0x00), false)
        service.sendGaiaCommand(bytes(0, 0x0A, 0x03, 0x04), false)
        assertArrayEquals(bytes(0, 0x0A, 0x03, 0x00), shadowOf(gatt).latestWrittenBytes)
        assertEquals(1, service.gattOpQueue.size)
        advance(0)
        assertArrayEquals(bytes(0, 0x0A, 0x03, 0x04), shadowOf(gatt).latestWrittenBytes)
        // A write that does not start is tried again 12 ms later.
        shadowOf(gatt).setWriteCharacteristicResult(1)
        service.sendGaiaCommand(bytes(0, 0x0A, 0x06, 0x40), false)
        advance(24)
        shadowOf(gatt).setWriteCharacteristicResult(0)
        advance(12)
        assertArrayEquals(bytes(0, 0x0A, 0x06, 0x40), shadowOf(gatt).latestWrittenBytes)
        // A write that never starts is given up after 10 retries: error, link closed, service stopped.
        shadowOf(gatt).setWriteCharacteristicResult(1)
        service.sendGaiaCommand(bytes(0, 0x0A, 0x02, 0x2E, 1), false)
        repeat(9) { advance(12) }
        assertTrue(events("error").isEmpty())
        advance(12)
        assertTrue(events("error").single().getStringExtra("message")!!.startsWith("failed to start op: writeChr("))
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}

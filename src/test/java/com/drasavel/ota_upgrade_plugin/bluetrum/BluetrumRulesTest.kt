/*
 * Checks the parts under a Bluetrum session one at a time: BluetrumFrameParser's framing and error
 * codes, BluetrumPacketBuilder's byte layouts and size limits, and FirmwareReader's walk through
 * blocks and its checks. It also checks that BleTransport and BluetrumSppTransport each refuse a
 * second write while one is pending. The transport test runs on Robolectric shadows, idling the
 * main looper and advancing its clock by hand.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import ota.device.BluetrumDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The rules the Bluetrum sessions rest on: frames, packet and block sizes, the firmware file, one write at a time. */
@RunWith(RobolectricTestRunner::class)
class BluetrumRulesTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private fun file(bytes: ByteArray) = File.createTempFile("firmware", ".bin").apply { writeBytes(bytes) }.path
    /**
     * single() also fails the test if the chunk yields no frame or more than one.
     */
    private fun errorOf(parser: BluetrumFrameParser, vararg b: Int) = (parser.parse(bytes(*b)).single() as BluetrumErrorFrame).code

    @Test
    fun parserJoinsSplitFramesAndNamesEachError() {
        val parser = BluetrumFrameParser(17)
        // Two bytes are not a whole frame, so nothing comes out yet; the parser keeps them, and
        // the 0x00 at the start of the next chunk completes a status frame.
        assertEquals(emptyList<BluetrumMessage>(), parser.parse(bytes(0x90, 1)))
        // The trailing 0x92 stays buffered and heads the TLV answer that is parsed after
        // expectResponses(5).
        val frames = parser.parse(bytes(0x00, 0x91, 2, 1, 0x34, 0x12, 0x92)).map { (it as BluetrumResponseFrame).response }
        assertEquals(BluetrumStatus(1, 0), frames[0])
        assertArrayEquals(bytes(0x34, 0x12), (frames[1] as BluetrumInfo).value)
        // A TLV answer is read against the types asked for, then the expectation is used up.
        parser.expectResponses(5)
        val tlv = parser.parse(bytes(3, 5, 6, 1, 2, 3, 4, 5, 6)).single() as BluetrumResponseFrame
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), (tlv.response as BluetrumTlvInfo).values[5])
        // The expectation was used up by the previous answer, so a second TLV answer has nothing
        // to be read against.
        assertEquals(BluetrumParseErrorCode.MISSING_TLV_EXPECTATION, errorOf(parser, 0x92, 3, 5, 6))
        assertEquals(BluetrumParseErrorCode.UNKNOWN_COMMAND, errorOf(parser, 0x55, 0, 0))
        assertEquals(BluetrumParseErrorCode.UNKNOWN_INFO_TYPE, errorOf(parser, 0x91, 0, 9))
        parser.expectResponses(1, 3)
        // Type 4 was not among the types asked for; further down, a type 1 record with length 3 is
        // also INVALID_TLV.
        assertEquals(BluetrumParseErrorCode.INVALID_TLV, errorOf(parser, 0x92, 0, 4, 2, 0, 0))
        parser.expectResponses(1)
        assertEquals(BluetrumParseErrorCode.INVALID_TLV, errorOf(parser, 0x92, 0, 1, 3, 0, 0, 0))
        assertEquals(BluetrumParseErrorCode.FRAME_TOO_LARGE, errorOf(BluetrumFrameParser(13), 0x91, 0, 2))
        // After an error the rest of the chunk is dropped and parsing starts afresh.
        assertEquals(2, parser.parse(bytes(0x55, 0x90, 0, 0)).size + parser.parse(bytes(0x90, 0, 0)).size)
    }

    @Test
    fun packetsAndBlocksKeepTheirSizes() {
        val builder = BluetrumPacketBuilder()
        // Layout: opcode, sequence, then each requested type followed by a zero byte. The sequence
        // rises with each packet built: 0, then 1 for the block start, then 2.
        assertArrayEquals(bytes(0x92, 0, 1, 0, 3, 0), builder.buildInfoRequest(1, 3))
        // 0xA0, sequence 1, address 16 and length 1024 as little-endian 32-bit values, then the
        // payload.
        assertArrayEquals(bytes(0xA0, 1, 0x10, 0, 0, 0, 0, 4, 0, 0, 7), builder.buildBlockStart(16, 1024, bytes(7)))
        assertArrayEquals(bytes(0x20, 2, 7), builder.buildDataPacket(bytes(7)))
        // 517 bytes is the largest packet: 507 after a block start's header, 515 after a continuation's.
        assertEquals(517, builder.buildBlockStart(0, 600, ByteArray(507)).size)
        assertThrows(IllegalArgumentException::class.java) { builder.buildBlockStart(0, 600, ByteArray(508)) }
        assertThrows(IllegalArgumentException::class.java) { builder.buildDataPacket(ByteArray(516)) }
        assertThrows(IllegalArgumentException::class.java) { builder.buildBlockStart(0xFFFF_FFFFL, 2, bytes(1)) }
        // Blocks of the device's length from its address, each opening with what fits after the header.
        val reader = FirmwareReader(file(ByteArray(1000)))
        // A packet of 110 leaves 110 - 10 = 100 bytes for the block start; blocks are 400 long and
        // start at offset 100.
        reader.configure(110, 100, 400)
        assertEquals(listOf(100L, 400L, 100), reader.nextBlock().let { listOf(it.address, it.length, it.payload.size.toLong()) })
        reader.readChunk(300)
        // Reading the other 300 bytes finishes the first block, so the next one starts at 100 +
        // 400 = 500.
        assertEquals(listOf(500L, 400L, 100), reader.nextBlock().let { listOf(it.address, it.length, it.payload.size.toLong()) })
        reader.readChunk(300)
        // After the block ending at 900, a 1000-byte file has only 100 bytes left, so the last
        // block is shorter.
        assertEquals(100L, reader.nextBlock().length)
    }

    @Test
    fun firmwareReaderLimits() {
        assertThrows(IllegalArgumentException::class.java) { FirmwareReader(file(ByteArray(0))) }
        val image = "POT".toByteArray() + ByteArray(97)
        val reader = FirmwareReader(file(image))
        assertTrue(reader.hasMagic)
        assertFalse(FirmwareReader(file(ByteArray(2))).hasMagic)
        // The checksum is the first four bytes of the MD5 of the whole file.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(image).copyOf(4), reader.computeChecksum())
        // nextBlock needs configure first.
        assertThrows(IllegalStateException::class.java) { reader.nextBlock() }
        // 10 leaves no room for payload after the block header, 518 is over 517, and offset 100
        // equals the size of this 100-byte file.
        for ((packet, offset) in listOf(10 to 0L, 518 to 0L, 11 to 100L)) {
            assertThrows(IllegalArgumentException::class.java) { reader.configure(packet, offset, 50) }
        }
        reader.configure(11, 0, 50)
        // A packet of 11 carries only one byte of the 50-byte block, so that block is still open.
        reader.nextBlock()
        // The next block waits until this one has been read to its end.
        assertThrows(IllegalStateException::class.java) { reader.nextBlock() }
    }

    @Test
    fun eachTransportCarriesOneWriteAtATime() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val main = Handler(Looper.getMainLooper())
        val results = ArrayList<Any?>()
        val callback = object : BluetrumCallback {
            override fun onResult(bluetrumResult: Any?) { results += "connected" }
            override fun onError(th: Throwable) = Unit
            override fun onData(bArr: ByteArray) = Unit
        }
        // Records the failure message, or "written" once the write completes.
        fun write(t: BluetrumTransport, size: Int) = t.sendCommand(ByteArray(size)) { results += it.exceptionOrNull()?.message ?: "written" }
        // Advances real time and the shadow clock by 1 ms each, then runs the main-thread work
        // that is due.
        fun step() { Thread.sleep(1); ShadowSystemClock.advanceBy(Duration.ofMillis(1)); shadowOf(Looper.getMainLooper()).idle() }
        // The SPP threads run in real time; a broken transport fails the asserts below, not hangs.
        fun until(done: () -> Boolean) { var steps = 0; while (!done() && steps++ < 10_000) step() }

        // A silent device lets the GATT connection and setup finish but answers nothing, so only
        // the transport's own results appear.
        BluetrumDevice(BluetrumOtaTest.ID, "ble", "silent")
        val ble = BleTransport(app, BluetrumOtaTest.ID, main).apply { setCallback(callback) }
        shadowOf(Looper.getMainLooper()).idle()
        // 244 is MTU 247 minus 3, the largest write allowed. The second and third writes are
        // refused at once, before the first completes on idle.
        write(ble, 244)
        write(ble, 1)
        write(ble, 245)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("connected", "Another BLE write is in progress", "BLE write size 245 is outside 1..244", "written"), results)

        results.clear()
        val adapter = (app.getSystemService("bluetooth") as BluetoothManager).adapter
        val classic = adapter.getRemoteDevice(BluetrumDevice.CLASSIC)
        shadowOf(classic).setBondState(BluetoothDevice.BOND_BONDED)
        // 15 is the inter-packet delay in milliseconds that the timing assert below measures.
        val spp = BluetrumSppTransport(app, classic, main, 15).apply { setCallback(callback) }
        until { results.isNotEmpty() }
        val start = SystemClock.uptimeMillis()
        write(spp, 517)
        write(spp, 1)
        until { results.size >= 3 }
        // The write is done once the socket took it and the inter-packet delay has passed.
        assertTrue(SystemClock.uptimeMillis() - start >= 15)
        assertEquals(listOf("connected", "Another SPP write is in progress", "written"), results)
        // Only the first write's 517 bytes reached the socket; the refused write sent nothing.
        assertEquals(517, shadowOf(spp.socket!!).outputStreamSink.available())
    }
}

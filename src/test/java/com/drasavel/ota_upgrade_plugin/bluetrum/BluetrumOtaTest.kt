/*
 * Runs whole bluetrumAb upgrades through the plugin's method channel against a BluetrumDevice on
 * Robolectric's Bluetooth shadows, then checks the states, events and bytes that reached the
 * device. Each test calls upgrade, which builds the device with one behaviour, calls startUpgrade
 * and advances the host until the session should be over. The device must exist before
 * startUpgrade, because its constructor installs the GATT connection interceptor that the app's
 * connect reaches. assertEnded then checks the finished and error events and that the service has
 * stopped.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum

import java.io.File
import ota.device.BluetrumDevice
import ota.example.Host
import ota.example.assertEnded
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** bluetrumAb sessions started through the plugin's channels against the Bluetrum device stand-in. */
@RunWith(RobolectricTestRunner::class)
class BluetrumOtaTest {
    private val host = Host().apply { grantBluetooth(); listen() }
    /**
     * Three thousand bytes make blocks of 1024, 1024 and 952 bytes, so the last block is short;
     * the varying pattern makes a misplaced byte fail assertArrayEquals.
     */
    private val image = ByteArray(3000) { (it * 7 + 3).toByte() }

    private fun file(bytes: ByteArray) = File.createTempFile("firmware", ".bin").apply { writeBytes(bytes) }.path

    /**
     * ms is host time to run over BLE, or the budget for the SPP loop; startupMs is passed on as
     * startupTimeoutMs.
     */
    private fun upgrade(behaviour: String = "ok", transport: String = "ble", path: String = file(image), ms: Long = 4000, startupMs: Int = 30000): BluetrumDevice {
        val device = BluetrumDevice(ID, transport, behaviour)
        val args = mapOf("protocol" to "bluetrumAb", "transport" to transport, "deviceId" to ID, "filePath" to path, "startupTimeoutMs" to startupMs)
        assertEquals(listOf("success", null), host.call("startUpgrade", args))
        // Over SPP the app's and the device's threads run in real time: give them some per step,
        // and on a slow machine more steps, until the session has finished.
        if (transport == "spp") {
            // For example, 4000 ms gives a budget of 20000, so up to 2000 steps of 10 ms of host
            // time, each with 1 ms of real sleep. The loop stops early once a finished event
            // arrives.
            var left = ms * 5
            while (left > 0 && host.events("finished").isEmpty()) { host.run(10); Thread.sleep(1); left -= 10 }
        } else host.run(ms)
        return device
    }



    @Test
    fun bleUpgradeSendsTheFileInMtuSizedPackets() {
        val device = upgrade()
        host.assertEnded(true)
        assertEquals("finished", host.states().last())
        assertEquals("1.2.3.4", host.events("version").last()["version"])
        // Progress is reported before each block: 0 of 3000, then 1024/3000 = 34.1 and 2048/3000 =
        // 68.3, cut to 34 and 68.
        assertEquals(listOf(0.0, 34.0, 68.0), host.events("progress").map { it["progress"] })
        assertArrayEquals(image, device.received)
        // MTU 247 leaves 244 bytes a write; the packets of a 1024-byte block stop at its end.
        assertEquals(listOf(244, 244, 244, 244, 66), device.packets.take(5))
        // In the last 952-byte block, 234 + 242 + 242 = 718 bytes leave 234 bytes, sent as a
        // 236-byte continuation.
        assertEquals(236, device.packets.last())
    }

    @Test
    fun firmwareWithMagicEndsWaitingForReboot() {
        // The "POT" prefix makes the file report magic, so no finished event comes and the session
        // stays waiting for reboot.
        upgrade(path = file("POT".toByteArray() + image))
        host.assertEnded(null)
        assertEquals("waiting_for_reboot", host.states().last())
    }

    @Test
    fun sppUpgradeRunsOverTheBondedClassicDevice() {
        val device = upgrade(transport = "spp")
        host.assertEnded(true)
        assertTrue(host.states().containsAll(listOf("checking_pairing", "transferring", "finished")))
        assertTrue(host.events("finished").all { it["transport"] == "spp" })
        assertArrayEquals(image, device.received)
    }

    @Test
    fun sppToAnUnbondedDeviceAsksForPairing() {
        upgrade("unbonded", "spp")
        host.assertEnded(false)
        assertEquals(listOf(BluetrumDevice.CLASSIC), host.events("pairingRequired").map { it["address"] })
    }

    @Test
    fun refusedUpdateFails() {
        upgrade("refuse")
        host.assertEnded(false, "refused_by_device")
    }

    @Test
    fun twsPeerNotReadyFails() {
        upgrade("tws")
        host.assertEnded(false, "tws_disconnected")
    }

    @Test
    fun pauseThenContinueResumesWhereTheDeviceStopped() {
        val device = upgrade("pause")
        host.assertEnded(true)
        assertTrue(host.states().containsAll(listOf("paused", "continuing")))
        assertArrayEquals(image, device.received)
    }

    @Test
    fun badFrameFails() {
        upgrade("badframe")
        host.assertEnded(false, "protocol_parse_error")
    }

    @Test
    fun silentDeviceTimesOutWaitingForItsAnswer() {
        // 11000 ms stays under the default 30000 ms startup timeout, so the failure can only come
        // from waiting for an answer.
        upgrade("silent", ms = 11000)
        host.assertEnded(false, "response_timeout")
    }

    @Test
    fun silentDeviceHitsTheStartupTimeout() {
        // A 5000 ms startup timeout inside a 6000 ms run fires first.
        upgrade("silent", ms = 6000, startupMs = 5000)
        host.assertEnded(false, "startup_timeout")
    }

    @Test
    fun emptyFirmwareFails() {
        upgrade(path = file(ByteArray(0)))
        host.assertEnded(false, "invalid_firmware")
    }

    @Test
    fun abortDuringTransferEndsAborted() {
        // 600 ms stops before the device's continue, which comes 1000 ms after the pause, so only
        // the first block has arrived.
        val device = upgrade("pause", ms = 600)
        assertEquals("paused", host.states().last())
        host.call("abortUpgrade")
        host.run(100)
        host.assertEnded(false)
        assertEquals(listOf("aborting", "aborted"), host.states().takeLast(2))
        assertEquals(BluetrumDevice.BLOCK, device.received.size)
    }

    @Test
    fun disconnectDuringTransferEndsDisconnected() {
        upgrade("pause", ms = 600)
        host.call("disconnect")
        host.run(100)
        host.assertEnded(false)
        assertEquals("disconnected", host.states().last())
    }

    companion object {
        /**
         * BLE address shared with BluetrumRulesTest, which builds its silent device from it.
         */
        const val ID = "00:11:22:33:44:55"
    }
}

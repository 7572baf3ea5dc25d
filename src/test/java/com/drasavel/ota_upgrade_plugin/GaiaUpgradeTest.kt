/*
 * Runs whole gaiaVmu upgrades through the host: each test makes a GaiaDevice for ID with a
 * behaviour string, starts the upgrade with the temp file holding the image, moves simulated time
 * on with host.run, then checks the events, states and status the host collected and the bytes the
 * device got. The behaviour string and the extra start arguments pick the case, from a full RWCP
 * upgrade across the reboot to errors, timeouts, aborts and a session left waiting for
 * confirmation.
 */
package com.drasavel.ota_upgrade_plugin

import java.io.File
import ota.device.GaiaDevice
import ota.example.Host
import ota.example.assertEnded
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** gaiaVmu sessions started through the plugin's channels against the GAIA device stand-in. */
@RunWith(RobolectricTestRunner::class)
class GaiaUpgradeTest {
    private val host = Host().apply { grantBluetooth(); listen() }
    /**
     * Neighbouring bytes differ by 7 and the pattern repeats only every 256 bytes, so a dropped,
     * repeated or shifted chunk makes device.received differ from image.
     */
    private val image = ByteArray(3000) { (it * 7 + 3).toByte() }
    private val path = File.createTempFile("firmware", ".bin").apply { writeBytes(image) }.path

    /**
     * Keys in extra replace the defaults because the right map of + wins, as filePath does in
     * missingFileEndsWithNoFile; startUpgrade must answer success at once, and failures show up
     * later as events.
     */
    private fun start(behaviour: String = "ok", extra: Map<String, Any?> = emptyMap()): GaiaDevice {
        val device = GaiaDevice(ID, behaviour)
        val args = mapOf("protocol" to "gaiaVmu", "transport" to "ble", "deviceId" to ID, "filePath" to path) + extra
        assertEquals(listOf("success", null), host.call("startUpgrade", args))
        return device
    }

    private fun status() = host.call("getStatus")[1] as Map<*, *>

    /**
     * Steps 10 ms at a time, at most 500 steps (5000 ms), and returns as soon as the last progress
     * reaches atLeast; it does not fail by itself if that never happens.
     */
    private fun runUntilProgress(atLeast: Double) {
        repeat(500) { if ((host.events("progress").lastOrNull()?.get("progress") as Double? ?: 0.0) >= atLeast) return; host.run(10) }
    }


    @Test
    fun upgradeOverRwcpRebootsCommitsAndFinishes() {
        val device = start()
        host.run(8000)
        host.assertEnded(true)
        assertEquals("1.2", host.events("apiVersion").last()["version"])
        assertEquals("01.02.03.04", host.events("version").last()["version"])
        val progress = host.events("progress").map { it["progress"] as Double }
        // The list equals its sorted, distinct copy only when every value is larger than the one
        // before it.
        assertEquals(progress.sorted().distinct(), progress)
        assertEquals(1.0, progress.last(), 0.0)
        assertEquals(listOf("transferComplete", "inProgress", "commit"), host.events("confirmRequired").map { it["confirmType"] })
        assertTrue(host.events("confirmRequired").all { it["autoConfirm"] == true })
        // Point 0 comes from the first sync, before any data; point 3 comes after the reboot and
        // leads to the inProgress confirmation.
        assertEquals(listOf(0, 3), host.events("resumePoint").map { it["point"] })
        // One connection before the transfer-complete reboot and one after it.
        assertEquals(2, host.states().count { it == "connected" })
        assertTrue("reconnecting" in host.states())
        assertEquals("finished", status()["state"])
        assertEquals(true, status()["finishedSuccess"])
        assertArrayEquals(image, device.received)
        // Each request of up to 1024 bytes goes in VMU data packets of 10 bytes over RWCP.
        assertEquals(103 + 103 + 96, device.rwcpPackets)
    }

    @Test
    fun withoutRwcpTheFileGoesInAcknowledgedWrites() {
        val device = start(extra = mapOf("useRwcp" to false))
        host.run(8000)
        host.assertEnded(true)
        assertTrue("enabling_rwcp" !in host.states())
        assertArrayEquals(image, device.received)
        assertEquals(0, device.rwcpPackets)
    }

    @Test
    fun deviceRefusingRwcpFallsBackToPlainWrites() {
        val device = start("norwcp")
        host.run(8000)
        host.assertEnded(true)
        assertTrue(host.events("log").any { it["message"] == "RWCP not supported" })
        assertArrayEquals(image, device.received)
        assertEquals(0, device.rwcpPackets)
    }

    @Test
    fun deviceErrorReachesFlutterWithItsCodeAndMessage() {
        start("error:0x1A")
        host.run(3000)
        host.assertEnded(false, "vmu_error")
        val error = host.events("error").single()
        // The behaviour's 0x1A is 26.
        assertEquals(26, error["protocolCode"])
        assertTrue((error["message"] as String).endsWith("Received error message: Error: SFS validation failed (26)"))
        assertEquals(26, status()["protocolCode"])
        assertEquals(false, status()["finishedSuccess"])
    }

    @Test
    fun missingFileEndsWithNoFile() {
        start(extra = mapOf("filePath" to "/missing.bin"))
        host.run(3000)
        // The file is looked for once the link is set up; the session ends before any result.
        host.assertEnded(null, "no_file")
        assertEquals(false, status()["running"])
    }

    @Test
    fun silentDeviceHitsTheStartupTimeout() {
        start("silent", mapOf("startupTimeoutMs" to 5000))
        // 4900 ms is still short of the 5000 ms timeout; the next 200 ms pass it.
        host.run(4900)
        assertTrue(host.events("error").isEmpty())
        host.run(200)
        host.assertEnded(false, "startup_timeout")
    }

    @Test
    fun abortDuringTransferEndsTheSession() {
        val device = start()
        runUntilProgress(0.3)
        assertEquals(listOf("success", null), host.call("abortUpgrade"))
        host.run(1000)
        host.assertEnded(false)
        // No transfer-complete reboot happened, so no reconnect follows the abort.
        assertEquals("aborting", host.states().last())
        assertEquals(listOf("success", false), host.call("isRunning"))
        assertTrue(device.received.size < image.size)
        assertTrue("reconnecting" !in host.states())
    }

    @Test
    fun disconnectDuringTransferEndsTheSession() {
        val device = start()
        runUntilProgress(0.3)
        assertEquals(listOf("success", null), host.call("disconnect"))
        host.run(1000)
        host.assertEnded(false)
        assertEquals("disconnected", status()["state"])
        assertTrue(device.received.size < image.size)
    }

    @Test
    fun withoutAutoConfirmTheSessionWaitsAtTransferComplete() {
        val device = start(extra = mapOf("autoConfirm" to false))
        host.run(8000)
        // The plugin has no call to confirm with: the device keeps waiting, the link stays up.
        assertEquals(listOf("transferComplete"), host.events("confirmRequired").map { it["confirmType"] })
        // The confirmation is still broadcast, with autoConfirm false, but nothing answers it.
        assertEquals(false, host.events("confirmRequired").single()["autoConfirm"])
        assertTrue(host.events("finished").isEmpty())
        assertEquals(listOf("success", true), host.call("isRunning"))
        assertEquals("upgrading", host.states().last())
        // The whole file has gone out before the device's transfer-complete indication, so only
        // the steps after it are held up.
        assertArrayEquals(image, device.received)
    }

    companion object {
        /**
         * The same address is given to GaiaDevice and as deviceId in the startUpgrade arguments.
         */
        const val ID = "00:11:22:33:44:55"
    }
}

package ota.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import com.drasavel.ota_upgrade_plugin.bluetrum.BleTransport
import com.drasavel.ota_upgrade_plugin.bluetrum.BluetrumOtaService
import com.drasavel.ota_upgrade_plugin.bluetrum.BluetrumSppTransport
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import ota.ble.ServiceGattCallback
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a Bluetrum AB earbud in OTA mode, on Robolectric's Bluetooth shadows. It answers the
 * app's frames over the GATT OTA service (ff12: notify ff14, control ff15) and, for [transport] spp,
 * the classic-address query over GATT and then the session over the RFCOMM socket. It keeps the
 * firmware bytes it receives. [behaviour]: ok, refuse, tws (peer not ready), pause (pause after the
 * first block, continue a second later), badframe (a bad frame instead of the first ack), silent
 * (connects, never answers), unbonded (spp: the classic device is not bonded).
 */
class BluetrumDevice(val address: String, val transport: String = "ble", val behaviour: String = "ok") {
    private val image = ByteArrayOutputStream()
    val received: ByteArray get() = synchronized(image) { image.toByteArray() }
    /** Sizes of the firmware packets (block starts and continuations) as they arrived. */
    val packets = ArrayList<Int>()
    private val main = Handler(Looper.getMainLooper())
    private val adapter = (RuntimeEnvironment.getApplication().getSystemService("bluetooth") as BluetoothManager).adapter
    private var send: (ByteArray) -> Unit = {}
    private var limit = MTU - 3
    private var blockLeft = 0L
    private var md5 = ByteArray(0)
    private var blocks = 0

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(::attach)
        if (transport == "spp" && behaviour != "unbonded") {
            val classic = adapter.getRemoteDevice(CLASSIC)
            shadowOf(classic).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(setOf(classic))
        }
    }

    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val service = BluetoothGattService(BleTransport.OTA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = BluetoothGattCharacteristic(BleTransport.OTA_CHARACTERISTIC_UUID, 0x10, 0x01)
        notify.addDescriptor(BluetoothGattDescriptor(BleTransport.CLIENT_CONFIG_DESCRIPTOR_UUID, 0x11))
        service.addCharacteristic(notify)
        service.addCharacteristic(BluetoothGattCharacteristic(BleTransport.OTA_CONTROL_UUID, 0x04, 0x10))
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        send = { app.onCharacteristicChanged(gatt, notify, it) }
        limit = MTU - 3
        // The device side of the link: it settles the MTU and reads each write; every other event
        // goes to the app as the shadow reports it.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, minOf(mtu, MTU), status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The app hears its write completed before any notification that answers it.
                app.onCharacteristicWrite(g, c, status)
                onBytes(c.value.copyOf())
            }
        })
        if (transport == "spp") {
            val owner = ((app as ServiceGattCallback).holder as BleTransport).context as BluetrumOtaService
            main.post { awaitSocket(owner) }
        }
        shadow.notifyConnection(address)
    }

    /**
     * Waits for the app's RFCOMM socket, then reads it and answers through it. The platform makes
     * that socket for the app and the shadows offer no hook, so it is found through the engine's
     * transport.
     */
    private fun awaitSocket(owner: BluetrumOtaService) {
        val socket = owner.engine?.let { e ->
            val field = e.javaClass.getDeclaredField("transport").apply { isAccessible = true }
            (field.get(e) as? BluetrumSppTransport)?.socket
        }
        if (socket != null && socket.isConnected) serve(socket)
        else if (owner.workerThread.isAlive) main.postDelayed({ awaitSocket(owner) }, 10)
    }

    private fun serve(socket: BluetoothSocket) {
        val shadow = shadowOf(socket)
        val feeder = shadow.inputStreamFeeder
        limit = 517
        // Once the app has closed the socket, what the device sends is lost.
        send = { runCatching { synchronized(feeder) { feeder.write(it); feeder.flush() } } }
        Thread {
            val buffer = ByteArray(2048)
            runCatching {
                while (true) {
                    val n = shadow.outputStreamSink.read(buffer)
                    if (n < 0) break
                    onBytes(buffer.copyOf(n))
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * One write over GATT, or what one read of the socket returned (whole writes, possibly several):
     * split into requests by their opcodes and, for firmware packets, by the packet size the device
     * asked for.
     */
    private fun onBytes(bytes: ByteArray) {
        var at = 0
        while (at < bytes.size) {
            val rest = bytes.size - at
            val size = when (bytes[at].toInt() and 0xFF) {
                0xCC -> 7
                0x91 -> if (bytes[at + 2].toInt() == 1) 3 else 9
                0x92 -> { var i = at + 2; while (i < bytes.size && bytes[i].toInt() in 1..6) i += 2; i - at }
                0xA0 -> 10 + minOf(packet() - 10L, le32(bytes, at + 6)).toInt()
                else -> 2 + minOf(packet() - 2L, blockLeft).toInt()
            }
            onFrame(bytes.copyOfRange(at, at + minOf(size, rest)))
            at += size
        }
    }

    private fun packet() = minOf(PAYLOAD, limit)

    private fun onFrame(frame: ByteArray) {
        val seq = frame[1]
        when (frame[0].toInt() and 0xFF) {
            0x91 -> if (frame[2].toInt() == 1) {
                answer(0x91, seq, 1, VERSION and 0xFF, VERSION shr 8)
            } else {
                md5 = frame.copyOfRange(5, 9)
                val info = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                info.putInt(received.size).putInt(BLOCK).putShort(PAYLOAD.toShort()).put(if (behaviour == "refuse") 0 else 1)
                answer(0x91, seq, 2, *info.array().map { it.toInt() and 0xFF }.toIntArray())
            }
            0x92 -> {
                val records = ArrayList<Int>()
                for (i in 2 until frame.size step 2) records += when (val type = frame[i].toInt()) {
                    1 -> listOf(1, 2, VERSION and 0xFF, VERSION shr 8)
                    3 -> listOf(3, 2, 1, 0)
                    4 -> listOf(4, 2, if (behaviour == "tws") 0 else 1, 0)
                    5 -> listOf(5, 6) + CLASSIC.split(":").map { it.toInt(16) }
                    else -> listOf(type, 1, 1)
                }
                answer(0x92, seq, *records.toIntArray())
            }
            0xA0 -> {
                check(le32(frame, 2) == received.size.toLong()) { "block address ${le32(frame, 2)} after ${received.size} bytes" }
                blockLeft = le32(frame, 6)
                take(frame, 10, seq)
            }
            0x20 -> take(frame, 2, seq)
        }
    }

    private fun take(frame: ByteArray, header: Int, seq: Byte) {
        packets += frame.size
        synchronized(image) { image.write(frame, header, frame.size - header) }
        blockLeft -= frame.size - header
        if (blockLeft > 0) return
        val first = blocks++ == 0
        when {
            first && behaviour == "pause" -> {
                answer(0x90, seq, 0xFD)
                main.postDelayed({ answer(0x90, seq, 0xFE) }, 1000)
            }
            first && behaviour == "badframe" -> answer(0x5A, seq, 0)
            else -> {
                answer(0x90, seq, 0)
                // The image is whole when its MD5 starts with the four bytes the update request named.
                if (MessageDigest.getInstance("MD5").digest(received).copyOf(4).contentEquals(md5)) answer(0x90, seq, 0xFF)
            }
        }
    }

    private fun answer(op: Int, seq: Byte, vararg body: Int) {
        if (behaviour != "silent") send(byteArrayOf(op.toByte(), seq) + ByteArray(body.size) { body[it].toByte() })
    }

    private fun le32(b: ByteArray, at: Int) = ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL

    companion object {
        const val CLASSIC = "12:34:56:78:9A:BC"
        const val MTU = 247
        const val VERSION = 0x1234
        const val BLOCK = 1024
        const val PAYLOAD = 512
    }
}

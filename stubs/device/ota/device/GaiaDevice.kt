package ota.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import com.drasavel.ota_upgrade_plugin.OtaUpgradeService
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a Qualcomm GAIA device over BLE, on Robolectric's Bluetooth shadows. It offers the
 * GAIA service (1101 command, 1102 notify, 1103 data), acknowledges GAIA commands on 1102, runs
 * the RWCP server on 1103 and plays the VMU upgrade: sync with a resume point, start, data requests
 * for the whole file, validation, transfer complete, a reboot that drops the link, in progress,
 * commit, complete. It keeps the firmware bytes it receives. [behaviour]: ok, norwcp (refuses RWCP),
 * silent (the link comes up, GAIA is never answered), error:CODE (the VMU error CODE instead of the
 * first data request).
 *
 * The link models the platform: callbacks reach the app asynchronously (posted on the main
 * looper), and none after the app closed its BluetoothGatt.
 */
class GaiaDevice(val address: String, val behaviour: String = "ok") {
    private val image = ByteArrayOutputStream()
    val received: ByteArray get() = image.toByteArray()
    /** VMU data packets that came over RWCP rather than as plain command writes. */
    var rwcpPackets = 0
    private val main = Handler(Looper.getMainLooper())
    /** 0 data transfer, 3 in progress (the new image runs after the reboot). */
    private var resumePoint = 0
    private var error = behaviour.substringAfter("error:", "").takeIf { it.isNotEmpty() }?.let { Integer.decode(it) }
    private var validations = 0
    private var expected = 0
    private val gaps = HashSet<Int>()

    init {
        val adapter = (RuntimeEnvironment.getApplication().getSystemService("bluetooth") as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(::attach)
    }

    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) {
        val notify = chr(OtaUpgradeService.notifyCharacteristicUuid, PROPERTY_NOTIFY)
        val data = chr(OtaUpgradeService.responseCharacteristicUuid, PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY)
        var up = true

        /** A callback to the app, as the stack delivers it: later, and not once the gatt is closed. */
        fun deliver(delayMs: Long = 0, call: () -> Unit) {
            main.postDelayed({ if (!shadowOf(gatt).isClosed) call() }, delayMs)
        }

        fun send(chr: BluetoothGattCharacteristic, value: ByteArray) {
            if (up) deliver { chr.value = value; app.onCharacteristicChanged(gatt, chr, value) }
        }
    }

    private fun chr(uuid: java.util.UUID, properties: Int) = BluetoothGattCharacteristic(uuid, properties, 0x10).apply {
        if (properties and PROPERTY_NOTIFY != 0) addDescriptor(BluetoothGattDescriptor(OtaUpgradeService.CCCD_UUID, 0x11))
    }

    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val link = Link(gatt, shadow.gattCallback)
        val service = BluetoothGattService(OtaUpgradeService.gaiaServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(chr(OtaUpgradeService.commandCharacteristicUuid, PROPERTY_WRITE))
        service.addCharacteristic(link.notify)
        service.addCharacteristic(link.data)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(link.notify)
        shadow.allowCharacteristicNotification(link.data)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            // The app's own disconnect() is followed by close() in the same step: the report waits a
            // tick, so it is dropped as the stack drops it.
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = link.deliver(1) { link.app.onConnectionStateChange(g, status, state) }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = link.deliver { link.app.onServicesDiscovered(g, status) }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = link.deliver { link.app.onDescriptorWrite(g, d, status) }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = link.deliver { link.app.onMtuChanged(g, minOf(mtu, MAX_MTU), status) }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The app reuses the characteristic for its next write: the bytes are taken now.
                val bytes = c.value.copyOf()
                link.deliver {
                    link.app.onCharacteristicWrite(g, c, status)
                    if (link.up && c.uuid == OtaUpgradeService.responseCharacteristicUuid) onSegment(link, bytes)
                    else if (link.up) onFrame(link, bytes, false)
                }
            }
        })
        shadow.notifyConnection(address)
    }

    /** RWCP server: SYN_ACK, DATA_ACK for each segment in order, one GAP per missing segment, RST_ACK. */
    private fun onSegment(link: Link, segment: ByteArray) {
        if (behaviour == "silent") return
        val sequence = segment[0].toInt() and 0x3F
        fun answer(type: Int, seq: Int) = link.send(link.data, byteArrayOf(((type shl 6) or seq).toByte()))
        when ((segment[0].toInt() and 0xC0) ushr 6) {
            1 -> { expected = (sequence + 1) % 64; gaps.clear(); answer(1, sequence) }
            2 -> answer(2, sequence)
            0 -> if (sequence == expected) {
                expected = (expected + 1) % 64
                answer(0, sequence)
                onFrame(link, segment.copyOfRange(1, segment.size), true)
            } else if (gaps.add(expected)) {
                answer(3, (expected + 63) % 64)
            }
        }
    }

    /** One GAIA command: acknowledged on 1102 (status first), except VMU data that came over RWCP. */
    private fun onFrame(link: Link, frame: ByteArray, viaRwcp: Boolean) {
        if (behaviour == "silent") return
        val command = ((frame[2].toInt() and 0xFF) shl 8) or (frame[3].toInt() and 0xFF)
        if (command and 0x8000 != 0) return
        fun ack(vararg payload: Int) = gaia(link, command or 0x8000, ByteArray(payload.size) { payload[it].toByte() })
        when (command) {
            0x0300 -> ack(0, 1, 2, 3)
            0x0304 -> ack(0, 1, 2, 3, 4)
            0x022E -> ack(if (behaviour == "norwcp") 1 else 0)
            0x4001 -> ack(0, 0x12)
            0x0640, 0x0641 -> ack(0)
            0x0642 -> {
                if (!viaRwcp) ack(0)
                onVmu(link, frame.copyOfRange(4, frame.size), viaRwcp)
            }
            else -> ack(1)
        }
    }

    private fun gaia(link: Link, command: Int, payload: ByteArray) =
        link.send(link.notify, byteArrayOf(0, 0x0A, (command shr 8).toByte(), command.toByte()) + payload)

    /** A VMU packet to the app: GAIA event 0x4003, VMU_PACKET (0x12), then op code, length, data. */
    private fun vmu(link: Link, op: Int, vararg data: Int) {
        val packet = byteArrayOf(0x12, op.toByte(), (data.size shr 8).toByte(), data.size.toByte())
        gaia(link, 0x4003, packet + ByteArray(data.size) { data[it].toByte() })
    }

    private fun requestData(link: Link) = vmu(link, 0x03, 0, 0, CHUNK shr 8, CHUNK and 0xFF, 0, 0, 0, 0)

    private fun onVmu(link: Link, packet: ByteArray, viaRwcp: Boolean) {
        val data = packet.copyOfRange(3, packet.size)
        when (packet[0].toInt()) {
            0x13 -> vmu(link, 0x14, resumePoint, *data.map { it.toInt() and 0xFF }.toIntArray(), 3)
            0x01 -> vmu(link, 0x02, 0, 0x0F, 0xA0)
            0x15 -> error?.let { error = null; vmu(link, 0x11, it shr 8, it and 0xFF) } ?: requestData(link)
            0x04 -> {
                image.write(data, 1, data.size - 1)
                if (viaRwcp) rwcpPackets++
                // The device asks for the next part when the last one is through, until the last packet.
                if (data[0].toInt() == 0 && image.size() % CHUNK == 0) requestData(link)
            }
            0x16 -> if (validations++ == 0) vmu(link, 0x17, 0, 100) else vmu(link, 0x0B)
            0x0C -> {
                // Reboot into the new image: the link drops (peer terminated) and the device comes
                // back in the in-progress state.
                resumePoint = 3
                link.up = false
                link.deliver(20) { link.app.onConnectionStateChange(link.gatt, 0x13, BluetoothProfile.STATE_DISCONNECTED) }
            }
            0x0D -> vmu(link, 0x0F)
            0x10 -> { resumePoint = 0; vmu(link, 0x12) }
            0x07 -> { resumePoint = 0; validations = 0; vmu(link, 0x08) }
        }
    }

    companion object {
        const val MAX_MTU = 247
        /** Bytes asked for by one DATA_BYTES_REQ. */
        const val CHUNK = 1024
    }
}

package ota.ble

import ble.GattOp

/** Queued MTU request; onMtuChanged (MtuChangedTask) completes it. */
class MtuRequestOp(val mtu: Int) : GattOp {
    override var attempt: Int = 0
    override val label: String = "requestMtu($mtu)"
}

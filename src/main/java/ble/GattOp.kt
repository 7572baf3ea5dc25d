package ble

/**
 * A GATT request waiting in OtaUpgradeService's queue. attempt counts the starts that failed, so
 * the queue can give up after its retry limit; label names the op in logs and errors.
 */
interface GattOp {
    var attempt: Int
    val label: String
}

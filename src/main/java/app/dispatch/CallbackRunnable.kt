/*
 * Runs the deferred follow-up work for two callers on one Runnable: an upload attempt for
 * UploadRunner, and the GATT descriptor-write and characteristic-write callbacks for BleTransport.
 * Both constructors fill the same untyped fields, and run() picks a branch by kind and casts them
 * back, so kind and field types must match or a ClassCastException follows. The BLE branches act
 * only while the callback's gatt is still the transport's current one, so callbacks from a
 * replaced connection are dropped.
 */
package app.dispatch

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Parcelable
import com.google.android.datatransport.runtime.synchronization.SynchronizationException
import com.drasavel.ota_upgrade_plugin.bluetrum.BleTransport
import com.drasavel.ota_upgrade_plugin.bluetrum.BluetrumCommandRunnable
import jobs.StoreAction
import store.LocalEventStore
import text.TextFormatter
import transport.TransportTarget

class CallbackRunnable : Runnable {
  /**
   * Selects the branch in run(): 0 is the upload, 1 is the descriptor write, and any other value
   * is the characteristic write.
   */
  val kind: Int
  val owner: Any?
  val target: Any?
  val status: Int
  val extra: Any?

  constructor(owner: BleTransport, gatt: BluetoothGatt, value: Parcelable, status: Int, kind: Int) {
    // The caller's kind decides how value is read: 1 treats it as a descriptor, any other value as
    // a characteristic.
    this.kind = kind
    this.owner = owner
    this.target = gatt
    this.status = status
    this.extra = value
  }

  /**
   * Upload tasks always get kind 0, and extra is the completion callback that is run after the
   * attempt.
   */
  constructor(owner: UploadRunner, target: TransportTarget, status: Int, extra: Runnable) {
    this.kind = 0
    this.owner = owner
    this.target = target
    this.status = status
    this.extra = extra
  }

  override fun run() {
    when (this.kind) {
      0 ->
        run {
          val uploader = this.owner as UploadRunner
          val transportTarget = this.target as TransportTarget
          val attempt = this.status
          val onDone = this.extra as Runnable
          val guard = uploader.guard
          // The store action runs through the guard before the network is checked, so it happens
          // whether or not this attempt uploads.
          try {
            val eventStore = uploader.eventStore
            val storeAction = StoreAction(eventStore, 3)
            (guard as LocalEventStore).runGuarded(storeAction)
            val activeNetworkInfo: NetworkInfo? =
              (uploader.context.getSystemService("connectivity") as ConnectivityManager).activeNetworkInfo
            // With no active or no connected network, the same target and attempt number go to
            // OfflineReschedule, run through the guard instead of uploading.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
              uploader.upload(transportTarget, attempt)
              // This return leaves run() from inside the inline lambda, but the finally block
              // below still runs onDone.
              return
            }
            val reschedule = OfflineReschedule(uploader, transportTarget, attempt)
            (guard as LocalEventStore).runGuarded(reschedule)
          } catch (error: SynchronizationException) {
            // A SynchronizationException from the guard schedules the next attempt number: if
            // attempt 2 fails here, attempt 3 is scheduled.
            val retryScheduler = uploader.retryScheduler
            retryScheduler.schedule(transportTarget, attempt + 1, false)
          } finally {
            // onDone runs on every path, whether the attempt uploaded, was rescheduled or failed;
            // any other exception still propagates after it.
            onDone.run()
          }
        }
      1 ->
        run {
          val bleTransport = this.owner as BleTransport
          val gatt = this.target as BluetoothGatt
          val descriptor = this.extra as BluetoothGattDescriptor
          // This is an identity check against the current gatt, so a callback from a closed or
          // replaced connection has no effect, as does a descriptor of any other characteristic.
          if (bleTransport.gatt === gatt) {
            if (!bleTransport.closed) {
              if (descriptor.characteristic.uuid == BleTransport.OTA_CHARACTERISTIC_UUID) {
                // Any status other than GATT_SUCCESS fails the transport.
                if (this.status != BluetoothGatt.GATT_SUCCESS) {
                  bleTransport.failWithMessage("Bluetrum notify descriptor failed: status=" + this.status)
                } else {
                  // Best effort: a failed priority request is ignored.
                  try {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                  } catch (error: Throwable) {
                  }
                  // A request that throws is treated the same as requestMtu returning false.
                  var mtuRequested = false
                  try {
                    mtuRequested = gatt.requestMtu(517)
                  } catch (error: Throwable) {
                  }
                  // While the MTU request is pending, a kind-1 command runnable is posted to fire
                  // after 1500 ms and kept in retryTimeout so it can be cancelled; any earlier one
                  // is cancelled first, so only one stays pending. Without an MTU request the
                  // result is delivered at once.
                  if (mtuRequested) {
                    bleTransport.cancelRetryTimeout()
                    val retryTimeout = BluetrumCommandRunnable(bleTransport, 1)
                    bleTransport.retryTimeout = retryTimeout
                    bleTransport.handler.postDelayed(retryTimeout, 1500L)
                  } else {
                    bleTransport.deliverResult(Unit)
                  }
                }
              }
            }
          }
        }
      else ->
        run {
          val bleTransport = this.owner as BleTransport
          val gatt = this.target as BluetoothGatt
          val characteristic = this.extra as BluetoothGattCharacteristic
          if (bleTransport.gatt === gatt) {
            if (characteristic.uuid == BleTransport.OTA_CONTROL_UUID) {
              // While writeFailures is above zero, each control-write callback only decrements it
              // and completes nothing. With a count of 2, the next two callbacks are consumed and
              // the third completes the write.
              if (bleTransport.writeFailures > 0) {
                bleTransport.writeFailures -= 1
              } else if (this.status == BluetoothGatt.GATT_SUCCESS) {
                // GATT_SUCCESS completes the pending write successfully. Any other status completes it
                // with an IllegalStateException carrying the status.
                bleTransport.completeWrite(Result.success(Unit), false)
              } else {
                bleTransport.completeWrite(
                  Result.failure<Unit>(IllegalStateException(TextFormatter.prefixed(this.status, "GATT write failed: status="))),
                  false,
                )
              }
            }
          }
        }
    }
  }
}

package com.drasavel.ota_upgrade_plugin;

import ota.ble.MtuRequestOp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

/**
 * Handles the result of GATT service discovery for a GAIA session. Every failure path posts an
 * error, closes the GATT and shuts the service down, in that order.
 */
public final class ServicesDiscoveredRunnable implements Runnable {
    public final OtaUpgradeService service;
    public final int status;
    public final BluetoothGatt gatt;

    public ServicesDiscoveredRunnable(OtaUpgradeService service, int status, BluetoothGatt gatt) {
        this.service = service;
        this.status = status;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        OtaUpgradeService service = this.service;
        int status = this.status;
        // Any non-zero status counts as a failed discovery; 0 is BluetoothGatt.GATT_SUCCESS.
        if (status != 0) {
            OtaUpgradeService.postError(service, "discover_failed", "onServicesDiscovered status=" + status);
            service.closeGatt("discover failed");
            service.shutdownService();
            return;
        }
        UUID uUID = OtaUpgradeService.serviceUuidA;
        BluetoothGatt gatt = this.gatt;
        BluetoothGattService service2 = gatt.getService(uUID);
        if (service2 == null) {
            List<BluetoothGattService> services = gatt.getServices();
            if (services != null) {
                // Joins the discovered service UUIDs; the result is not used
                CollectionsKt.joinToString(services, ", ", "", "", -1, "...", ServiceUuidString.INSTANCE);
            }
            OtaUpgradeService.postError(service, "no_service", "GAIA service not found: " + uUID);
            service.closeGatt("no gaia service");
            service.shutdownService();
            return;
        }
        List<BluetoothGattCharacteristic> characteristics = service2.getCharacteristics();
        if (characteristics != null) {
            CollectionsKt.joinToString(characteristics, ", ", "", "", -1, "...", CharacteristicUuidString.INSTANCE);
        }
        // A characteristic the service lacks comes back null. Command and notify are required
        // below; response is not checked here.
        service.commandCharacteristic = service2.getCharacteristic(OtaUpgradeService.serviceUuidB);
        service.notifyCharacteristic = service2.getCharacteristic(OtaUpgradeService.serviceUuidC);
        service.responseCharacteristic = service2.getCharacteristic(OtaUpgradeService.serviceUuidD);
        if (service.commandCharacteristic != null) {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = service.notifyCharacteristic;
            // Notifications are enabled first; a pending MTU request is then queued behind other
            // GATT operations and the queue is run.
            if (bluetoothGattCharacteristic != null) {
                service.enableNotifications(bluetoothGattCharacteristic);
                // Null means no MTU change was asked for, so no MTU operation is queued.
                Number number = service.pendingMtu;
                if (number != null) {
                    int intValue = number.intValue();
                    service.gattOpQueue.addLast(new MtuRequestOp(intValue));
                    service.processGattQueue();
                }
                // Higher connection priority is only requested when retryOnFailure is set; any
                // exception from the request is ignored and setup still ends normally.
                if (service.retryOnFailure) {
                    try {
                        // 1 = BluetoothGatt.CONNECTION_PRIORITY_HIGH
                        gatt.requestConnectionPriority(1);
                        return;
                    } catch (Throwable unused) {
                        return;
                    }
                }
                return;
            }
        }
        // Reached when the command or notify characteristic is missing.
        OtaUpgradeService.postError(service, "no_chr", "GAIA characteristics missing");
        service.closeGatt("no chr");
        service.shutdownService();
    }
}

/*
 * Finishes GATT setup for an OtaUpgradeService once service discovery reports back. A failure
 * status, a missing GAIA service, or a missing command or notify characteristic each post an error
 * code, close the GATT link and shut the service down, in that order. On success it stores the
 * command, notify and response characteristics in the service, enables notifications, queues any
 * pending MTU request and may raise connection priority.
 */
package com.drasavel.ota_upgrade_plugin;

import ota.ble.MtuRequestOp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

public final class ServicesDiscoveredRunnable implements Runnable {
    /**
     * Service whose characteristic fields, operation queue and lifecycle this runnable updates.
     */
    public final OtaUpgradeService service;
    /**
     * Status code reported by discovery; it is compared against GATT_SUCCESS.
     */
    public final int status;
    public final BluetoothGatt gatt;

    public ServicesDiscoveredRunnable(OtaUpgradeService service, int status, BluetoothGatt gatt) {
        this.service = service;
        this.status = status;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        // Any status other than GATT_SUCCESS counts as a failed discovery.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            OtaUpgradeService.postError(service, "discover_failed", "onServicesDiscovered status=" + status);
            service.closeGatt("discover failed");
            service.shutdownService();
            return;
        }
        UUID gaiaServiceUuid = OtaUpgradeService.gaiaServiceUuid;
        BluetoothGattService gaiaService = gatt.getService(gaiaServiceUuid);
        if (gaiaService == null) {
            List<BluetoothGattService> services = gatt.getServices();
            if (services != null) {
                // Joins the discovered service UUIDs; the result is not used
                CollectionsKt.joinToString(services, ", ", "", "", -1, "...", ServiceUuidString.INSTANCE);
            }
            OtaUpgradeService.postError(service, "no_service", "GAIA service not found: " + gaiaServiceUuid);
            service.closeGatt("no gaia service");
            service.shutdownService();
            return;
        }
        List<BluetoothGattCharacteristic> characteristics = gaiaService.getCharacteristics();
        if (characteristics != null) {
            // As with the service list, the joined characteristic UUIDs are discarded.
            CollectionsKt.joinToString(characteristics, ", ", "", "", -1, "...", CharacteristicUuidString.INSTANCE);
        }
        // The three lookups run before any check, so the service fields are overwritten even when
        // setup then fails.
        service.commandCharacteristic = gaiaService.getCharacteristic(OtaUpgradeService.commandCharacteristicUuid);
        service.notifyCharacteristic = gaiaService.getCharacteristic(OtaUpgradeService.notifyCharacteristicUuid);
        service.responseCharacteristic = gaiaService.getCharacteristic(OtaUpgradeService.responseCharacteristicUuid);
        // Only command and notify are required; responseCharacteristic may stay null and setup
        // still succeeds.
        if (service.commandCharacteristic != null) {
            BluetoothGattCharacteristic notifyCharacteristic = service.notifyCharacteristic;
            if (notifyCharacteristic != null) {
                service.enableNotifications(notifyCharacteristic);
                // Notifications are enabled first, then the MTU request joins the tail of
                // gattOpQueue and the queue is processed; with no pendingMtu nothing is queued.
                Integer mtu = service.pendingMtu;
                if (mtu != null) {
                    service.gattOpQueue.addLast(new MtuRequestOp(mtu));
                    service.processGattQueue();
                }
                // Higher connection priority is only requested when highConnectionPriority is set; any
                // exception from the request is ignored and setup still ends normally.
                if (service.highConnectionPriority) {
                    try {
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        return;
                    } catch (Throwable unused) {
                        return;
                    }
                }
                return;
            }
        }
        // Reached when the command or notify characteristic is null.
        OtaUpgradeService.postError(service, "no_chr", "GAIA characteristics missing");
        service.closeGatt("no chr");
        service.shutdownService();
    }
}

/*
 * Receives a Bluetrum transport's output: results, errors and raw data.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

public interface BluetrumCallback {
    void onResult(Object bluetrumResult);

    void onError(Throwable th);

    void onData(byte[] bArr);
}

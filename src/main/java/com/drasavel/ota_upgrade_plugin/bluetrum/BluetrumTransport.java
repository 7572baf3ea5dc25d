/*
 * Contract for a Bluetrum link: send commands with a completion callback, report payload size, set
 * a callback and close.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

import kotlin.jvm.functions.Function1;

public interface BluetrumTransport {
    void sendCommand(byte[] bArr, Function1<? super kotlin.Result<kotlin.Unit>, kotlin.Unit> continuation);

    int getPayloadSize();

    void setCallback(BluetrumCallback callback);

    void close();
}

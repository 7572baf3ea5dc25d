/*
 * Reports error to a BluetrumSppTransport when run: mode 0 resumes its pending continuation with a
 * failed kotlin Result, and any other mode passes the error to its callback.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

public final class BluetrumFailureRunnable implements Runnable {
    public final int mode;
    public final BluetrumSppTransport transport;
    public final Throwable error;

    public BluetrumFailureRunnable(BluetrumSppTransport transport, Throwable error, int mode) {
        this.mode = mode;
        this.transport = transport;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                transport.resumeWith(kotlin.ResultKt.createFailure(error));
                return;
            default:
                // Once the transport is closed, or when no callback is set, the error is dropped
                // silently.
                if (!transport.closed) {
                    BluetrumCallback listener = transport.callback;
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
                return;
        }
    }
}

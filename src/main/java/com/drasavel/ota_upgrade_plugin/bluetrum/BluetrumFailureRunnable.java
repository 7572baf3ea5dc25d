package com.drasavel.ota_upgrade_plugin.bluetrum;

/**
 * Mode 0 passes the error to the transport's resumeWith; any other mode reports it to the
 * listener.
 */
public final class BluetrumFailureRunnable implements Runnable {
    public final int mode;
    public final BluetrumSppTransport transport;
    public final Throwable error;

    public BluetrumFailureRunnable(BluetrumSppTransport bluetrumSppTransport, Throwable th, int i) {
        this.mode = i;
        this.transport = bluetrumSppTransport;
        this.error = th;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        BluetrumSppTransport bluetrumSppTransport = this.transport;
        Throwable th = this.error;
        switch (i) {
            case 0:
                bluetrumSppTransport.resumeWith(kotlin.ResultKt.createFailure(th));
                return;
            default:
                // Errors arriving after close are dropped, as are errors when no listener is set.
                if (!bluetrumSppTransport.closed) {
                    BluetrumCallback listener = bluetrumSppTransport.callback;
                    if (listener != null) {
                        listener.onError(th);
                    }
                }
                return;
        }
    }
}

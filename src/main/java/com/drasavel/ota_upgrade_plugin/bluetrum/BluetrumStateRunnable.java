package com.drasavel.ota_upgrade_plugin.bluetrum;

/**
 * Asks the service to disconnect session sessionId. Mode 0 passes true and every other mode passes
 * false; requestDisconnect gives the flag its meaning.
 */
public final class BluetrumStateRunnable implements Runnable {
    public final int mode;
    public final BluetrumOtaService service;
    public final String sessionId;

    public BluetrumStateRunnable(BluetrumOtaService service, String sessionId, int mode) {
        this.mode = mode;
        this.service = service;
        this.sessionId = sessionId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                service.requestDisconnect(sessionId, true);
                return;
            default:
                service.requestDisconnect(sessionId, false);
                return;
        }
    }
}

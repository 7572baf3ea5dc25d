/*
 * Runs one of two actions on a BluetrumOtaService. Mode 0 tears the session down: it cancels and
 * clears the address resolver, finishes an unfinished engine as disconnected, clears the engine
 * and quits the worker thread. Any other mode reports a session timeout through the engine if one
 * exists, and otherwise through the service.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

public final class BluetrumShutdownRunnable implements Runnable {
    public final int mode;
    public final BluetrumOtaService service;

    public BluetrumShutdownRunnable(BluetrumOtaService bluetrumOtaService, int i) {
        this.mode = i;
        this.service = bluetrumOtaService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        BluetrumOtaService bluetrumOtaService = this.service;
        switch (i) {
            case 0:
                BluetrumAddressResolver bluetrumAddressResolver = bluetrumOtaService.resolver;
                if (bluetrumAddressResolver != null) {
                    bluetrumAddressResolver.cancel();
                }
                bluetrumOtaService.resolver = null;
                BluetrumAbEngine bluetrumAbEngine = bluetrumOtaService.engine;
                // The finished check keeps an already finished engine from being finished a second
                // time.
                if (bluetrumAbEngine != null && !bluetrumAbEngine.finished) {
                    bluetrumAbEngine.finishWith("disconnected", false);
                }
                bluetrumOtaService.engine = null;
                // Done last, once the resolver and engine references are cleared.
                bluetrumOtaService.workerThread.quitSafely();
                return;
            default:
                BluetrumAbEngine bluetrumAbEngine2 = bluetrumOtaService.engine;
                if (bluetrumAbEngine2 != null) {
                    bluetrumAbEngine2.fail("session_timeout", "Bluetrum OTA session timed out after 1800000ms", null);
                    return;
                } else {
                    bluetrumOtaService.failWithError("session_timeout", "Bluetrum OTA session timed out after 1800000ms");
                    return;
                }
        }
    }
}

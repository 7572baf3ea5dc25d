package com.drasavel.ota_upgrade_plugin.bluetrum;

/**
 * Asks the service to disconnect from address. Mode 0 passes true and every other mode passes
 * false; requestDisconnect gives the flag its meaning.
 */
public final class BluetrumStateRunnable implements Runnable {
    public final int mode;
    public final BluetrumOtaService service;
    public final String address;

    public BluetrumStateRunnable(BluetrumOtaService bluetrumOtaService, String str, int i) {
        this.mode = i;
        this.service = bluetrumOtaService;
        this.address = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        String str = this.address;
        BluetrumOtaService bluetrumOtaService = this.service;
        switch (i) {
            case 0:
                int i2 = BluetrumOtaService.DEFAULT_FLAG;
                bluetrumOtaService.requestDisconnect(str, true);
                return;
            default:
                int i3 = BluetrumOtaService.DEFAULT_FLAG;
                bluetrumOtaService.requestDisconnect(str, false);
                return;
        }
    }
}

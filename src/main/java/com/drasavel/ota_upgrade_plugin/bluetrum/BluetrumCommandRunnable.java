package com.drasavel.ota_upgrade_plugin.bluetrum;

/**
 * Two actions share this class, chosen by mode: 0 completes the pending write with the flag set to
 * true; any other mode delivers the result.
 */
public final class BluetrumCommandRunnable implements Runnable {
    public final int mode;
    public final BleTransport sender;

    public BluetrumCommandRunnable(BleTransport bleTransport, int i) {
        this.mode = i;
        this.sender = bleTransport;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        kotlin.Unit result = kotlin.Unit.INSTANCE;
        BleTransport bleTransport = this.sender;
        switch (i) {
            case 0:
                bleTransport.completeWrite(result, true);
                return;
            default:
                bleTransport.deliverResult(result);
                return;
        }
    }
}

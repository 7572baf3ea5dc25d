/*
 * Hands kotlin Unit to a BleTransport when run: mode 0 completes a write with the flag true, and
 * any other mode delivers Unit as a result.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

public final class BluetrumCommandRunnable implements Runnable {
    /**
     * Only 0 is distinct; all other values act alike.
     */
    public final int mode;
    public final BleTransport sender;

    public BluetrumCommandRunnable(BleTransport sender, int mode) {
        this.mode = mode;
        this.sender = sender;
    }

    @Override // java.lang.Runnable
    public final void run() {
        kotlin.Unit result = kotlin.Unit.INSTANCE;
        switch (mode) {
            case 0:
                sender.completeWrite(result, true);
                return;
            default:
                sender.deliverResult(result);
                return;
        }
    }
}

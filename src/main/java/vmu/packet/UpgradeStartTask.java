package vmu.packet;

import transfer.TransferRequest;

/**
 * Task that sends a request chosen by its kind.
 *
 */
public final class UpgradeStartTask implements Runnable {

    /**
     * Kind that sends request 1; any other kind sends request 22.
     */
    private static final int START_OLD_UPGRADE = 0;


    /**
     * Kind of the request to send.
     */
    public final int kind;
    /**
     * The state that sends the request.
     */
    public final RwcpTransferState owner;

    /**
     * Creates a new upgrade start task.
     * @param owner The state that sends the request
     * @param kind The kind of the request to send
     */
    public UpgradeStartTask(final RwcpTransferState owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Kind 0 sends request 1; every other kind, including negative values, sends request 22.
        switch (this.kind) {
            case START_OLD_UPGRADE -> {
                // A fresh request is built on every run, so running the task twice sends two
                // requests.
                TransferRequest startRequest = new TransferRequest(RwcpTransferState.START_REQ);

                // Both branches pass false as the second argument to sendRequest.
                this.owner.sendRequest(startRequest, false);
            }

            default -> {
                TransferRequest validationRequest = new TransferRequest(RwcpTransferState.IS_VALIDATION_DONE_REQ);

                this.owner.sendRequest(validationRequest, false);
            }
        }
    }
}

/*
 * Value object for a Status response, pairing a sequence number with a status code; equality
 * compares both fields.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

public final class BluetrumStatus extends BluetrumResponse {
    public final int sequence;
    public final int status;

    /**
     * Argument order is sequence first, then status.
     */
    public BluetrumStatus(int i, int i2) {
        this.sequence = i;
        this.status = i2;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof BluetrumStatus) && this.sequence == ((BluetrumStatus) obj).sequence && this.status == ((BluetrumStatus) obj).status;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Example: sequence 1 and status 0 give 1*31 + 0 = 31.
        return Integer.hashCode(this.status) + (Integer.hashCode(this.sequence) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Status(sequence=" + this.sequence + ", status=" + this.status + ")";
    }
}

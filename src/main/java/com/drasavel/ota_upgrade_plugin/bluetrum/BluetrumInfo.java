/*
 * Value object for an Info response, holding a sequence number, a type and a raw byte value, with
 * equality by content.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

import java.util.Arrays;

public final class BluetrumInfo extends BluetrumResponse {
    public final int sequence;
    public final int type;
    public final byte[] value;

    /**
     * Note the argument order: bytes first, then sequence, then type; the array is stored, not
     * copied.
     */
    public BluetrumInfo(byte[] bArr, int i, int i2) {
        this.sequence = i;
        this.type = i2;
        this.value = bArr;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Arrays.equals compares value byte by byte, so two separate arrays with equal
            // contents match.
            return (obj instanceof BluetrumInfo) && this.sequence == ((BluetrumInfo) obj).sequence && this.type == ((BluetrumInfo) obj).type && Arrays.equals(this.value, ((BluetrumInfo) obj).value);
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Example: sequence 2, type 3 and an empty value give ((2*31)+3)*31 = 2015, plus 1 for
        // Arrays.hashCode of an empty array, so 2016.
        return Arrays.hashCode(this.value) + (((Integer.hashCode(this.sequence) * 31) + this.type) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("Info(sequence=");
        sb.append(this.sequence);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", value=");
        sb.append(Arrays.toString(this.value));
        sb.append(')');
        return sb.toString();
    }
}

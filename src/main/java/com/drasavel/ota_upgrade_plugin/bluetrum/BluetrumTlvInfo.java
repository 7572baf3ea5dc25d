/*
 * Value object for a TlvInfo response: a sequence number and a map from integer key to byte array
 * value.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

import java.util.LinkedHashMap;

public final class BluetrumTlvInfo extends BluetrumResponse {
    public final int sequence;
    /**
     * LinkedHashMap keeps insertion order, so toString lists entries in the order they were put.
     */
    public final LinkedHashMap<Integer, byte[]> values;

    /**
     * Takes a raw LinkedHashMap, so key and value types are not checked here; the map is stored,
     * not copied.
     */
    public BluetrumTlvInfo(int i, LinkedHashMap linkedHashMap) {
        this.sequence = i;
        this.values = linkedHashMap;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof BluetrumTlvInfo) && this.sequence == ((BluetrumTlvInfo) obj).sequence && this.values.equals(((BluetrumTlvInfo) obj).values);
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.values.hashCode() + (Integer.hashCode(this.sequence) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("TlvInfo(sequence=");
        sb.append(this.sequence);
        sb.append(", values=");
        sb.append(this.values);
        sb.append(')');
        return sb.toString();
    }
}

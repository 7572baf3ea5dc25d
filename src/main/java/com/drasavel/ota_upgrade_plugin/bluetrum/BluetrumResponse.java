/*
 * Abstract base of Info, Status and TlvInfo; supportedTypes holds 1, 3, 4 and 6.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

public abstract class BluetrumResponse {
    public static final int[] supportedTypes = {1, 3, 4, 6};
}

/*
 * Names two OTA service kinds: GAIA and BLUETRUM.
 */
package com.drasavel.ota_upgrade_plugin;

public enum OtaServiceKind {
    GAIA,
    BLUETRUM
}

/*
 * Lists five codes that name why parsing a Bluetrum message failed.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

public enum BluetrumParseErrorCode {
    UNKNOWN_COMMAND,
    UNKNOWN_INFO_TYPE,
    MISSING_TLV_EXPECTATION,
    INVALID_TLV,
    FRAME_TOO_LARGE
}

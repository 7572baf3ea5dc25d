/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.drasavel.ota_upgrade_plugin.bluetrum;

public abstract class BluetrumMessage {
}

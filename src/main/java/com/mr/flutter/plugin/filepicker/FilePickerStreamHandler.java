/*
 * Connects an event channel to the plugin by storing the listener's event sink in plugin.j on
 * listen and clearing it on cancel.
 */
package com.mr.flutter.plugin.filepicker;

import io.flutter.plugin.common.EventChannel;

public final class FilePickerStreamHandler implements EventChannel.StreamHandler {
    public final c_2 plugin;

    public FilePickerStreamHandler(c_2 plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onCancel(Object arguments) {
        this.plugin.j = null;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.plugin.j = eventSink;
    }
}

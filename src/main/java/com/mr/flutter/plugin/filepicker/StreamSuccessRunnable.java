/*
 * Sends value as a success event through the sink in plugin.j; when j is null, as after onCancel,
 * the event is dropped.
 */
package com.mr.flutter.plugin.filepicker;

import io.flutter.plugin.common.EventChannel;

public final class StreamSuccessRunnable implements Runnable {
    public final c_2 plugin;
    public final boolean value;

    public StreamSuccessRunnable(c_2 plugin, boolean value) {
        this.plugin = plugin;
        this.value = value;
    }

    @Override
    public final void run() {
        EventChannel.EventSink eventSink = this.plugin.j;
        if (eventSink != null) {
            eventSink.success(this.value);
        }
    }
}

// Stand-in for the file picker plugin's main class: only the event sink field its stream pieces use.
package com.mr.flutter.plugin.filepicker;

import io.flutter.plugin.common.EventChannel;

public class c_2 {
    public EventChannel.EventSink j;
}

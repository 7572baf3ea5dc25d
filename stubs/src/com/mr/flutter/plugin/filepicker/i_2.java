// Stand-in for the file picker plugin's result holder: the pending MethodChannel.Result.
package com.mr.flutter.plugin.filepicker;

import io.flutter.plugin.common.MethodChannel;

public class i_2 {
    public final MethodChannel.Result a;

    public i_2(MethodChannel.Result a) {
        this.a = a;
    }
}

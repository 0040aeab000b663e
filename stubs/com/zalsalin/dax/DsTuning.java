// Stand-in for the audio effect engine of the device's system image, which can't be had here.
package com.zalsalin.dax;

/** The output ports that the engine keeps separate tunings for. */
public enum DsTuning {
    internal_speaker(0),
    headphone(1),
    bluetooth(2),
    usb(3),
    hdmi(4),
    miracast(5);

    private final int port;

    DsTuning(int port) {
        this.port = port;
    }

    public int toInt() {
        return port;
    }
}

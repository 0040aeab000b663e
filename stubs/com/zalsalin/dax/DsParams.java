// Stand-in for the audio effect engine of the device's system image, which can't be had here.
package com.zalsalin.dax;

/** The engine's parameter ids. */
public enum DsParams {
    DialogEnhancementEnable(0),
    DialogEnhancementAmount(1),
    ReverbReductionEnable(2),
    ReverbReductionAmount(3),
    HeadphoneVirtualizerEnable(4),
    StereoWideningAmount(5),
    IeqPreset(6),
    GraphicEqualizerBandGains(7);

    private final int id;

    DsParams(int id) {
        this.id = id;
    }

    public int toInt() {
        return id;
    }
}

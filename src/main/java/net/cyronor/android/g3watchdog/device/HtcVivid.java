package net.cyronor.android.g3watchdog.device;

/**
 * HTC Vivid: same specifics as the HTC Velocity 4G.
 */
public class HtcVivid extends HtcVelocity4G {

    /**
     * Inherits every Velocity 4G override, including the 0.37.1 upgrade step.
     */
    public HtcVivid() {
        super(new String[] { "HTC PH39100*" }, "HTC Vivid");
    }
}

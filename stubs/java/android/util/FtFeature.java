package android.util;

/**
 * Stand-in for a device maker's feature query (a device, not rebuilt): feature 0x20 is the notch.
 * Whether this device has it is its setting, {@link #notch}.
 */
public class FtFeature {
    public static boolean notch;

    public static boolean isFeatureSupport(int feature) {
        return feature == 0x20 && notch;
    }
}

// Stand-in for the April Brother beacon SDK's Utils (com.prilarex.aprilbrothersdk.Utils): distance
// estimate and region matching.
package com.prilarex.aprilbrothersdk;

public class Utils {
    /** Path loss exponent of free space. */
    private static final double PATH_LOSS = 2.0;

    /**
     * Estimated distance in metres from the RSSI and the power measured at 1 m.
     */
    public static double computeAccuracy(Beacon beacon) {
        return Math.pow(10d, (beacon.getMeasuredPower() - beacon.getRssi()) / (10d * PATH_LOSS));
    }

    public static boolean isBeaconInRegion(Beacon beacon, Region region) {
        return (region.getProximityUUID() == null
                || region.getProximityUUID().equalsIgnoreCase(beacon.getProximityUUID()))
                && (region.getMajor() == null || region.getMajor() == beacon.getMajor())
                && (region.getMinor() == null || region.getMinor() == beacon.getMinor());
    }
}

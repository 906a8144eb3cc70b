// Stand-in for the April Brother beacon SDK's Beacon (com.prilarex.aprilbrothersdk.Beacon): one
// iBeacon heard by a scan. It is identified by proximity UUID, major and minor; the signal
// (measured power at 1 m and RSSI) does not count for equality, so a fresh sighting replaces an
// older equal one.
package com.prilarex.aprilbrothersdk;

public class Beacon {
    private final String mProximityUUID;
    private final int mMajor;
    private final int mMinor;
    private final int mMeasuredPower;
    private final int mRssi;

    public Beacon(String proximityUUID, int major, int minor, int measuredPower, int rssi) {
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
        mMeasuredPower = measuredPower;
        mRssi = rssi;
    }

    public String getProximityUUID() {
        return mProximityUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getMeasuredPower() {
        return mMeasuredPower;
    }

    public int getRssi() {
        return mRssi;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        return mProximityUUID.equalsIgnoreCase(other.mProximityUUID) && mMajor == other.mMajor
                && mMinor == other.mMinor;
    }

    @Override
    public int hashCode() {
        return (mProximityUUID.toLowerCase().hashCode() * 31 + mMajor) * 31 + mMinor;
    }

    @Override
    public String toString() {
        return "Beacon{uuid=" + mProximityUUID + ", major=" + mMajor + ", minor=" + mMinor
                + ", rssi=" + mRssi + "}";
    }
}

// Stand-in for the Estimote SDK's Beacon (com.estimote.sdk.Beacon): one iBeacon seen by a scan,
// identified by proximity UUID, major and minor.
package com.estimote.sdk;

/**
 * Keeps only proximity UUID, major and minor; Estimote's Beacon also carries RSSI, measured power
 * and MAC address, which are absent here.
 */
public class Beacon {
    private final String mProximityUUID;
    private final int mMajor;
    private final int mMinor;

    public Beacon(String proximityUUID, int major, int minor) {
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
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
        return "Beacon{uuid=" + mProximityUUID + ", major=" + mMajor + ", minor=" + mMinor + "}";
    }
}

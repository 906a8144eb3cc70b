// Stand-in for the Estimote SDK's Region (com.estimote.sdk.Region): the beacons with a proximity
// UUID and, where given, a major and minor (null = any).
package com.estimote.sdk;

/**
 * Estimote's Region exposes identifier, UUID, major and minor through public getters; this stub
 * has none of them, and only the package-private contains reads them.
 */
public class Region {
    private final String mIdentifier;
    private final String mProximityUUID;
    private final Integer mMajor;
    private final Integer mMinor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        mIdentifier = identifier;
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
    }

    boolean contains(Beacon beacon) {
        return (mProximityUUID == null || mProximityUUID.equalsIgnoreCase(beacon.getProximityUUID()))
                && (mMajor == null || mMajor == beacon.getMajor())
                && (mMinor == null || mMinor == beacon.getMinor());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Region)) {
            return false;
        }
        Region other = (Region) o;
        return same(mIdentifier, other.mIdentifier) && same(mProximityUUID, other.mProximityUUID)
                && same(mMajor, other.mMajor) && same(mMinor, other.mMinor);
    }

    @Override
    public int hashCode() {
        return mIdentifier == null ? 0 : mIdentifier.hashCode();
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "Region{id=" + mIdentifier + ", uuid=" + mProximityUUID + ", major=" + mMajor
                + ", minor=" + mMinor + "}";
    }
}

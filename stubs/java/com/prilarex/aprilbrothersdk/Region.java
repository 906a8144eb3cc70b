// Stand-in for the April Brother beacon SDK's Region (com.prilarex.aprilbrothersdk.Region): the
// beacons with a proximity UUID and, where given, a major and minor (null = any).
package com.prilarex.aprilbrothersdk;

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

    public String getProximityUUID() {
        return mProximityUUID;
    }

    public Integer getMajor() {
        return mMajor;
    }

    public Integer getMinor() {
        return mMinor;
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

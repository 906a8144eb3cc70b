/*
 * Tracks, for one region, when each beacon inside it was last seen, together with the Messenger
 * that results for this region are sent to. Callers feed sightings through addBeacons, age them
 * out with removeStale against BeaconService.EXPIRY_TIMEOUT, and read the current set through
 * getSortedBeacons. A ConcurrentHashMap holds the times, so removal through the iterator is
 * allowed while the map is being walked.
 */
package com.prilarex.aprilbrothersdk.service;

import android.os.Messenger;

import com.prilarex.aprilbrothersdk.Beacon;
import com.prilarex.aprilbrothersdk.Region;
import com.prilarex.aprilbrothersdk.Utils;
import com.prilarex.aprilbrothersdk.logging.SdkLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RegionBeaconTracker {
	/**
	 * Computes accuracy afresh for both beacons on every comparison and orders them in ascending
	 * accuracy value.
	 */
	private static final Comparator<Beacon> accuracyComparator = new Comparator<Beacon>() {
		@Override
		public final int compare(Beacon beacon, Beacon another) {
			double beaconAccuracy = Utils.computeAccuracy(beacon);
			double anotherAccuracy = Utils.computeAccuracy(another);
			return Double.compare(beaconAccuracy, anotherAccuracy);
		}
	};
	final Messenger messenger;
	final Region region;
	private final ConcurrentHashMap<Beacon, Long> lastSeen;

	RegionBeaconTracker(Region region, Messenger messenger) {
		this.region = region;
		this.messenger = messenger;
		this.lastSeen = new ConcurrentHashMap<Beacon, Long>();
	}

	public final Collection<Beacon> getSortedBeacons() {
		// Copies the keys into a new list so sorting leaves the map untouched and the caller gets
		// a snapshot.
		ArrayList<Beacon> result = new ArrayList<Beacon>(lastSeen.keySet());
		Collections.sort(result, accuracyComparator);
		return result;
	}

	public final void addBeacons(Map<Beacon, Long> beaconsMap) {
		for (Map.Entry<Beacon, Long> entry : beaconsMap.entrySet()) {
			// Beacons outside the region are ignored; a beacon already tracked gets its time
			// replaced by the newer sighting.
			if (Utils.isBeaconInRegion(entry.getKey(), region)) {
				lastSeen.remove(entry.getKey());
				lastSeen.put(entry.getKey(), entry.getValue());
			}
		}
	}

	// Drops beacons whose last sighting is older than the expiry timeout.
	public final void removeStale(long currentTime) {
		Iterator<Map.Entry<Beacon, Long>> iterator = lastSeen.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<Beacon, Long> entry = iterator.next();

			// Strictly older than the timeout: with timeout T and a sighting at 1000, the entry
			// survives at 1000+T and is dropped at 1000+T+1.
			if (currentTime - entry.getValue() > BeaconService.EXPIRY_TIMEOUT) {
				SdkLog.log("Not seen lately: " + entry.getKey());
				iterator.remove();
			}
		}
	}
}

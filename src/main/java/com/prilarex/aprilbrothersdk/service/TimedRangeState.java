/*
 * Adds an active flag to a region tracker: activate refreshes the timestamp and reports true only
 * on the inactive-to-active change. tryRelease deactivates once the timestamp is unset or at least
 * EXPIRY_TIMEOUT old.
 */
package com.prilarex.aprilbrothersdk.service;

import android.os.Messenger;

import com.prilarex.aprilbrothersdk.Region;

final class TimedRangeState extends RegionBeaconTracker {
	private boolean active;
	private long timestamp;

	public TimedRangeState(Region region, Messenger messenger) {
		super(region, messenger);
		// -1 means no timestamp, and tryRelease treats it as already expired.
		this.timestamp = -1L;
	}

	public final boolean activate(long time) {
		this.timestamp = time;
		if (!active) {
			active = true;
			return true;
		}else {
			return false;
		}
	}

	public final boolean tryRelease(long currentTime) {
		if (active && (this.timestamp == -1L || currentTime - this.timestamp >= BeaconService.EXPIRY_TIMEOUT)) {
			this.timestamp = -1L;
			active = false;
			return true;
		}else {
			return false;
		}
	}
}

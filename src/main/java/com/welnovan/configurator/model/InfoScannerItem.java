/*
 * Represents one scanned device for display, identified by an id or a colon-formatted MAC. It
 * keeps an out-of-region counter and the latest discovery data. compareTo orders items using
 * MainReceiver's filter check and, when sortByRssi is set, range and signal strength.
 */
package com.welnovan.configurator.model;

import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.sdk.discovery.DiscoveryData;

public class InfoScannerItem implements Comparable<InfoScannerItem> {

	private String id;
	private String description;
	private String mac;
	/**
	 * Compared with MainReceiver.OUTOFREGION_TOLERANCE in compareTo; at or above it the item sorts
	 * as out of range.
	 */
	private int outOfRegionCount = 0;
	private DiscoveryData discoveryData;
	private boolean sortByRssi;

	InfoScannerItem(String id, String mac, boolean sortByRssi) {
		super();
		this.mac = mac;
		this.sortByRssi = sortByRssi;
		if (id != null && !id.isEmpty()) {
			this.id = id;
		} else {
			// Example: mac "A1B2C3" becomes "A1:B2:C3:" after the replace, then "A1:B2:C3".
			this.id = createReadableMACAddress(mac);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMac() {
		return mac;
	}

	public int getOutOfRegionCount() {
		return outOfRegionCount;
	}

	public void increaseOutOfRegionCount() {
		outOfRegionCount++;
	}

	void resetOutOfRegionCount() {
		outOfRegionCount = 0;
	}

	public DiscoveryData getDiscoveryData() {
		return discoveryData;
	}

	void setDiscoveryData(DiscoveryData discoveryData) {
		this.discoveryData = discoveryData;
	}

	public boolean isFiltered() {
		return MainReceiver.isInfoScannerItemFiltered(this);
	}

	// Inserts a ':' after every two characters and drops the trailing one
	private static String createReadableMACAddress(String mac) {
		mac = mac.replaceAll("..", "$0:");
		mac = mac.substring(0, mac.length() - 1);
		return mac;
	}

	/**
	 * Filtered items sort first: when this is filtered and the other is not, compare(false, true)
	 * gives -1. With sortByRssi off, items that tie on the filter check compare as 0.
	 */
	@Override
	public int compareTo(InfoScannerItem thisItem) {
		int compare = Boolean.compare(thisItem.isFiltered(), this.isFiltered());
		if (compare != 0) {
			return compare;
		}
		if (sortByRssi) {
			// An item counts as out of range when its counter reached the tolerance or it has no
			// discovery data; Boolean.compare puts those after in-range items.
			boolean filtersA = this.getOutOfRegionCount() >= MainReceiver.OUTOFREGION_TOLERANCE	|| this.getDiscoveryData() == null;
			boolean filtersB = thisItem.getOutOfRegionCount() >= MainReceiver.OUTOFREGION_TOLERANCE	|| thisItem.getDiscoveryData() == null;
			compare = Boolean.compare(filtersA, filtersB);
			if (compare != 0) {
				return compare;
			}
			// Items can share a bucket while one still lacks data, so they compare equal instead
			// of reading a missing rssi.
			if (thisItem.getDiscoveryData() == null || this.getDiscoveryData() == null) {
				return 0;
			}
			// Stronger signal first, e.g. this at -40 against the other at -70 gives compare(-70,
			// -40) = -1, so this sorts ahead.
			return Integer.compare(thisItem.getDiscoveryData().getRssi(), this.getDiscoveryData().getRssi());
		}
		return compare;
	}
}

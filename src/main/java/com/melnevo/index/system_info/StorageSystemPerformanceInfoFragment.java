/*
 * Turns a list of storage operation rate snapshots into display rows. For each rate it emits three
 * entries: operations per second, keys per second, and average operation time. Values are
 * formatted with at most one fractional digit. The list reference is kept as given and iterated on
 * every conversion, so rows follow the list's order.
 */
package com.melnevo.index.system_info;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.monitoring.OperationMonitor.OperationRates;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Info fragment with key metrics of the storage system.
 */
@IndexValueClass
public class StorageSystemPerformanceInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The base treats the fragment as outdated once two intervals, 10 000 ms, pass after creation.
	 */
	public static final long UPDATE_INTERVAL_MILLIS = 5000 /* Five seconds */;
	private final List<OperationRates> rates;

	public StorageSystemPerformanceInfoFragment(List<OperationRates> rates) {
		super(UPDATE_INTERVAL_MILLIS);
		this.rates = rates;
	}

	@Override
	public String getFragmentCaption() {
		return "Storage System Performance";
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		ArrayList<SystemInfoEntry> result = new ArrayList<>();
		for (OperationRates rate : rates) {
			result.add(
					SystemInfoEntry.ofString(rate.getName() + " operations per second",
							SystemInfoEntry.format(rate.getOperationsPerSecond())));
			result.add(SystemInfoEntry.ofString(rate.getName() + " keys per second",
					SystemInfoEntry.format(rate.getKeysPerSecond())));
			// Seconds are scaled to milliseconds, so 0.0123 s shows as "12.3".
			result.add(SystemInfoEntry.ofString(rate.getName() + " average operation time (ms)",
					SystemInfoEntry.format(rate.getAverageOperationSeconds() * 1000)));
		}
		return result;
	}
}

/*
 * Turns a list of storage operation rates into system-info rows under the caption "Storage System
 * Performance". Each rate gives rows for operations per second, keys per second and average
 * operation time in milliseconds, in the list's order.
 */
package com.melnevo.index.utils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.persistence.store.monitoring.OperationMonitor.OperationRates;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Info fragment with key metrics of the storage system.
 */
@IndexValueClass
public class StorageSystemPerformanceInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The fragment is rewritten every five seconds; SystemInfoFragmentBase counts it as outdated
	 * about ten seconds after creation.
	 */
	public static final long UPDATE_INTERVAL_MILLIS = 5000 /* Five seconds */;
	/**
	 * The list is stored as passed, not copied; an empty list yields no rows.
	 */
	private final List<OperationRates> rates;

	public StorageSystemPerformanceInfoFragment(List<OperationRates> rates) {
		this.rates = rates;
	}

	@Override
	public long getUpdateIntervalMillis() {
		return UPDATE_INTERVAL_MILLIS;
	}

	@Override
	public String getFragmentCaption() {
		return "Storage System Performance";
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		ArrayList<SystemInfoEntry> result = new ArrayList<>();
		// Each rate adds three rows in a fixed order, so two rates give six rows grouped by rate
		// name.
		for (OperationRates rate : rates) {
			result.add(
					new SystemInfoEntry(rate.getName() + " operations per second",
							rate.getOperationsPerSecond()));
			result.add(new SystemInfoEntry(rate.getName() + " keys per second",
					rate.getKeysPerSecond()));
			// Multiplies the average in seconds by 1000 so the value matches the "(ms)" in its
			// label.
			result.add(new SystemInfoEntry(rate.getName() + " average operation time (ms)",
					rate.getAverageOperationSeconds() * 1000));
		}
		return result;
	}
}

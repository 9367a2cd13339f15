package org.solmerio.engine.index.system_info;

import java.util.ArrayList;
import java.util.List;

import oshi.software.os.OperatingSystem;

/** Provides data on the operating system this index is running on. */
public class OperatingSystemInfoFragment extends SystemInfoFragmentBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** OS vendor */
	private final String vendor;

	/** OS name */
	private final String name;

	/** OS version */
	private final String version;

	/**
	 * Collects the data. The data is assumed long-term constant, so no Timer is used.
	 */
	public OperatingSystemInfoFragment(OperatingSystem os) {

		vendor = os.getManufacturer();
		name = os.getFamily();
		// If getVersion() returns null, toString throws a NullPointerException; the constructor's
		// caller in SystemInfoCollector catches and logs it.
		version = os.getVersion().toString();
	}

	@Override
	public String getFragmentCaption() {
		return "Operating System";
	}

	@Override
	public long getUpdateIntervalMillis() {
		// Same never-expiring interval as the Java fragment, so this entry is always considered up
		// to date.
		return Long.MAX_VALUE;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("Vendor", vendor));
		result.add(new SystemInfoEntry("Name", name));
		result.add(new SystemInfoEntry("Version", version));
		return result;
	}
}

package com.melnevo.index.baseline;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class for logic that needs to be reused between different baselining services (e.g. measure, duplicates).
 */
public class BaseliningUtils {

	/** The value returned if no baseline is used. */
	public static final long TIMESTAMP_NO_BASELINE = -1;

	/** Name of the baseline parameter. */
	public static final String BASELINE_PARAMETER_NAME = "baseline";

	/**
	 * Returns the baseline timestamp that was passed as request parameter by the user. Returns -1 if there is no
	 * baseline.
	 */
	public static long getBaselineTimestamp(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, ServiceException {

		String baseline = query.getStringParameter(BASELINE_PARAMETER_NAME);

		// A purely numeric value is taken as a raw timestamp; any other value is looked up as a
		// baseline name. Digits only, so a leading sign or whitespace falls through to the name
		// lookup, and a number too large for a long throws NumberFormatException.
		if (baseline != null && baseline.matches("^\\d+$")) {
			return Long.valueOf(baseline);
		}
		return getNamedBaselineTimestamp(baseline, projectStorageSystem);
	}

	/** Get timestamp for a named baseline. */
	private static long getNamedBaselineTimestamp(String baseline, SchemaAwareStorageSystem projectStorageSystem)
			throws ServiceException, StorageException {

		// Null or empty means the request carries no baseline, which callers see as -1 rather than
		// an error.
		if (StringUtils.isEmpty(baseline)) {
			return TIMESTAMP_NO_BASELINE;
		}
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		BaselineInfo value = baselineIndex.getValue(baseline);
		// An unknown name is reported as not found instead of silently falling back to no
		// baseline.
		if (value == null) {
			throw new ServiceNotFoundException("No such baseline: " + baseline);
		}
		return value.getTimestamp();
	}
}

/*
 * Runs every check in ESystemHealthCheck once at construction, in declaration order, and keeps one
 * Markdown row per check shaped "<status name> (<message>)". Later conversions return that stored
 * list without rechecking, so the rows reflect the state at construction time. A StorageException
 * from any check aborts construction.
 */
package com.melnevo.index.system_info;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.system_info.ESystemHealthCheck.CheckResult;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Fragment containing the most important system health indicators.
 */
@IndexValueClass
public class SystemHealthFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	private final List<SystemInfoEntry> systemInfoEntries = new ArrayList<>();

	public SystemHealthFragment(long updateIntervalMillis, IndexLayer indexLayer) throws StorageException {
		super(updateIntervalMillis);

		for (ESystemHealthCheck systemHealthCheck : ESystemHealthCheck.values()) {
			CheckResult status = systemHealthCheck.performCheck(indexLayer);
			systemInfoEntries.add(createSystemInfoEntry(systemHealthCheck, status));
		}
	}

	private static SystemInfoEntry createSystemInfoEntry(ESystemHealthCheck systemHealthCheck, CheckResult checkResult) {
		return SystemInfoEntry.ofMarkdown(systemHealthCheck.getReadableName(),
				checkResult.status().getReadableName() + " (" + checkResult.message() + ")");
	}

	@Override
	public String getFragmentCaption() {
		return "System Health";
	}

	@Override
	public int getFragmentOrder() {
		// Order 0 is below the base default of 10, so these rows render before fragments that keep
		// the default.
		return 0;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		return systemInfoEntries;
	}
}

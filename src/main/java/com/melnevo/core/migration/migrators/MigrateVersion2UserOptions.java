/*
 * Sets the serialVersionUID recorded for seven user interface option classes to 1 in the
 * serialized entity pool for storage version 2. migrate collects the fully qualified class names,
 * and fixVersions passes each one to setSerialVersionUID with the value 1L.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * Sets the serialVersionUID of several user option classes to 1.
 */
public class MigrateVersion2UserOptions extends SerializedValueMigratorBase {
	/** Constructor */
	public MigrateVersion2UserOptions() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) {

		// The value is the name of the metric visibility option base class, not a backup option.
		// The order of the names passed on does not matter, because each name gets its own call
		// with the same value.
		String baseBackupOption = "com.melnevo.ui.option.MetricVisibilityOptionBase";
		String activityPerspectiveVisibleMetricsOptionName = "com.melnevo.ui.option.ActivityPerspectiveVisibleMetricsOption";
		String codeContainerVisibleMetricsOptionName = "com.melnevo.ui.option.CodeContainerVisibleMetricsOption";
		String codeSidebarVisibleMetricsOptionName = "com.melnevo.ui.option.CodeSidebarVisibleMetricsOption";
		String deltaPerspectiveVisibleMetricsOptionName = "com.melnevo.ui.option.DeltaPerspectiveVisibleMetricsOption";

		String defaultDashboardOptionName = "com.melnevo.ui.option.DefaultDashboardOption";

		String debuggerEnabledOptionName = "com.melnevo.ui.base.DebuggerEnabledOption";

		fixVersions(entityPool, baseBackupOption, activityPerspectiveVisibleMetricsOptionName,
				codeContainerVisibleMetricsOptionName, codeSidebarVisibleMetricsOptionName,
				deltaPerspectiveVisibleMetricsOptionName, defaultDashboardOptionName, debuggerEnabledOptionName);
	}

	/**
	 * Because of the varargs parameter, migrate can pass any number of names; an empty list makes
	 * no calls.
	 */
	private void fixVersions(SerializedEntityPool entityPool, String... classNames) {
		for (String className : classNames) {
			setSerialVersionUID(className, 1L, entityPool);
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		// Shares storage version 2 with MigrateVersion2ServerOptions.
		return EStorageSystemVersion.STORAGE_SYSTEM_V2;
	}
}

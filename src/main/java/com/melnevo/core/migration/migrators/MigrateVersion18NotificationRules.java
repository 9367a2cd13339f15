/*
 * Renames the name field of the stored findings notification rule class to ruleName for storage
 * version 18. A pool without that class is left unchanged.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * Renames the FindingsNotificationRule name field to ruleName.
 */
public class MigrateVersion18NotificationRules extends SerializedValueMigratorBase {
	/** Constructor */
	public MigrateVersion18NotificationRules() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V18;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		SerializedClass findingsNotificationRuleClass = entityPool.findClass(
				"com.melnevo.index.notifications.findings.FindingsNotificationRule");
		// A null from findClass means this pool has no description of the rule class, so there is
		// no field to rename.
		if (findingsNotificationRuleClass != null) {
			findingsNotificationRuleClass.getField("name").setName("ruleName");
		}
	}
}

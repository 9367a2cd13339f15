/*
 * Rewrites serialized notification data so stored entities use the findings-specific class names
 * for storage version 13. migrate hands three pairs of old and new fully qualified names to
 * renameClass: the rules container, the single rule and the trigger enum.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * Converts existing notification rules
 * from the old class com.melnevo.index.notifications.NotificationRule
 * to the new class com.melnevo.index.notifications.findings.FindingsNotificationRule.
 */
public class MigrateVersion13NotificationRules extends SerializedValueMigratorBase {

	/** Constructor */
	public MigrateVersion13NotificationRules() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// Each old name must match the stored fully qualified name exactly, and the plural
		// container class is renamed along with the single rule the class comment mentions.
		renameClass("com.melnevo.index.notifications.NotificationRules",
				"com.melnevo.index.notifications.findings.FindingsNotificationRules", entityPool);
		renameClass("com.melnevo.index.notifications.NotificationRule",
				"com.melnevo.index.notifications.findings.FindingsNotificationRule", entityPool);
		renameClass("com.melnevo.index.notifications.ENotificationTrigger",
				"com.melnevo.index.notifications.findings.EFindingsNotificationTrigger", entityPool);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V13;
	}
}

/*
 * Inverts the stored boolean of each serialized MailNotificationOption instance and then renames
 * the field. A previous "deactivated = true" therefore reads as "activated = false". findClass
 * returns null when the pool holds no such class, and in that case only the rename call runs.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Migrates the {@code MailNotificationOption} descriptor. It renames the parameter {@code isMailsDeactivated} to
 * {@code isMailsActivated} and negates its value.
 */
public class MigrateVersion64ActivateMailNotifications extends SerializedValueMigratorBase {

	private static final String MAIL_NOTIFICATION_OPTION_CLASS = "com.melnevo.core.mail.MailNotificationOption";
	private static final String OLD_FIELD_NAME = "isMailsDeactivated";
	private static final String NEW_FIELD_NAME = "isMailsActivated";

	/** Constructor */
	public MigrateVersion64ActivateMailNotifications() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V64;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		SerializedClass serializedClass = entityPool.findClass(MAIL_NOTIFICATION_OPTION_CLASS);
		if (serializedClass != null) {
			for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(serializedClass, entityPool)) {
				// The negation reads and writes OLD_FIELD_NAME, so it is done before renameField
				// below. The cast assumes each instance stores a Boolean; a null there would fail
				// when unboxed for the negation.
				Boolean value = (Boolean) entity.getFieldValue(OLD_FIELD_NAME);
				entity.setFieldValue(OLD_FIELD_NAME, !value);
			}
		}
		fieldMigrator.renameField(MAIL_NOTIFICATION_OPTION_CLASS, OLD_FIELD_NAME, NEW_FIELD_NAME);
	}
}

package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Renames the LDAP fields of user groups to remote fields and adds an {@link EAuthenticationTool} field.
 */
public class MigrateVersion16BUserGroups extends SerializedValueMigratorBase {

	/** The new name of the field in {@link UserGroup} that stores the remote server to authenticate against. */
	private static final String REMOTE_SERVER_FIELD = "remoteServer";

	/** The new name of the field in {@link UserGroup} that stores the remote group to authenticate against. */
	private static final String REMOTE_GROUP_FIELD = "remoteGroup";

	/** The old name of the field in {@link UserGroup} that stores the remote server to authenticate against. */
	private static final String LDAP_SERVER_FIELD = "ldapServer";

	/** The old name of the field in {@link UserGroup} that stores the remote group to authenticate against. */
	private static final String LDAP_GROUP_FIELD = "ldapGroup";

	/** Constructor */
	public MigrateVersion16BUserGroups() {
		super(false);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClass groupClass = entityPool.findClass(UserGroup.class.getName());

		// A migrated class no longer has the ldap fields, so a repeated run stops here instead of
		// renaming missing fields.
		if (hasAlreadyBeenMigrated(groupClass)) {
			return;
		}

		// Migrate class
		migrateUserGroupClass(groupClass);
		// The enum class and its two literals are created once, and every group references the
		// same literal handles.
		int toolClassHandle = createAuthenticationToolClass(entityPool);

		int melnevoHandle = SerializedEnumLiteral.createLiteral(entityPool, toolClassHandle,
				EAuthenticationTool.MELNEVO);
		int ldapHandle = SerializedEnumLiteral.createLiteral(entityPool, toolClassHandle, EAuthenticationTool.LDAP);

		// Migrate instances
		for (SerializedObject group : entityPool.getRootEntities(SerializedObject.class)) {
			migrateInstance(entityPool, group, melnevoHandle, ldapHandle);
		}
	}

	/**
	 * Missing either ldap field counts as migrated, so a partly changed class is never touched
	 * again.
	 */
	private static boolean hasAlreadyBeenMigrated(SerializedClass groupClass) {
		// the class must not be transformed again
		// if either ldapGroup or ldapServer are missing
		return !groupClass.containsField(LDAP_GROUP_FIELD) || !groupClass.containsField(LDAP_SERVER_FIELD);
	}

	/** Rename old fields and add the new field */
	private static void migrateUserGroupClass(SerializedClass groupClass) {
		groupClass.getField(LDAP_GROUP_FIELD).setName(REMOTE_GROUP_FIELD);
		groupClass.getField(LDAP_SERVER_FIELD).setName(REMOTE_SERVER_FIELD);
		groupClass.addField(new SerializedObjectField("authenticationTool",
				SerializedObjectField.createJvmNotationFromPlainClassName(EAuthenticationTool.class.getName())));
	}

	/** Creates the new {@link EAuthenticationTool} class */
	private static int createAuthenticationToolClass(SerializedEntityPool entityPool) {
		SerializedClass authenticationToolClass = SerializedClass.createSimpleEnum(entityPool,
				EAuthenticationTool.class.getName());
		return authenticationToolClass.getHandle();
	}

	/** Migrates a single instance of {@link SerializedObject} */
	private static void migrateInstance(SerializedEntityPool entityPool, SerializedObject group, int melnevoHandle,
			int ldapHandle) throws IOException {
		// set authentication tool (melnevo unless server and group are given)
		String remoteGroup = getString(entityPool, group, REMOTE_GROUP_FIELD);
		String remoteServer = getString(entityPool, group, REMOTE_SERVER_FIELD);
		int newToolHandle = melnevoHandle;
		// A group gets LDAP only if both group and server are set. A group with just one of them
		// keeps MELNEVO.
		if (remoteGroup != null && remoteServer != null) {
			newToolHandle = ldapHandle;
		}

		// The value is written by position. Index 6 relies on the field order after
		// authenticationTool was appended to the class.
		SerializedClassValues values = group.getFieldSet(0);
		// the authentication tool value is set by field index
		values.setValue(6, newToolHandle);
	}

	/** Returns the value of the string with the given name or {@code null} if it was not set. */
	private static String getString(SerializedEntityPool entityPool, SerializedObject group, String name)
			throws IOException {
		// A handle of 0 marks an unset reference and is returned as null. Any other handle is read
		// as a string entity.
		int handle = (Integer) group.getFieldValue(name);
		if (handle == 0) {
			return null;
		}

		SerializedStringObject field = entityPool.getEntity(handle, SerializedStringObject.class);
		return field.getValue();
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V16B;
	}
}

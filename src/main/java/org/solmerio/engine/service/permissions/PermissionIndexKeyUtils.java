package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;

/** Utility methods for creating keys that can be used in {@link PermissionIndex} */
public class PermissionIndexKeyUtils {

	/** The string that separates the prefix and the actual key */
	private static final String KEY_DELIMITER = "#";

	/** Creates the query key for retrieving all instance role assignments for a specific subject type and id */
	public static String createRoleAssignmentKey(ISubject subject) {
		// Delegates to the type/id overload so both forms always build the same key for a subject.
		return createRoleAssignmentKey(subject.getSubjectType(), subject.getSubjectId());
	}

	/** Creates the query key for retrieving all instance role assignments for a specific subject type and id */
	public static String createRoleAssignmentKey(ESubjectType subjectType, String subjectId) {
		// Produces TYPE#SUBJECTTYPE#ID, e.g. ROLE_ASSIGNMENTS#USER#alice, so every key for one
		// subject shares the prefix from createAllRoleAssignmentKeyPrefix.
		return EEntryType.ROLE_ASSIGNMENTS + KEY_DELIMITER + subjectType + KEY_DELIMITER + subjectId;
	}

	/** Creates the prefix for retrieving a set of all keys that start with {@link EEntryType#ROLE_ASSIGNMENTS} */
	public static String createAllRoleAssignmentKeyPrefix() {
		// This prefix has no trailing delimiter, so a prefix scan matches any key whose text
		// starts with the enum name.
		return EEntryType.ROLE_ASSIGNMENTS.toString();
	}

	/** Creates the prefix for retrieving a set of all keys that start with {@link EEntryType#PROJECT_ROLE} */
	public static String createAllProjectRoleKeyPrefix() {
		return EEntryType.PROJECT_ROLE.toString();
	}

	/** Creates the final key for a specific project role */
	public static String createProjectRoleKey(String roleId) {
		// Produces PROJECT_ROLE#<roleId>; a role id containing "#" is not escaped and ends up in
		// the key as is.
		return EEntryType.PROJECT_ROLE + KEY_DELIMITER + roleId;
	}

	/** Creates the prefix for retrieving a set of all keys that start with {@link EEntryType#GLOBAL_ROLE} */
	public static String createAllGlobalRoleKeyPrefix() {
		return EEntryType.GLOBAL_ROLE.toString();
	}

	/** Creates the final key for a specific global role */
	public static String createGlobalRoleKey(String roleId) {
		// Produces GLOBAL_ROLE#<roleId>; the key text depends on the enum constant names, so
		// renaming a constant changes every stored key.
		return EEntryType.GLOBAL_ROLE + KEY_DELIMITER + roleId;
	}

	/** This enum enumerates the different prefixes of entries in the {@link PermissionIndex}. */
	private static enum EEntryType {
		/** An entry in the key-value store that represents a project role. */
		PROJECT_ROLE,

		/** An entry in the key-value store that represents a global role. */
		GLOBAL_ROLE,

		/** An entry in the key-value store that represents the role assignments of a subject. */
		ROLE_ASSIGNMENTS;
	}
}

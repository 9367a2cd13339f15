package org.solmerio.engine.persistence.index.schema;

import java.util.EnumSet;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Describes the different special cases for storing values in an entry.
 * Furthermore, it describes which EStorageOptions are global options or may be used
 * as global options.
 */
@IndexValueClass
public enum EStorageOption {
	/** The values stored in the entry are compressed for storing */
	COMPRESSED,

	/** Makes sure the entry has a backup storage */
	BACKUP,

	/** Enable branching of the entry */
	BRANCHED,

	/** Disable storing of history for the entries values */
	NO_ROLLBACK,

	/** Indicates that the entry might change history in a GC-branch */
	COMMIT_ISOLATED,

	/** Marks that the data in this row is stored in an encrypted form */
	ENCRYPTED,

	/** Indicates that the entry might be mounted across different project revisions */
	CROSS_PROJECT_MOUNTABLE,

	/** Indicates that strings should be stored by updating a dictionary instead
	 * of directly storing them. */
	ABBREVIATE_STRINGS,

	/** Indicates that the entry creates pseudo stores instead of actual stores
	 * that store rows associated with the values returned by the infinite
	 * store. */
	VIRTUAL,

	/**
	 * Keeps the history of the entry's values so that earlier states can be read; the storage layer handles such
	 * entries like unbranched ones (see also {@link #BRANCHED}).
	 */
	HISTORIZED;

	/**
	 * Set of all options that can be global options (and thus be enforced for
	 * an index). Make sure options that may be used as global options are added
	 * to this set, since all other options can't be enforced for an entry.
	 */
	public static final UnmodifiableSet<EStorageOption> ALLOWED_GLOBAL_OPTIONS = CollectionUtils
			.asUnmodifiable(EnumSet.of(COMPRESSED, BACKUP, ENCRYPTED, NO_ROLLBACK));

	/**
	 * Set of all options that are forbidden as global options (and thus not be
	 * enforced for an index). See the documentation of the
	 * {@link #ALLOWED_GLOBAL_OPTIONS} set.
	 */
	public static final UnmodifiableSet<EStorageOption> FORBIDDEN_GLOBAL_OPTIONS = CollectionUtils
			.asUnmodifiable(EnumSet.complementOf(EnumSet.copyOf(ALLOWED_GLOBAL_OPTIONS)));
}

package org.solmerio.engine.index.findings;

import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Index holding the {@link FindingsSchema} as used in the last analysis. */
@Index(name = FindingsSchemaIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class FindingsSchemaIndex extends SerializationBasedValueIndexBase<FindingTypeDescription> implements
		IRollbackableIndex, IProjectIndex {

	/** Name for index. */
	public static final String INDEX_NAME = "findings-schema";

	/** Key of the index's schema entry. */
	private static final String FINDINGS_SCHEMA_KEY = "###findings-schema###";

	/** Ctor. */
	public FindingsSchemaIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns true for keys in the partition for metadata, if their exposed name is equal to
	 * {@link #FINDINGS_SCHEMA_KEY}.
	 */
	protected boolean isHiddenKey(String key) {
		// The schema shares this store with the finding type descriptions under a reserved key;
		// hiding it keeps it apart from those entries.
		return FINDINGS_SCHEMA_KEY.equals(key);
	}

	/** Sets the schema. Must not be called twice, as otherwise only the last call has any effect. */
	public void setFindingsSchema(FindingsSchema findingsSchema) throws StorageException {
		CCSMAssert.isNotNull(findingsSchema);
		// Overwrites any schema stored earlier under the same key.
		store.putWithString(FINDINGS_SCHEMA_KEY, StorageUtils.serialize(findingsSchema));
	}

	/** Returns the stored schema. */
	public FindingsSchema getFindingsSchema() throws StorageException {
		return StorageUtils.deserialize(store.getWithString(FINDINGS_SCHEMA_KEY));
	}

	/** {@inheritDoc} */
	public void performRollback(@SuppressWarnings("unused") Map<String, Long> timestampByBranch) {
		// The schema is not rolled back.
	}

}

package com.melnevo.index.quality_report;

import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class for a quality artifacts like reports and baseline results
 */
public abstract class QualityArtifactIndexBase<QUALITY_ARTIFACT extends QualityArtifactDescriptor>
		extends SerializationBasedValueIndexBase<QUALITY_ARTIFACT> {

	/**
	 * The store is both where artifacts live and the lock used when assigning new ids.
	 */
	protected QualityArtifactIndexBase(IStore store) {
		super(store);
	}

	/**
	 * @return Returns one quality artifact with the given id
	 */
	public @Nullable QUALITY_ARTIFACT getById(String id) throws StorageException {
		// Returns null when no artifact is stored under the id.
		return getValue(id);
	}

	/**
	 * Stores a quality artifact with an id that is not yet used.
	 */
	public void storeQualityArtifactWithNewId(QUALITY_ARTIFACT artifact) throws StorageException {
		// Id generation and the write run under one store lock, so two concurrent calls cannot
		// pick the same free key.
		store.performWithLock(() -> {
			String key = generateIdForNewArtifact();
			// Overwrites any id the artifact already carried; the passed object is changed in
			// place.
			artifact.getMetaInfo().setId(key);
			setValue(key, artifact);
		});
	}

	/** Removes the given quality artifact from the index */
	public void remove(QUALITY_ARTIFACT artifact) throws StorageException {
		// Uses the id in the meta info, so an artifact that was never stored with an id cannot be
		// found here.
		removeValue(artifact.getMetaInfo().getId());
	}

	/**
	 * Generates an ID for a report that has not yet been stored. To prevent key collisions, all string keys must be
	 * checked to ensure numbers are free.
	 */
	private String generateIdForNewArtifact() throws StorageException {
		// Starts at key count plus one, e.g. three stored keys give "4"; only when "4" is taken,
		// after deletions left gaps elsewhere, are all keys listed and the number raised until
		// free.
		int newKey = 1;
		newKey += StorageUtils.keyCount(store);
		if (store.getWithString(String.valueOf(newKey)) == null) {
			return String.valueOf(newKey);
		} else {
			Set<String> existingKeys = new HashSet<>(StorageUtils.listStringKeys(store));
			while (existingKeys.contains(String.valueOf(newKey))) {
				newKey++;
			}
			return String.valueOf(newKey);
		}
	}
}

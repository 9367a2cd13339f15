package com.melnevo.index.abap;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Index that stores metadata for ABAP objects */
@Index(name = "abap-objects-metadata", options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class AbapFileMetadataIndex extends SerializationBasedValueIndexBase<AbapFileMetadata> implements IProjectIndex {

	public AbapFileMetadataIndex(IStore store) {
		super(store);
	}

	/**
	 * Writes the metadata to the index
	 *
	 * @param sapSystemId   SystemId to distinguish ABAP objects from different systems
	 */
	public void storeMetadata(String sapSystemId, PairList<String, AbapFileMetadata> filesToMetadata)
			throws StorageException {
		// Each file name is prefixed with the system id, so the same file name from two SAP
		// systems gets separate entries.
		PairList<String, AbapFileMetadata> values = new PairList<>();
		for (Pair<String, AbapFileMetadata> pair : filesToMetadata) {
			values.add(createKey(sapSystemId, pair.getFirst()), pair.getSecond());
		}
		setValues(values);
	}

	/** Return the metadata for ABAP objects */
	public List<AbapFileMetadata> getMetadataForFiles(String sapSystemId, Collection<String> files)
			throws StorageException {
		List<AbapFileMetadata> result = new ArrayList<>();
		for (String file : files) {
			// Files with no stored metadata are skipped, so the result can be shorter than the
			// input and does not line up with it by position.
			AbapFileMetadata metadata = getValue(createKey(sapSystemId, file));
			if (metadata != null) {
				result.add(metadata);
			}
		}

		return result;
	}

	/**
	 * Remove metadata from the index. This will be a no-op if the index doesn't contain the metadata for a given file
	 */
	public void removeMetadata(String sapSystemId, Collection<String> files) throws StorageException {
		List<String> fileKeys = new ArrayList<>();
		for (String file : files) {
			fileKeys.add(createKey(sapSystemId, file));
		}

		removeValues(fileKeys);
	}

	/**
	 * Keys always start with the systemId so a key for each potential repository can be found
	 */
	private static String createKey(String sapSystemId, String fileName) {
		// The separator is not escaped, so a system id that itself contains it could produce the
		// same key as another id and file pair.
		return sapSystemId + "#!#" + fileName;
	}

}

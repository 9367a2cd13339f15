package com.melnevo.index.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores all external findings descriptions and groups. Groups are keyed by their name
 * (prefixed with {@link #GROUP_PREFIX}), descriptions by their type id (prefixed with
 * {@link #DESCRIPTION_PREFIX}).
 */
@Index(name = ExternalFindingsGroupDescriptionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BACKUP})
public class ExternalFindingsGroupDescriptionIndex extends IndexBase implements IGlobalIndex {

	// Name under which this index is registered; parsers and processors refer to it by this
	// string, so renaming it detaches stored data.
	public static final String INDEX_NAME = "external-findings-groups-descriptions";

	// Groups and descriptions share one store, so each key carries a prefix; scanning by one
	// prefix returns only that kind of entry.
	public static final String GROUP_PREFIX = "group:";
	public static final String DESCRIPTION_PREFIX = "description:";

	/** Constructor. */
	public ExternalFindingsGroupDescriptionIndex(IStore store) {
		super(store);
	}

	// Null names are rejected here so that no key "group:null" is ever written or looked up.
	private static String deriveGroupKey(String externalFindingsGroupName) throws StorageException {
		if (externalFindingsGroupName == null) {
			throw new StorageException("Finding group has no name.");
		}
		return GROUP_PREFIX.concat(externalFindingsGroupName);
	}

	/** Returns a list of all {@link ExternalAnalysisGroup}s. */
	public List<ExternalAnalysisGroup> getGroups() throws StorageException {
		ResultListCallback<ExternalAnalysisGroup> callback = new ResultListCallback<>();
		// Prefix scan returns every group and no descriptions, because description keys start with
		// a different prefix.
		store.scan(GROUP_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/** Returns the {@link ExternalAnalysisGroup} with the given name. */
	public ExternalAnalysisGroup getGroup(String groupId) throws StorageException {
		// Key is built the same way as in storeGroups, so a lookup by group name finds what was
		// stored under it.
		return StorageUtils.deserialize(store.getWithString(deriveGroupKey(groupId)));
	}

	/** Stores the given {@link ExternalAnalysisGroup}s keyed by their name. */
	public void storeGroups(List<ExternalAnalysisGroup> externalFindingsGroups) throws IOException, StorageException {
		// All groups go into one batch put; a null group name throws before anything is written,
		// so the batch is never partly stored.
		PairList<byte[], byte[]> byteKeysValues = new PairList<>(externalFindingsGroups.size());
		for (ExternalAnalysisGroup externalFindingsGroup : externalFindingsGroups) {
			String key = deriveGroupKey(externalFindingsGroup.getGroupName());
			byteKeysValues.add(StringUtils.stringToBytes(key), SerializationUtils.serializeToByteArray(externalFindingsGroup));
		}

		store.put(byteKeysValues);
	}

	/** Deletes the group with the given name. */
	public void deleteGroup(String groupID) throws StorageException {
		store.removeWithString(deriveGroupKey(groupID));
	}

	// Same rule as for groups: a null type id throws instead of producing a key; the message text
	// mentions groups even for descriptions.
	private static String deriveDescriptionKey(String externalFindingsDescriptionTypeId) throws StorageException {
		if (externalFindingsDescriptionTypeId == null) {
			throw new StorageException("Finding group has no name.");
		}
		return DESCRIPTION_PREFIX.concat(externalFindingsDescriptionTypeId);
	}

	/** Returns a list of all {@link ExternalFindingsDescription}s. */
	public List<ExternalFindingsDescription> getDescriptions() throws StorageException {
		ResultListCallback<ExternalFindingsDescription> callback = new ResultListCallback<>();
		store.scan(DESCRIPTION_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/** Returns the {@link ExternalFindingsDescription} with the given type id. */
	public ExternalFindingsDescription getDescription(String typeId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(deriveDescriptionKey(typeId)));
	}

	/** Stores the given {@link ExternalFindingsDescription}s keyed by their type id. */
	public void storeDescriptions(List<ExternalFindingsDescription> descriptions) throws StorageException, IOException {
		// Descriptions are written in one put after all keys are derived, so a null type id aborts
		// the whole batch.
		PairList<byte[], byte[]> byteKeysValues = new PairList<>();
		for (ExternalFindingsDescription externalFindingsDescription : descriptions) {
			String key = deriveDescriptionKey(externalFindingsDescription.getTypeId());
			byteKeysValues.add(StringUtils.stringToBytes(key),
					SerializationUtils.serializeToByteArray(externalFindingsDescription));
		}

		store.put(byteKeysValues);
	}

	/** Deletes the description with the given type id. */
	public void deleteDescription(String externalFindingsDescription) throws StorageException {
		store.removeWithString(deriveDescriptionKey(externalFindingsDescription));
	}
}

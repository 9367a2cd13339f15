package org.solmerio.engine.index.repository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for indices that query repository log entries by a group id. */
public abstract class RepositoryTimestampMappingIndexBase extends IndexBase {

	/** Prefix for keys of timestamp records. */
	private static final String TIMESTAMP_KEY_PREFIX = "t";

	/** Public constructor. */
	public RepositoryTimestampMappingIndexBase(IStore store) {
		super(store);
	}

	/** Returns the prefix for encoding group ids as keys. */
	protected abstract String getGroupIdPrefix();

	/**
	 * Add values to the index.
	 * 
	 * @param timestampsToGroupIds
	 *            map of timestamps to group (e.g. Jira issue ids)
	 * @throws StorageException
	 *             if there's a problem writing to the DB.
	 */
	public void addValues(SetMap<Long, String> timestampsToGroupIds) throws StorageException {
		// Serialization errors are turned into StorageException so callers handle one exception
		// type.
		try {
			PairList<String, byte[]> values = new PairList<>();

			SetMap<String, Long> groupIdsToTimestamps = new SetMap<>();

			/* Store timestamps -> ids records and update ids -> timestamps records. */
			for (Long timestamp : timestampsToGroupIds.getKeys()) {
				// The copy is an ArrayList because the serialized form is read back with a cast to
				// ArrayList.
				ArrayList<String> groupIds = new ArrayList<>(timestampsToGroupIds.getCollection(timestamp));

				for (String id : groupIds) {
					groupIdsToTimestamps.add(id, timestamp);
				}

				byte[] value = SerializationUtils.serializeToByteArray(groupIds);

				// A timestamp record is replaced, not merged, so a second write for the same
				// timestamp drops earlier ids. For example, timestamp 100 is stored under key
				// "t100".
				values.add(TIMESTAMP_KEY_PREFIX + timestamp, value);
			}

			/* Store ids -> timestamp records. */
			UnmodifiableSet<String> allGroupIds = groupIdsToTimestamps.getKeys();

			// Existing group records are read first because a group record, unlike a timestamp
			// record, must keep timestamps from earlier runs.
			SetMap<String, Long> existingMappings = getTimestampsForGroupIds(allGroupIds);

			for (String groupId : allGroupIds) {

				ArrayList<Long> timestamps = new ArrayList<>(groupIdsToTimestamps.getCollection(groupId));
				if (existingMappings.containsCollection(groupId)) {
					// Old and new timestamps are concatenated without removing duplicates, so
					// reprocessing the same timestamp stores it twice.
					timestamps.addAll(existingMappings.getCollection(groupId));
				}
				// Group timestamp lists are kept in ascending order.
				Collections.sort(timestamps);

				byte[] value = SerializationUtils.serializeToByteArray(timestamps);

				values.add(getGroupIdPrefix() + groupId, value);
			}

			// Timestamp and group records are written together in one batch.
			store.putWithStrings(values);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Returns the timestamps for a given group id. */
	protected List<Long> getTimestampsForGroupId(String groupId) throws StorageException {
		// A group with no record gives null here, which becomes an empty list below.
		byte[] value = store.getWithString(getGroupIdPrefix() + groupId);
		return deserializeTimestampList(value);
	}

	/**
	 * Takes a byte array containing a serialized list of timestamps, deserializes
	 * and returns it.
	 */
	private static List<Long> deserializeTimestampList(byte[] value) throws StorageException {
		// A missing key means no timestamps are recorded, so an empty list is returned instead of
		// null.
		if (value == null) {
			return CollectionUtils.emptyList();
		}

		try {
			// This cast assumes records were written as ArrayList<Long>, as addValues does.
			return (ArrayList<Long>) SerializationUtils.deserializeFromByteArray(value);
		} catch (IOException e) {
			throw new StorageException(e);
		} catch (ClassNotFoundException e) {
			throw new StorageException(e);
		}
	}

	/** Returns the timestamps for a given list of group ids. */
	protected SetMap<String, Long> getTimestampsForGroupIds(Collection<String> groupIds) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String groupId : groupIds) {
			keys.add(getGroupIdPrefix() + groupId);
		}

		SetMap<String, Long> result = new SetMap<>();
		// Values come back parallel to the keys, with null for missing ones, which the
		// deserializer turns into empty lists.
		List<byte[]> values = store.getWithStrings(keys);
		for (int i = 0; i < values.size(); i++) {
			List<Long> timestamps = deserializeTimestampList(values.get(i));
			// The prefix is stripped again to recover the plain group id for the result.
			String groupId = StringUtils.stripPrefix(keys.get(i), getGroupIdPrefix());
			result.addAll(groupId, timestamps);
		}
		return result;
	}

	/** Returns the group ids for a given timestamp. */
	protected List<String> getGroupIdsForTimestamp(long timestamp) throws StorageException {
		// A single lookup reuses the batch method and takes its only result.
		return getGroupIdsForTimestamps(Collections.singletonList(timestamp)).get(0);
	}

	/** Returns the group ids for a given list of timestamps. */
	protected List<List<String>> getGroupIdsForTimestamps(List<Long> timestamps) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (Long timestamp : timestamps) {
			keys.add(TIMESTAMP_KEY_PREFIX + timestamp);
		}

		List<List<String>> result = new ArrayList<>();
		List<byte[]> values = store.getWithStrings(keys);
		for (byte[] value : values) {
			// A timestamp with no record gives a null value here, which becomes an empty list.
			if (value == null) {
				result.add(new ArrayList<String>());
				continue;
			}
			try {
				result.add((ArrayList<String>) SerializationUtils.deserializeFromByteArray(value));
			} catch (IOException e) {
				throw new StorageException(e);
			} catch (ClassNotFoundException e) {
				throw new StorageException(e);
			}
		}
		return result;
	}

}

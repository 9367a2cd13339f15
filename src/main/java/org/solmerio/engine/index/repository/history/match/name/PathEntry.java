package org.solmerio.engine.index.repository.history.match.name;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/** Model class for path entries in the history matcher. */
public class PathEntry implements Serializable {

	/** Serialization version */
	private static final long serialVersionUID = 1L;

	/** The name of the file, which this instance represents */
	private final String fileName;

	/**
	 * The first key is the path of the entry, every workspace can have different
	 * beginning path elements. The value in key-value pair has the timestamp when
	 * the path was deleted or added, as long as no value is set, the path was not
	 * deleted. Care must be taken on when the timestamp is used.
	 */
	private final HashMap<String, Pair<Long, Long>> pathTimestampMap = new HashMap<>();

	/**
	 * Instantiates an PathEntry instance, with the given path. Automatically
	 * extracts the name and sets the timestamp of the originating commit for the
	 * given path.
	 */
	public PathEntry(String path, long timestamp) {
		this.fileName = PathByNameIndex.extractNameFromPath(path);
		addPathWithTimestamp(path, timestamp);
	}

	/** The name of the manifest element / file */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Adds the given path as new entry and sets the timestamp when it was added.
	 * The second pair item (the deleted timestamp) is not set. The PathEntry
	 * instance must make sure to not overwrite a path which is still resident.
	 * This is only allowed to overwrite a previously deleted ref, to reuse the
	 * file names.
	 */
	public void addPathWithTimestamp(String path, long timestamp) {
		// A present path keeps its first added timestamp; only a missing or deleted path gets a
		// new pair, so a re-added path counts as new from this timestamp on.
		if (!pathTimestampMap.containsKey(path)
				|| pathTimestampMap.get(path).getSecond() != null) {
			pathTimestampMap.put(path, new Pair<Long, Long>(timestamp, null));
		}
	}

	/** Returns a list of all paths of this instance */
	public Set<String> getAllPaths() {
		// The returned set is the live key set of the map, so changes to the entry show in it.
		return pathTimestampMap.keySet();
	}

	/**
	 * Marks the given path as deleted and sets the timestamp of the deletion.
	 * Nothing will happen, if the path does not exist.
	 */
	public void markPathAsDeleted(String path, long timestamp) {
		Pair<Long, Long> timestamps = pathTimestampMap.get(path);

		if (timestamps == null) {
			return;
		}

		// The pair is changed in place, so the stored entry is updated without a put.
		timestamps.setSecond(timestamp);
	}

	/** Returns the added timestamp, or null if not present */
	public Long getAddedTimestamp(String path) {
		Pair<Long, Long> timestampPair = pathTimestampMap.get(path);

		if (timestampPair == null) {
			return null;
		}

		return timestampPair.getFirst();
	}

	/** Returns the deleted timestamp, or null if not present */
	public Long getDeletedTimestamp(String path) {
		Pair<Long, Long> timestampPair = pathTimestampMap.get(path);

		if (timestampPair == null) {
			return null;
		}

		return timestampPair.getSecond();
	}

}

package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContainerSynchronizerBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * Creates a virtual file system over a flat architecture metrics index by
 * managing content hashes and (virtual) directories/components.
 */
@ASolmeRioProcessor(description = "Creates a virtual file system over a flat "
		+ "architecture metrics index by managing content hashes and "
		+ "(virtual) directories/components.")
public class ArchitectureContainerIndexSynchronizer extends
		ContainerSynchronizerBase {

	/** Prefix for hashes that redirect to other storage entries (files). */
	public static final String REDIRECT_HASH_PREFIX = "redirect:";

	/** The changes made to the architecture metrics. */
	@ASolmeRioFieldParameter(parameter = "architecture-metrics", attribute = "delta", description = "The changes made to the architecture metrics.")
	public KeyDelta architectureMetricsDelta;

	@Override
	protected List<String> getAddedOrChangedFiles() {
		// Keys arrive partition-prefixed and may repeat across partitions, so they are reduced to
		// distinct paths before use.
		return filterKeys(architectureMetricsDelta
				.getAddedOrChangedKeysAsStrings());
	}

	/**
	 * This is a private method that filters a list of keys, returning a list
	 * that contains each key in the input list at most once with the partition
	 * prefix removed. This is necessary for 2 reasons: (1)
	 * ArchitectureMetricsIndex is partitioned but we only care about paths, not
	 * partitions and (2) Paths may be added/deleted to/from multiple partitions
	 * at the same time leading to duplicate keys in the change list.
	 */
	private static List<String> filterKeys(List<String> keys) {
		// A set drops the duplicates that appear when one path changes in several partitions at
		// once; the resulting list order is therefore unspecified.
		HashSet<String> uniqueKeys = new HashSet<>();
		for (String path : keys) {
			uniqueKeys.add(MetricsIndex.removePartitionPrefix(path));
		}

		return new ArrayList<>(uniqueKeys);
	}

	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(
			List<String> addedOrChangedKeys) {
		ArrayList<String> hashes = new ArrayList<>();
		for (String key : addedOrChangedKeys) {
			String path = ArchitectureMetricsUtils
					.removeArchitecturePathPrefix(key);
			// The hash is not a digest of content but a redirect marker plus the path, so
			// identical paths always yield identical hashes.
			hashes.add(getHash(path));
		}
		return hashes;
	}

	/** Returns the hash string for the given path. */
	private static String getHash(String path) {
		// For example, path "a/b.java" becomes "redirect:a/b.java".
		return REDIRECT_HASH_PREFIX + path;
	}

	@Override
	protected List<String> getDeletedKeys() {
		// Deleted keys get the same prefix stripping and deduplication as added keys so both lists
		// use the same path form.
		return filterKeys(architectureMetricsDelta.getDeletedKeysAsStrings());
	}

}

package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StringKeyCollectingCallback;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for mapping metric paths to architecture metric paths. Each key
 * combines both paths; the values are empty. A mapping of (+) => (-) is
 * retrieved by the key "+<Seperator>-". This is especially useful for
 * source-code-to-architecture mappings because performance can be improved when
 * the system only searches for mappings existing for the source path prefix.
 */
@Index(name = MetricsToArchitectureMetricsMappingIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class MetricsToArchitectureMetricsMappingIndex extends
		IndexBase implements IProjectIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "metric-to-arch-mapping";

	/** Separator between source and metric path. */
	private static final String SEPARATOR = "<-sep->";

	/** Marker for paths that have no mapped path. */
	public static final String NO_MAPPINGS = "--NO_MAPPING--";

	/** Empty byte array for empty entries. */
	public static final byte[] EMPTY_BYTE = new byte[0];

	/** Constructor. */
	public MetricsToArchitectureMetricsMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Creates a string which can be used as a key in the index.
	 */
	private static String createMapping(String path1, String path2) {
		// Neither path is checked for the separator; a path that contains it cannot be split back
		// correctly.
		return path1 + SEPARATOR + path2;
	}

	/**
	 * Splits the mapping again.
	 */
	public static String[] splitMapping(String mapping) {
		// The limit of 2 splits only at the first separator, so any later occurrence stays in the
		// second part.
		return mapping.split(SEPARATOR, 2);
	}

	/**
	 * Sets the mappedPaths in the index as a list of architecture artifact-path
	 * and mapped source path for the top level architecture component. Each
	 * mapping is tracked twice for simple lookup with non-architecture paths.
	 * <p>
	 * For a mapping (BASE-ARCH =&gt; src-file) two entries are tracked:
	 * <ol>
	 * <li>BASE-ARCH&lt;-sep-&gt;src-file</li>
	 * <li>src-file&lt;-sep-&gt;BASE-ARCH</li>
	 * </ol>
	 */
	public void setMappedPaths(List<String> mappings) throws StorageException {
		// Keys are stored with an empty value; all information lives in the key so that prefix
		// scans can find it.
		PairList<byte[], byte[]> values = new PairList<>(
				mappings.size());
		for (String key : mappings) {
			values.add(StringUtils.stringToBytes(key),
					MetricsToArchitectureMetricsMappingIndex.EMPTY_BYTE);
		}
		store.put(values);
	}

	/**
	 * Removes all entries for the given mappings.
	 */
	public void removeMappings(List<String> mappings) throws StorageException {
		store.removeWithStrings(mappings);
	}

	/**
	 * Returns a list of keys of all entries starting with the given prefix.
	 */
	public List<String> getMappingsStartingWith(String prefix)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		// Raw byte prefix scan, so "a/b" also matches keys starting with "a/bc"; callers must
		// accept such matches.
		store.scanKeys(StringUtils.stringToBytes(prefix),
				new StringKeyCollectingCallback(keys));
		return keys;
	}

	/** Returns a list of mappings for all given prefixes. */
	public List<String> getMappingsStartingWith(List<String> prefixes)
			throws StorageException {
		List<String> mappings = new ArrayList<>();
		for (String prefix : prefixes) {
			mappings.addAll(getMappingsStartingWith(prefix));
		}
		return mappings;
	}

	/** Deletes all architecture metric data for the input architecture paths. */
	public void removeArchitectureMetricData(List<String> architecturePaths)
			throws StorageException {
		for (String path : architecturePaths) {
			removeMappings(getAllMappingsForArchitecture(path));
		}
	}

	/**
	 * Returns all direct component mappings for the input data. The returned
	 * mapping names all direct component paths and the minimal source paths of
	 * the corresponding leafs.
	 */
	public static List<String> createMappings(String currentComponentPath,
			Collection<String> matchedFiles) {
		ArrayList<String> mappedPaths = new ArrayList<>();
		for (String matchedFile : matchedFiles) {
			String combinedPath = ArchitectureMetricsUtils.getCombinedPath(
					currentComponentPath, matchedFile);

			// Both directions are stored, so a prefix scan by source file or by combined
			// architecture path each finds the mapping.
			mappedPaths.add(createMapping(matchedFile, combinedPath));
			mappedPaths.add(createMapping(combinedPath, matchedFile));
		}
		return mappedPaths;
	}

	/**
	 * Reverses a mapping string of the form {@code first<-sep->second} to
	 * {@code second<-sep->first}
	 */
	public static String invertKey(String key) {
		String[] parts = splitMapping(key);
		return createMapping(parts[1], parts[0]);
	}

	/**
	 * Returns all component mappings for a given architecture ID. The returned
	 * mapping names all direct component paths and the minimal source paths of
	 * the corresponding leafs.
	 */
	public List<String> getAllMappingsForArchitecture(String architecture)
			throws StorageException {
		// Only keys whose first part is under this architecture are scanned; the reversed copies
		// are rebuilt by inverting them.
		String architecturePath = ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES
				+ "/" + architecture;
		List<String> keys = getMappingsStartingWith(architecturePath);
		keys.removeIf(key -> !key.startsWith(architecturePath + "/")
				&& !key.startsWith(architecturePath + SEPARATOR));
		// Inverted keys are added so removal deletes both stored directions of every mapping.
		keys.addAll(CollectionUtils.map(keys,
				MetricsToArchitectureMetricsMappingIndex::invertKey));
		return keys;
	}
}

package org.solmerio.engine.index.repository.history.match.name;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** An index that stores all path ever occurred with a given name. */
@Index(name = PathByNameIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class PathByNameIndex extends SerializationBasedValueIndexBase<PathEntry> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "paths-by-name";

	/** Constructor */
	public PathByNameIndex(IStore store) {
		super(store);
	}

	/** Returns the name (filename) for this path. */
	public static String extractNameFromPath(String uniformPath) {
		// Entries are keyed by this element name alone, so paths in different folders with the
		// same file name share one entry.
		return UniformPathUtils.getElementName(uniformPath);
	}

	/** Extract names (filenames) for all paths. */
	public static List<String> extractNamesFromPaths(List<String> uniformPaths) {
		// The result keeps the input order and length, duplicates included, so names.get(i)
		// belongs to uniformPaths.get(i).
		List<String> names = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			names.add(extractNameFromPath(uniformPath));
		}
		return names;
	}
}

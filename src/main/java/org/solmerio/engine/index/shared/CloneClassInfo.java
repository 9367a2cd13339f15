package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Container class for storing all clones in a clone class.
 */
public class CloneClassInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** All clones in this class. */
	private final List<CloneInfo> clones = new ArrayList<CloneInfo>();

	/** Returns all clones in this class. */
	public UnmodifiableList<CloneInfo> getClones() {
		return CollectionUtils.asUnmodifiable(clones);
	}

	/** Adds the given clone. */
	public void addClone(CloneInfo clone) {
		// There is no duplicate check. Clones stay in insertion order until sortClones is called.
		clones.add(clone);
	}

	/** Sorts the clones. */
	public void sortClones() {
		// This uses CloneInfo.compareTo, which orders by uniform path, then start line, then
		// length in units.
		Collections.sort(clones);
	}
}

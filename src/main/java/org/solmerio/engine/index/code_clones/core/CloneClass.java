package org.solmerio.engine.index.code_clones.core;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A set of clones: regions of code that are equal after normalization. */
public class CloneClass {

	/** The length of the clones in normalized units. */
	private final int normalizedLength;

	/** The clones. */
	private final List<Clone> clones = new ArrayList<>();

	/** Constructor. */
	public CloneClass(int normalizedLength) {
		this.normalizedLength = normalizedLength;
	}

	/** Adds a clone to the class. */
	public void add(Clone clone) {
		clone.setCloneClass(this);
		clones.add(clone);
	}

	/** Returns the clones. */
	public UnmodifiableList<Clone> getClones() {
		return CollectionUtils.asUnmodifiable(clones);
	}

	/** Returns the number of clones. */
	public int size() {
		return clones.size();
	}

	/** Returns the length of the clones in normalized units. */
	public int getNormalizedLength() {
		return normalizedLength;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Clone class of length " + normalizedLength + ": " + clones;
	}
}

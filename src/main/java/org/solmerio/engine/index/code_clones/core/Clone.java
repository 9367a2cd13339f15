package org.solmerio.engine.index.code_clones.core;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * One instance of a {@link CloneClass}: a region of an element, given as a range of units of the element and as
 * region of its raw text.
 */
public class Clone {

	/** The region of the clone in the raw text of its element. */
	private final TextRegionLocation location;

	/** The index of the first unit of the clone in the element. */
	private final int startUnitIndexInElement;

	/** The number of units the clone spans. */
	private final int lengthInUnits;

	/** The number of gaps (parts that differ from the other instances) in the clone. */
	private final int gapCount;

	/** The clone class the clone belongs to; set when it is added to one. */
	private CloneClass cloneClass;

	/** The units of the clone; empty until set. */
	private List<Unit> units = Collections.emptyList();

	/** Constructor. */
	public Clone(TextRegionLocation location, int startUnitIndexInElement, int lengthInUnits, int gapCount) {
		this.location = location;
		this.startUnitIndexInElement = startUnitIndexInElement;
		this.lengthInUnits = lengthInUnits;
		this.gapCount = gapCount;
	}

	/** Returns the region of the clone in the raw text of its element. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return location.getUniformPath();
	}

	/** Returns the index of the first unit of the clone in the element. */
	public int getStartUnitIndexInElement() {
		return startUnitIndexInElement;
	}

	/** Returns the number of units the clone spans. */
	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/** Returns the number of gaps in the clone (0 for clones without gaps). */
	public int gapCount() {
		return gapCount;
	}

	/** Returns the clone class the clone belongs to. */
	public CloneClass getCloneClass() {
		return cloneClass;
	}

	/** Sets the clone class; called when the clone is added to it. */
	/* package */ void setCloneClass(CloneClass cloneClass) {
		this.cloneClass = cloneClass;
	}

	/** Returns the units of the clone (empty if they were not set). */
	public UnmodifiableList<Unit> getUnits() {
		return CollectionUtils.asUnmodifiable(units);
	}

	/** Sets the units of the clone. */
	public void setUnits(List<Unit> units) {
		this.units = units;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return location.toLocationString();
	}
}

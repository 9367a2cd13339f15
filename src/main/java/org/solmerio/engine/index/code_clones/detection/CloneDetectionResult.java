package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Container class to hold the results of one clone detection.
 */
public class CloneDetectionResult {
	private final List<CloneClass> cloneClasses = new ArrayList<>();
	private final ListMap<String, Clone> uniformPathToClones = new ListMap<>();
	private final Map<String, TokenElementInfo> uniformPathToElement = new HashMap<>();
	private final Map<String, Integer> uniformPathToUnitCount = new HashMap<>();

	/** Get all clones for a given unit path. */
	public List<Clone> getClones(String uniformPath) {
		// Paths with no clones yield an empty list rather than null, so callers can iterate
		// directly.
		List<Clone> clones = uniformPathToClones.getCollection(uniformPath);
		if (clones == null) {
			return Collections.emptyList();
		}
		return clones;
	}

	/** Returns the unit count for an element path. */
	public int getUnitCount(String uniformPath) {
		// Paths never set report zero units instead of failing.
		return uniformPathToUnitCount.getOrDefault(uniformPath, 0);
	}

	/** Sets the unit count for an element path. */
	public void setUnitCount(String uniformPath, int value) {
		uniformPathToUnitCount.put(uniformPath, value);
	}

	/** Returns the {@link TokenElementInfo} for an element path. */
	public TokenElementInfo getElement(String uniformPath) {
		return uniformPathToElement.get(uniformPath);
	}

	/** Adds the given elements to the result. */
	public void insertElements(Collection<TokenElementInfo> elements) {
		// Collectors.toMap throws IllegalStateException if two given elements share a uniform
		// path; an element whose path is already stored replaces the earlier one.
		uniformPathToElement
				.putAll(elements.stream().collect(Collectors.toMap(BasicTokenElementInfo::getUniformPath, Function.identity())));
	}

	/** Returns all element paths. */
	public Collection<String> getElementUniformPaths() {
		// This is a live view of the map, so later inserts show up in it.
		return uniformPathToElement.keySet();
	}

	/** Returns the clone classes. */
	public List<CloneClass> getCloneClasses() {
		// The returned list is the internal one, so changes to it bypass the path index built in
		// replaceClones.
		return cloneClasses;
	}

	/** Replaces all currently stored clone classes with a new set. */
	public void replaceClones(Collection<CloneClass> cloneClasses) {
		// Both structures are cleared before refilling so the path index always matches the stored
		// classes.
		this.cloneClasses.clear();
		uniformPathToClones.clear();
		this.cloneClasses.addAll(cloneClasses);

		// we fill the uniformPathToClones data structure for quick in/out degree
		// access
		for (CloneClass cloneClass : cloneClasses) {
			for (Clone clone : cloneClass.getClones()) {
				uniformPathToClones.add(clone.getUniformPath(), clone);
			}
		}
	}
}

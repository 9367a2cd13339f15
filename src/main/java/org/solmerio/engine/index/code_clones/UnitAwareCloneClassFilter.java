package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.code_clones.constraint.ConstraintList;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.code_clones.detection.CloneDetectionResult;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Filter for clone classes which provides augmenting clones and elements with
 * units.
 */
public class UnitAwareCloneClassFilter {

	/** All elements which were loaded */
	private final Map<String, TokenElementInfo> elementsByUniformPath = new HashMap<String, TokenElementInfo>();

	/** All units of the elements which were loaded */
	private final Map<String, List<Unit>> unitsByUniformPath = new HashMap<String, List<Unit>>();

	/** Minimal length necessary for clones */
	private final int minLength;

	/** Constraints the resulting clone classes have to satisfy. */
	private final ConstraintList constraints;

	/** The index used to read content. */
	private final TokenElementIndex contentIndex;

	/** The logger. */
	private final ISolmeRioLogger logger;

	/** Results are directly written to this object */
	private final CloneDetectionResult detectionResult;

	public UnitAwareCloneClassFilter(int minLength, ConstraintList constraints, TokenElementIndex contentIndex,
			ISolmeRioLogger logger, CloneDetectionResult detectionResult) {
		this.minLength = minLength;
		this.constraints = constraints;
		this.contentIndex = contentIndex;
		this.logger = logger;
		this.detectionResult = detectionResult;
	}

	/**
	 * Returns all elements which were loaded
	 */
	public Collection<TokenElementInfo> getLoadedElements() {
		return elementsByUniformPath.values();
	}

	/**
	 * Filter the given list of clone classes such that instances with too short
	 * clones are removed. This also augments all clones with their units
	 * 
	 * @param cloneClasses
	 *            the input clone classes which might be changed and filtered
	 * @param requiredUniformPaths
	 *            paths of elements which must be loaded into memory
	 */
	public List<CloneClass> filterCloneClasses(List<CloneClass> cloneClasses,
			Collection<String> requiredUniformPaths) throws SolmeRioException {

		// Elements and units must be loaded first; appendUnits asserts that units exist for every
		// clone path.
		loadElementsAndUnits(cloneClasses, requiredUniformPaths);

		Set<String> cloneClassDescriptors = new HashSet<String>();
		List<CloneClass> result = new ArrayList<CloneClass>();
		for (CloneClass cloneClass : cloneClasses) {
			// Classes with fewer than two clones, below the minimum normalized length, or with the
			// same clone locations as an earlier class are skipped before any units are attached.
			if (cloneClass.getClones().size() < 2
					|| cloneClass.getNormalizedLength() < minLength
					|| !cloneClassDescriptors
							.add(createCloneClassDescriptor(cloneClass))) {
				continue;
			}

			for (Clone clone : cloneClass.getClones()) {
				appendUnits(clone);
			}
			try {
				// A constraint failure only drops that one class with a warning; filtering
				// continues for the rest.
				if (constraints.allSatisfied(cloneClass)) {
					result.add(cloneClass);
				}
			} catch (SolmeRioException e) {
				logger.warn(
						"Had an error during clone filtering. Ignoring affected clone! "
								+ e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Loads the elements from the index which are necessary to establish the
	 * units of the clones
	 * 
	 * @param cloneClasses
	 *            clone classes with all clones that are going to be processed
	 * @param requiredUniformPaths
	 *            paths of additional elements which must be loaded into memory
	 */
	private void loadElementsAndUnits(List<CloneClass> cloneClasses,
			Collection<String> requiredUniformPaths) throws StorageException {

		Set<String> cloneUniformPaths = cloneClasses.stream()
				.flatMap(cloneClass -> cloneClass.getClones().stream())
				.map(Clone::getUniformPath).collect(Collectors.toSet());
		// Required paths are loaded as elements, but units are built only for paths that actually
		// contain clones.
		loadElementsFromIndex(
				CollectionUtils.unionSet(cloneUniformPaths,
						requiredUniformPaths));
		loadUnits(cloneUniformPaths);
	}

	/**
	 * Considers the location of all clones in order to add a unique
	 * entry
	 * 
	 * @return a description that uniquely identifies a clone class
	 */
	private static String createCloneClassDescriptor(CloneClass cloneClass) {
		List<String> clonePositions = new ArrayList<String>();
		for (Clone clone : cloneClass.getClones()) {
			TextRegionLocation location = clone.getLocation();
			// For example, clones at "a.java" offsets 10 to 50 and "b.java" offsets 0 to 40 give
			// "a.java:10:50;b.java:0:40" in either order, because the parts are sorted.
			clonePositions.add(location.getUniformPath() + ":"
					+ location.getRawStartOffset() + ":"
					+ location.getRawEndOffset());
		}
		Collections.sort(clonePositions);
		return StringUtils.concat(clonePositions, ";");
	}

	/**
	 * Load all elements from the content index which correspond to the given
	 * paths and don't have been loaded before.
	 */
	private void loadElementsFromIndex(Set<String> uniformPaths)
			throws StorageException {
		Set<String> elementsToLoad = new HashSet<String>(uniformPaths);
		// Already loaded elements are not fetched again, so repeated calls only read new paths.
		elementsToLoad.removeAll(elementsByUniformPath.keySet());

		List<TokenElementInfo> elementInfos = contentIndex.getValues(
				new ArrayList<String>(elementsToLoad), true);
		for (TokenElementInfo element : elementInfos) {
			elementsByUniformPath.put(element.getUniformPath(), element);
		}
	}

	/**
	 * Provides units (normalized tokens) for given elements.
	 */
	private void loadUnits(Set<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			// Assumes every clone path was loaded; a path missing from the content index would
			// give a null element here.
			TokenElementInfo element = elementsByUniformPath.get(uniformPath);
			List<Unit> units = FastUnifiedNormalization
					.getNormalizedUnits(element);
			detectionResult.setUnitCount(uniformPath, units.size());
			unitsByUniformPath.put(uniformPath, units);
		}
	}

	/** Augments a clone with its units */
	private void appendUnits(Clone clone) {
		List<Unit> units = unitsByUniformPath.get(clone.getUniformPath());
		CCSMAssert.isNotNull(units);

		// determine first index by binary search
		int startUnitIndex = clone.getStartUnitIndexInElement();
		// Units may skip indices, so a miss returns the insertion point, which is the first unit
		// at or after the start.
		int start = Collections.binarySearch(units, new SearchUnit(
				startUnitIndex), UnitByIndexComparator.INSTANCE);
		if (start < 0) {
			start = -start - 1;
		}

		// determine last index by binary search
		int endUnitIndex = startUnitIndex + clone.getLengthInUnits() - 1;
		int end = Collections.binarySearch(units, new SearchUnit(endUnitIndex),
				UnitByIndexComparator.INSTANCE);
		// On a miss the insertion point is already an exclusive end; on a hit the end is moved
		// past the found unit. For example, with start 4 and length 3 the end index is 6, and a
		// unit with index 6 is included.
		if (end < 0) {
			end = -end - 1;
		} else {
			end++;
		}

		clone.setUnits(units.subList(start, end));
	}

	/** A unit used as search key */
	private static final class SearchUnit extends Unit {

		public SearchUnit(int index) {
			// Only the index matters for comparison; the other fields are placeholders.
			super(0, 0, "", "", index);
		}
	}

	/** Comparator ordering the units by their index in the element */
	private static final class UnitByIndexComparator implements
			Comparator<Unit> {

		/** Instance retrieved by singleton pattern */
		private final static UnitByIndexComparator INSTANCE = new UnitByIndexComparator();

		/** {@inheritDoc} */
		@Override
		public int compare(Unit u1, Unit u2) {
			// Subtraction is safe here only while unit indices stay small enough not to overflow
			// an int.
			return u1.getIndexInElement() - u2.getIndexInElement();
		}
	}

}

package org.solmerio.engine.index.code_clones;

import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionExpressionParser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.regions.RegionSetDictionary;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenElementProcessorBase;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/**
 * Marks consecutive runs of selected entities (such as getter/setter) whose
 * number is higher than the given threshold.
 */
@ASolmeRioProcessor(description = "Marks regions of repetitive entities, such as getter/setter.")
public class RepetitiveEntityRegionMarker extends TokenElementProcessorBase {

	/** The expression selecting nodes, see {@link EntitySelectionExpressionParser}. */
	@ASolmeRioFieldParameter(parameter = "selector", attribute = "expression", description = "The expression describing the parser nodes that are checked for "
			+ "repetitiveness. This is a selection expression as understood "
			+ "in the EntitySelectionExpressionParser class.")
	public String entitySelectionExpression;

	/** The name of the resulting region set */
	@ASolmeRioFieldParameter(parameter = "regions", attribute = "name", description = "Name of the resulting region set.")
	public String regionSetName;

	/** The minimal number of allowed repetitions */
	@ASolmeRioFieldParameter(parameter = "repetitions", attribute = "min", description = "Minimal number of repetitions to get marked.")
	public int minRepetitions;

	/** Selector for entities which we are looking for. */
	private Predicate<ShallowEntity> entitySelector;

	/** {@inheritDoc} */
	@Override
	protected void setUp(ITokenResource root) throws SolmeRioException {
		try {
			// A bad expression fails the processor in setup, before any element is processed.
			entitySelector = EntitySelectionExpressionParser.parse(entitySelectionExpression);
		} catch (ShallowParserException e) {
			throw new SolmeRioException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void processElement(ITokenElement element)
			throws SolmeRioException {
		List<ShallowEntity> entities = element.getShallowEntities(getLogger());
		// Elements that yield no shallow entities get no regions.
		if (entities == null) {
			return;
		}
		List<ShallowEntity> repetitionCandidates = ShallowEntityTraversalUtils
				.selectEntities(entities, entitySelector);

		// A run starts at candidate 0. The loop compares each candidate with its predecessor.
		int currentStart = 0;
		RegionSet regionSet = new RegionSet(regionSetName);

		// The nodes are ordered, select consecutive groups
		for (int i = 1; i < repetitionCandidates.size(); ++i) {
			// A break in adjacency closes the run [currentStart, i), and a new run starts at i.
			if (!isAdjacent(repetitionCandidates.get(i - 1), repetitionCandidates.get(i), entities)) {
				reportRepetition(currentStart, i, repetitionCandidates,
						regionSet);
				currentStart = i;
			}
		}

		// The loop never reports the final run, so it is reported here.
		reportRepetition(currentStart, repetitionCandidates.size(), repetitionCandidates, regionSet);

		// A region set is added only if at least one run was long enough.
		if (!regionSet.isEmpty()) {
			RegionSetDictionary.retrieveOrCreate(element).add(regionSet);
		}
	}

	/**
	 * Returns whether both entities have the same parent and the second one
	 * follows the first one, skipping only meta entities in between.
	 */
	private static boolean isAdjacent(ShallowEntity entity1,
			ShallowEntity entity2, List<ShallowEntity> rootEntities) {
		// Entities with different parents are never adjacent.
		if (entity1.getParent() != entity2.getParent()) {
			return false;
		}

		// Top-level entities have a null parent, so their siblings are the root entity list.
		List<ShallowEntity> siblings = rootEntities;
		if (entity1.getParent() != null) {
			siblings = entity1.getParent().getChildren();
		}

		// The binary search relies on siblings being sorted by start token index.
		int index1 = Collections.binarySearch(siblings, entity1,
				Comparator.comparing(ShallowEntity::getStartTokenIndex));
		for (int i = index1 + 1; i < siblings.size(); ++i) {
			ShallowEntity currentEntity = siblings.get(i);
			if (currentEntity == entity2) {
				return true;
			}
			// Only META entities may lie between two adjacent entities. Any other sibling breaks
			// the run.
			if (currentEntity.getType() != EShallowEntityType.META) {
				return false;
			}
		}

		throw new AssertionError(
				"This should be impossible, as both entities are in the list and after each other.");
	}

	/**
	 * Reports the statements as being a repetition if their count is larger
	 * than the threshold.
	 * 
	 * @param startIndex
	 *            the inclusive start index in the list.
	 * @param exclusiveEndIndex
	 *            the exclusive end index in the list.
	 */
	private void reportRepetition(int startIndex, int exclusiveEndIndex,
			List<ShallowEntity> repetitionCandidates, RegionSet regionSet) {

		int length = exclusiveEndIndex - startIndex;
		// The comparison is strict. With minRepetitions 3, only runs of 4 or more entities are
		// marked. The region spans from the first entity's start offset to the last entity's end
		// offset.
		if (length > minRepetitions) {
			regionSet.add(new Region(repetitionCandidates.get(startIndex).getStartOffset(),
					repetitionCandidates.get(exclusiveEndIndex - 1).getEndOffset()));
		}
	}
}

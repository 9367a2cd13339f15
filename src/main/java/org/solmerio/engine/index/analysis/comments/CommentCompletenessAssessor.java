package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Calculates the number of entities which are commented and which not. Returns a map for every partition then a map
 * from element paths to {@link Assessment}s.
 */
public class CommentCompletenessAssessor extends CommentCompletenessAnalyzerBase {
	/** Name of the default partition. */
	public static final String DEFAULT_PARTITION = "comment-completeness";
	/** Name of the methods partition. */
	public static final String METHODS_PARTITION = "comment-completeness-methods";
	/** Name of the attributes partition. */
	public static final String ATTRIBUTES_PARTITION = "comment-completeness-attributes";
	/** Name of the types partition. */
	public static final String TYPES_PARTITION = "comment-completeness-types";

	/** Map containing for every element that has entities, its assessment. */
	private final Map<String, Map<String, Assessment>> assessments = new HashMap<String, Map<String, Assessment>>();

	/** Constructor. */
	public CommentCompletenessAssessor(boolean requireJavadoc, String selectEntityTypeExpression,
			boolean detectCommentsInBody) {
		super(requireJavadoc, selectEntityTypeExpression, detectCommentsInBody);
		// All four partitions must exist before analysis, since the helpers call get on the
		// partition map without a null check.
		assessments.put(DEFAULT_PARTITION, new HashMap<String, Assessment>());
		assessments.put(METHODS_PARTITION, new HashMap<String, Assessment>());
		assessments.put(ATTRIBUTES_PARTITION, new HashMap<String, Assessment>());
		assessments.put(TYPES_PARTITION, new HashMap<String, Assessment>());
	}

	/**
	 * For every selected entity the correct assessments are added (for the default, methods, attributes and types
	 * partition).
	 * 
	 * @param entity
	 *            the entity
	 * @param element
	 *            the element to which this entity belongs
	 * @param allHeaderCommentsExisting
	 *            whether all header comments are existing.
	 */
	@Override
	protected void analyzeSelectedEntity(ShallowEntity entity, TokenElementInfo element,
			boolean allHeaderCommentsExisting) {
		// Each selected entity adds exactly one color, so an element with three commented and one
		// uncommented method ends with three green and one red in the methods partition.
		if (allHeaderCommentsExisting) {
			addAssessmentsFor(entity, element, ETrafficLightColor.GREEN);
		} else {
			addAssessmentsFor(entity, element, ETrafficLightColor.RED);
		}
	}

	/**
	 * {@inheritDoc} Additionally empty partitions are created.
	 */
	@Override
	protected void analyzeTokens(List<IToken> tokens, TokenElementInfo element) throws SolmeRioException {
		// Every analyzed element gets an entry in all four partitions before any entity is looked
		// at, so an element without methods, attributes or types still appears with an empty
		// assessment rather than being absent.
		addEmptyAssessmentIfAbsent(element, DEFAULT_PARTITION);
		addEmptyAssessmentIfAbsent(element, METHODS_PARTITION);
		addEmptyAssessmentIfAbsent(element, ATTRIBUTES_PARTITION);
		addEmptyAssessmentIfAbsent(element, TYPES_PARTITION);
		super.analyzeTokens(tokens, element);
	}

	/** Puts an empty assessment for the element into the given partition if there is none. */
	private void addEmptyAssessmentIfAbsent(TokenElementInfo element, String partitionName) {
		assessments.get(partitionName).putIfAbsent(element.getUniformPath(), new Assessment());
	}

	/** Adds an appropriate assessment for the given result. */
	private void addAssessment(TokenElementInfo element, String partitionName, ETrafficLightColor color) {
		// Keeps this safe even if no empty entry was created beforehand for the element;
		// putIfAbsent never replaces an assessment that already holds colors.
		addEmptyAssessmentIfAbsent(element, partitionName);
		assessments.get(partitionName).get(element.getUniformPath()).add(color);
	}

	/** Adds an appropriate assessment for the given ShallowEntity. */
	private void addAssessmentsFor(ShallowEntity entity, TokenElementInfo element, ETrafficLightColor color) {
		switch (entity.getType()) {
		case METHOD: {
			addAssessment(element, METHODS_PARTITION, color);
			break;
		}
		case ATTRIBUTE: {
			addAssessment(element, ATTRIBUTES_PARTITION, color);
			break;
		}
		case TYPE: {
			addAssessment(element, TYPES_PARTITION, color);
			break;
		}
		default:
			// skip other
		}
		// Runs for every entity type, including those skipped by the switch, so the default
		// partition counts all selected entities and each method, attribute or type entity is
		// counted in two partitions.
		addAssessment(element, DEFAULT_PARTITION, color);
	}

	/**
	 * Returns the built assessments.
	 */
	public Map<String, Map<String, Assessment>> getAssessments() {
		// Returns the live map, so later analysis keeps changing what callers hold.
		return assessments;
	}
}

package eu.galriro.check.framework.core;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * The context a check runs in: gives the data of the element being checked
 * (see {@link ITokenElementContext}) and takes the findings of the check.
 */
public interface ICheckContext extends ITokenElementContext {

	/** Returns the name of the check being executed. */
	String getCheckName();

	/** Creates a finding for the whole current element. */
	void createFindingForElement(String message);

	/**
	 * Creates a finding for the given lines (0-based, inclusive) of the given
	 * text view.
	 */
	void createFindingForLines(String message, int startLineFromZero, int endLineFromZero,
			ECodeViewOption.ETextViewOption textViewOption);

	/**
	 * Creates a finding for the given offsets (start and last character,
	 * inclusive) in the given text view.
	 */
	void createFindingForOffsets(String message, int startOffset, int endOffset,
			ECodeViewOption.ETextViewOption textViewOption);

	/**
	 * Creates one finding per given region (offsets in the filtered text) of the
	 * current element, each linked to all others.
	 */
	void createFindingForSiblingsInCurrentFile(String message, List<OffsetBasedRegion> siblingRegions);

	/** Creates a finding at the main location, linked to the given sibling locations. */
	void createFindingForSiblings(String message, CheckTextRegionLocation mainLocation,
			List<CheckTextRegionLocation> siblingLocations);

	/** Returns a function that reads the values of the given phase for a uniform path. */
	<T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> observedPhase);

	/** Returns a function that reads the values of the given phase that have a given value. */
	<T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> observedPhase);
}

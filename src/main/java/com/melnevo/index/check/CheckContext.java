package com.melnevo.index.check;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Context for the execution of checks. */

public class CheckContext extends TokenElementContext implements ICheckContext {

	/** Name of the finding property that stores the instances of a duplication. */
	private static final String INSTANCES_PROPERTY = "Instances";

	/** Name of the finding property that stores the length of a duplication. */
	private static final String LENGTH_PROPERTY = "Length";

	/** Finding property that contains the check name. */
	public static final String CHECK_NAME_FINDING_PROPERTY_KEY = "Check";

	/** The findings generated during persitence check execution, grouped by path. */
	private final ListMap<String, IndexFinding> uniformPathToFindings = new ListMap<>();

	/** The name of the currently executed check. */
	private String checkName = null;

	/** Cache for values of finished extraction phases. */
	private final CheckPhaseResultIndex resultIndex;

	/** Cache for aggregated value lists by extraction phase and value. */
	private final InvertedCheckPhaseResultIndex invertedResultIndex;

	/** Constructor. */
	public CheckContext(ISolmeRioLogger logger, CheckPhaseResultIndex resultIndex,
			InvertedCheckPhaseResultIndex invertedResultIndex) {
		super(logger);
		this.resultIndex = resultIndex;
		this.invertedResultIndex = invertedResultIndex;
	}

	/** Set name of currently executed check. */
	public void setCheckName(String checkName) {
		CCSMAssert.isNotNull(checkName);
		this.checkName = checkName;
	}

	/** {@inheritDoc} */
	@Override
	public String getCheckName() {
		return checkName;
	}

	/** Creates a finding for the whole current element. */
	public void createFindingForElement(String message) {
		ElementLocation elementLocation = new ElementLocation(getUniformPath(), getUniformPath());
		createFindingForLocation(message, elementLocation);
	}

	/** Creates a finding for the given line range in the given text view. */
	public void createFindingForLines(String message, int startLineFromZero, int endLineFromZero,
			ECodeViewOption.ETextViewOption textViewType) {

		if (textViewType == ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT) {
			// Line should be computed for unfiltered content

			int unfilteredStartOffset = unfilteredLineOffsetConverter.getOffset(startLineFromZero + 1);
			// The converter counts lines from one. The next line's start offset minus one is the last
			// character of the end line, e.g. end line 2 (3 from one) with line 4 at offset 40 gives 39.
			int unfilteredEndOffset = unfilteredLineOffsetConverter.getOffset(endLineFromZero + 2) - 1;
			// NOTE: The end offset is adjusted by one to map the ending to
			// the offset of the last character, not the offset of the end of line.

			if (offsetTransformer.isFilteredOffset(unfilteredStartOffset)
					&& offsetTransformer.isFilteredOffset(unfilteredEndOffset)) {
				// A region lying wholly in filtered-out text yields no finding at all; the call
				// silently does nothing.
				return;
			}

			// Lines are recomputed from the offsets so the stored location uses the same raw line
			// numbering as the other branch.
			int rawStartLine = unfilteredLineOffsetConverter.getLine(unfilteredStartOffset);

			int rawEndLine = unfilteredLineOffsetConverter.getLine(unfilteredEndOffset);

			TextRegionLocation location = new TextRegionLocation(getUniformPath(), getUniformPath(),
					unfilteredStartOffset, unfilteredEndOffset, rawStartLine, rawEndLine);
			createFindingForLocation(message, location);

		} else {
			// Line should be computed for filtered content

			int startOffset = filteredLineOffsetConverter.getOffset(startLineFromZero + 1);
			// Same one-before-next-line rule as the unfiltered branch, but in filtered
			// coordinates, so the offsets must be mapped back to raw offsets before use.
			int endOffset = filteredLineOffsetConverter.getOffset(endLineFromZero + 2) - 1;

			// Filtered offsets are mapped to unfiltered ones first, because findings are always
			// stored in raw coordinates.
			int rawStartOffset = offsetTransformer.getUnfilteredOffset(startOffset);
			int rawEndOffset = offsetTransformer.getUnfilteredOffset(endOffset);
			int rawStartLine = unfilteredLineOffsetConverter.getLine(rawStartOffset);
			int rawEndLine = unfilteredLineOffsetConverter.getLine(rawEndOffset);

			TextRegionLocation location = new TextRegionLocation(getUniformPath(), getUniformPath(), rawStartOffset,
					rawEndOffset, rawStartLine, rawEndLine);
			createFindingForLocation(message, location);
		}
	}

	/** Creates sibling findings for the given regions in the current file. */
	public void createFindingForSiblingsInCurrentFile(String message, List<OffsetBasedRegion> siblingRegions) {
		// All sibling findings are created before any is linked, so each one can reference the
		// complete list, including itself.
		List<DetachedFinding> findings = new ArrayList<>();
		for (OffsetBasedRegion siblingRegion : siblingRegions) {
			DetachedFinding newFinding = createSiblingFindingInCurrentFile(message, siblingRegion,
					siblingRegions.size());
			findings.add(newFinding);
		}

		for (DetachedFinding finding : findings) {
			// Every finding receives the whole list, so each duplicate points to all instances of
			// the group.
			finding.addSiblingLocations(findings);
		}
	}

	/** Creates a finding at the main location with the given sibling locations. */
	public void createFindingForSiblings(String message, CheckTextRegionLocation mainLocation,
			List<CheckTextRegionLocation> siblingLocations) {
		// The main location must not be in the sibling list, otherwise it would be counted and
		// linked twice.
		CCSMAssert.isFalse(siblingLocations.contains(mainLocation),
				"The list of sibling locations must not contain the main location.");
		IndexFinding finding = createFindingForLocation(message, new TextRegionLocation(getUniformPath(),
				getUniformPath(), mainLocation.rawStartOffset, mainLocation.rawEndOffset, mainLocation.rawStartLine,
				mainLocation.rawEndLine));
		// Here the instance count is the sibling count only, while the in-file variant counts
		// every region including the reporting one.
		finding.setProperty(INSTANCES_PROPERTY, siblingLocations.size());
		// Length is measured in raw offsets here, whereas the in-file sibling variant uses the
		// filtered region length.
		finding.setProperty(LENGTH_PROPERTY, mainLocation.rawEndOffset - mainLocation.rawStartOffset);
		for (CheckTextRegionLocation siblingLocation : siblingLocations) {
			finding.addSiblingLocation(new TextRegionLocation(siblingLocation.uniformPath, siblingLocation.uniformPath,
					siblingLocation.rawStartOffset, siblingLocation.rawEndOffset, siblingLocation.rawStartLine,
					siblingLocation.rawEndLine));
		}
	}

	/** Creates a {@link IndexFinding} for the given sibling region in the same file. */
	private IndexFinding createSiblingFindingInCurrentFile(String message, OffsetBasedRegion siblingRegion,
			int totalNumberOfDuplicationInstances) {
		// Sibling regions come in filtered offsets and are mapped to raw offsets like in the
		// filtered branches above.
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(siblingRegion.getStart());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(siblingRegion.getEnd());
		int rawStartLine = unfilteredLineOffsetConverter.getLine(rawStartOffset);
		int rawEndLine = unfilteredLineOffsetConverter.getLine(rawEndOffset);

		IndexFinding newFinding = createFindingForLocation(message,
				(new TextRegionLocation(this.getUniformPath(), this.getUniformPath(), rawStartOffset, rawEndOffset,
						rawStartLine, rawEndLine)));
		newFinding.setProperty(INSTANCES_PROPERTY, totalNumberOfDuplicationInstances);
		// Length is taken from the filtered region, so it can differ from the raw offset span when
		// filtered text lies inside it.
		newFinding.setProperty(LENGTH_PROPERTY, siblingRegion.getEnd() - siblingRegion.getStart());
		return newFinding;
	}

	/** Creates a finding for the given offset range in the given text view. */
	public void createFindingForOffsets(String message, int startOffset, int endOffset,
			ECodeViewOption.ETextViewOption viewType) {
		if (viewType == ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT) {
			// Offsets should be computed for unfiltered content

			if (offsetTransformer.isFilteredOffset(startOffset) && offsetTransformer.isFilteredOffset(endOffset)) {
				return;
			}

			int rawStartLine = unfilteredLineOffsetConverter.getLine(startOffset);

			int rawEndLine = unfilteredLineOffsetConverter.getLine(endOffset);

			TextRegionLocation location = new TextRegionLocation(getUniformPath(), getUniformPath(), startOffset,
					endOffset, rawStartLine, rawEndLine);
			createFindingForLocation(message, location);

		} else {
			// Offsets should be computed for filtered content

			int rawStartOffset = offsetTransformer.getUnfilteredOffset(startOffset);
			int rawEndOffset = offsetTransformer.getUnfilteredOffset(endOffset);
			int rawStartLine = unfilteredLineOffsetConverter.getLine(rawStartOffset);
			int rawEndLine = unfilteredLineOffsetConverter.getLine(rawEndOffset);

			TextRegionLocation location = new TextRegionLocation(getUniformPath(), getUniformPath(), rawStartOffset,
					rawEndOffset, rawStartLine, rawEndLine);
			createFindingForLocation(message, location);
		}
	}

	/** Add a new finding at the given location. */
	private IndexFinding createFindingForLocation(String message, ElementLocation location) {
		// Every finding gets the same fixed category; checkName must have been set beforehand, or
		// it is recorded as null.
		IndexFinding finding = new IndexFinding(checkName, "Code Anomalies", message, location);
		finding.setProperty(CHECK_NAME_FINDING_PROPERTY_KEY, checkName);
		// Findings are grouped by the location's path, which for sibling findings of other files
		// is still the location's own path.
		uniformPathToFindings.add(location.getUniformPath(), finding);
		return finding;
	}

	/** Return the findings created during persistence check execution, grouped by path. */
	public ListMap<String, IndexFinding> getUniformPathToFindings() {
		// The live map is returned, so callers see and can change the findings collected so far.
		return uniformPathToFindings;
	}

	/** Returns a function that reads the values of the given phase for a uniform path. */
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> observedPhase) {

		// Reading is deferred until the function is applied, so each call goes to the cache at
		// that moment.
		return (pathToValue) -> readPhaseValues(observedPhase, pathToValue);
	}

	/** Reads and returns phase values. */
	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> observedPhase, String uniformPath) {
		try {
			return resultIndex.getValuesCached(observedPhase, uniformPath);
		} catch (StorageException e) {
			// A storage failure is logged and treated as "no values", so a check cannot tell a
			// failed read from an empty result.
			getLogger().error("Failed to read phase values for " + observedPhase.getSimpleName() + " and " + uniformPath,
					e);
			return Collections.emptyList();
		}
	}

	/** Returns a function that reads the inverted values of the given phase for a value. */
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> observedPhase) {
		return (value) -> readInvertedPhaseValues(observedPhase, value);
	}

	/** Reads and returns inverted phase values. */
	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readInvertedPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> observedPhase, String value) {
		try {
			return invertedResultIndex.getValuesCached(observedPhase, value);
		} catch (StorageException e) {
			// As for direct results, a read failure degrades to an empty list after logging.
			getLogger().error("Failed to read inverted phase values for " + observedPhase.getSimpleName() + " and "
					+ value, e);
			return Collections.emptyList();
		}
	}

}

package com.melnevo.index.report;

import com.melnevo.index.external.update.FindingsDeletionFilterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Analysis report sorter */
@ASolmeRioProcessor(description = "Sorts analysis results by code path.")
public class AnalysisReportSorter extends SolmeRioProcessorBase {

	/** The parsed reports index */
	private ParsedReportIndex parsedReportIndex;

	/** The parsed reports index from the previous analysis */
	private ParsedReportIndex previousParsedReportIndex;

	/** Key delta for the parsed reports */
	private KeyDelta parsedReportDelta;

	/** The content index */
	private TokenElementIndex contentIndex;

	/** The content index from the previous analysis */
	private TokenElementIndex previousContentIndex;

	/** Key delta for the content */
	private KeyDelta contentDelta;

	/** The index for sorted reports by code path */
	@ASolmeRioFieldParameter(parameter = "parsed-report-by-path", attribute = "rw-index")
	public ReportResultByCodePathIndex reportResultByCodePathIndex;

	/** Sets the parsed report content. */
	@ASolmeRioParameter(name = "parsed-report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setParsedReportContent(
			@ASolmeRioAttribute(name = "r-index") ParsedReportIndex index,
			@ASolmeRioAttribute(name = "r-prev-index") ParsedReportIndex previousIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// All three values come from one parameter occurrence, so index, previous index and delta
		// always describe the same step.
		this.parsedReportIndex = index;
		this.previousParsedReportIndex = previousIndex;
		this.parsedReportDelta = delta;
	}

	/** Sets the content. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(@ASolmeRioAttribute(name = "r-index") TokenElementIndex index,
								 @ASolmeRioAttribute(name = "r-prev-index") TokenElementIndex previousIndex,
								 @ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// The content delta decides which code paths were deleted and thus which stored results
		// are purged.
		this.contentIndex = index;
		this.previousContentIndex = previousIndex;
		this.contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		/* Check if there are elements that were deleted. This needs to be checked first
		 * to remove external findings of any code elements that were deleted in this
		 * commit before adding changed reports. This ensures that findings from
		 * deleted files are correctly removed. */
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// Runs before the additions below so a report uploaded in the same commit cannot
			// re-add findings for a deleted file.
			reportResultByCodePathIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		}

        /*
         * Find out what paths we need to update. Reports may not only contain
         * findings for the files they were uploaded for, but for any other file.
         */
		Set<String> pathsToAdjustLineNumbersFor = new HashSet<>();
        List<String> addedOrChangedReports = parsedReportDelta.getAddedOrChangedKeysAsStrings();
        List<ExternalAnalysisImportInfos> changedReportValues = parsedReportIndex.getValues(addedOrChangedReports);
		// Deleted report keys are included so that the previous version of a removed report yields
		// the code paths whose entries it must be purged from.
		Set<String> paths = CollectionUtils.unionSet(addedOrChangedReports,
				parsedReportDelta.getDeletedKeysAsStrings());
		insertPathsFromInfos(changedReportValues, pathsToAdjustLineNumbersFor);
		// The previous version of each report is consulted because a changed report may no longer
		// mention a path it covered before, and that path still needs its stale infos removed.
		insertPathsFromInfos(previousParsedReportIndex.getValues(new ArrayList<>(paths)),
				pathsToAdjustLineNumbersFor);
		// Deleted content paths were already removed from the by-path index above and must not be
		// recreated by the update below.
		pathsToAdjustLineNumbersFor.removeAll(contentDelta.getDeletedKeysAsStrings());

		List<String> elementsToUpdateList = new ArrayList<>(pathsToAdjustLineNumbersFor);
		// Maps each code path to its position, since all per-path lists below are parallel to
		// elementsToUpdateList.
		Map<String, Integer> codePathToIndex = new HashMap<>();
		for (int i = 0; i < elementsToUpdateList.size(); i++) {
			codePathToIndex.put(elementsToUpdateList.get(i), i);
		}

        // Entries are null for paths with no current content, for example files referenced by
        // reports but never imported.
        List<TokenElementInfo> currentElements = contentIndex.getValues(elementsToUpdateList);

        /*
         * Now we update the sorted reports to reflect the current code state.
         */
        List<ExternalAnalysisImportInfos> resultsByCodePath = filterAndAdjustInfos(
                elementsToUpdateList, currentElements, paths);

        Map<String, TokenElementInfo> currentElementByPath = new HashMap<>();
        Map<String, LocationAdjuster> adjusterByPath = new HashMap<>();
        for (TokenElementInfo currentElement : currentElements) {
            if (currentElement != null) {
                currentElementByPath.put(currentElement.getUniformPath(), currentElement);
                // The adjuster maps the current text to itself, so newly uploaded findings keep
                // their lines but still pass through the same adjust-and-filter step as stored
                // findings.
                adjusterByPath.put(currentElement.getUniformPath(),
                        new LocationAdjuster(currentElement.getText(), currentElement.getText()));
            }
        }

        /*
         * We adjust the line numbers for newly uploaded findings as well. We pass
         * those findings through the adjusters we created for the content updates.
         * This ensures that the changes we apply to the line numbers of the
         * findings are correct according to the most recent changes on the code
         * files.
         */
        for (int i = 0; i < addedOrChangedReports.size(); i++) {
            // Each info's code path is read before its uniform path is overwritten with the report
            // key, because the code path is what selects the adjuster and the result slot below.
            for (ExternalAnalysisImportInfo<?> info : changedReportValues.get(i).getInfos()) {
                String codePath = info.getUniformPath();
                info.setUniformPath(addedOrChangedReports.get(i));
                if (currentElementByPath.get(codePath) != null) {
                    adjustLocations(info, adjusterByPath.get(codePath), currentElementByPath.get(codePath));
                }
                // The code path is always present in codePathToIndex unless it is a deleted
                // content element; infos pointing at such a path are dropped.
                Integer index = codePathToIndex.get(codePath);
                if (index == null) {
                    continue;
                }
                resultsByCodePath.get(index).addInfo(info);
            }
        }

		persistResults(elementsToUpdateList, resultsByCodePath);

		// The processor produces no output value; its effect is the index update.
		return null;
	}

    /** Filters all infos that were not changed by the current upload and adjusts them if the corresponding file
     * contents have been changed. */
    private List<ExternalAnalysisImportInfos> filterAndAdjustInfos(List<String> elementsToUpdateList,
                                                                   List<TokenElementInfo> currentElements,
                                                                   Set<String> changedReportPaths)
            throws StorageException {
        List<ExternalAnalysisImportInfos> resultsByCodePath = reportResultByCodePathIndex
                .getValues(elementsToUpdateList);
        List<TokenElementInfo> previousElements = previousContentIndex.getValues(elementsToUpdateList);

        for (int i = 0; i < elementsToUpdateList.size(); i++) {
            // We need to adjust existing values that were changed by the current upload
            // based on the changes to the content
            ExternalAnalysisImportInfos infos = resultsByCodePath.get(i);

            /*
             * If no infos mapped to a given path exist, we create new infos.
             */
            if (infos == null) {
                // A fresh empty container lets newly uploaded infos for this path be added later
                // without a null check.
                resultsByCodePath.set(i, new ExternalAnalysisImportInfos());
                continue;
            }

            /*
             * We exclude results that were already shown in the results view (coming
             * from the code path). These results will be readded afterwards by iterating
             * directly over the new reports.
             */
            infos.filterInfos(info -> changedReportPaths.contains(info.getUniformPath()));

            TokenElementInfo currentElement = currentElements.get(i);

            // Locations are only shifted when both old and new content exist; a file that is new
            // in this commit has no previous text to diff against.
            if (currentElement != null && previousElements.get(i) != null) {
                adjustLocations(infos, new LocationAdjuster(previousElements.get(i).getText(),
                        currentElement.getText()), currentElement);
            }
        }
        return resultsByCodePath;
    }

	/** Adjusts given set or info to reflect the corresponding code state. */
	private void adjustLocations(ExternalAnalysisImportInfos infos, LocationAdjuster adjuster,
								 TokenElementInfo currentElement) {
		infos.getInfos().forEach(info -> adjustLocations(info, adjuster, currentElement));
	}

	/** Adjusts the given info to reflect the code state. */
	private void adjustLocations(ExternalAnalysisImportInfo<?> info, LocationAdjuster adjuster,
								 TokenElementInfo currentElement) {
		// An info may be both coverage and findings; both checks run independently.
		if (info instanceof ExternalAnalysisImportInfoLineCoverage) {
			((ExternalAnalysisImportInfoLineCoverage) info).adjustCoverage(adjuster, info.getUniformPath(), getLogger());
		}
		if (info instanceof ExternalAnalysisImportInfoFindings) {
			ExternalAnalysisImportInfoFindings infoFindings = (ExternalAnalysisImportInfoFindings) info;
			infoFindings.adjustFindings(adjuster);
			// Findings outside the current text or in regions marked by the element's deletion
			// filters are removed after shifting, so shifted findings are checked against the
			// current text.
			infoFindings.filterFindings(FindingsDeletionFilterUtils.createDeletionFilter(
					currentElement.getFilterDeletions(), currentElement.getText().length()));
		}
	}

	/** Extracts paths from external analysis import infos. */
	private static void insertPathsFromInfos(List<ExternalAnalysisImportInfos> reportValues,
											 Set<String> pathsToAdjustLineNumbersFor) {
		for (ExternalAnalysisImportInfos infos : reportValues) {
			// Null entries stand for keys with no stored value and are skipped.
			if (infos == null) {
				continue;
			}
			for (ExternalAnalysisImportInfo<?> info : infos.getInfos()) {
				pathsToAdjustLineNumbersFor.add(info.getUniformPath());
			}
		}
	}

    /** Persists the new external analysis import infos to reflect the code state. */
    private void persistResults(List<String> elementsToUpdateList,
                                List<ExternalAnalysisImportInfos> resultsByCodePath) throws StorageException {
        PairList<String, ExternalAnalysisImportInfos> newValues = new PairList<>();
        List<String> toDelete = new ArrayList<>();
        for (int i = 0; i < elementsToUpdateList.size(); i++) {
            // A path with no remaining infos is deleted so the index never keeps empty entries.
            if (resultsByCodePath.get(i).getInfos().isEmpty()) {
                // Empty results are removed instead of persisted.
                toDelete.add(elementsToUpdateList.get(i));
            } else {
                newValues.add(elementsToUpdateList.get(i), resultsByCodePath.get(i));
            }
        }
        // Writes and removals are skipped when empty to avoid needless store calls.
        if (!newValues.isEmpty()) {
            reportResultByCodePathIndex.setValues(newValues);
        }
        if (!toDelete.isEmpty()) {
            reportResultByCodePathIndex.removeValues(toDelete);
        }
    }
}

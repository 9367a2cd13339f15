package com.melnevo.index.report;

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
import org.solmerio.engine.index.findings.FindingsDeletionFilterUtils;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * 
 * A {@link SolmeRioProcessorBase Processor} that processes all added or changed
 * reports and computes the changed related path//reports per file since the
 * last snapshot, if any source files have been modified, deleted (or added).
 * Out of this computation some already computed processed results are obtained,
 * re-processed for the changed source files and then stored in the according
 * index.
 * 
 */
@ASolmeRioProcessor
public class AnalysisReportSorter extends SolmeRioProcessorBase {

	/**
	 * Number of source code elements that are processed at a time. Larger values
	 * cause lower query overhead and thus speed up processing, but increase the
	 * memory footprint of this processor.
	 */
	private static final int CHUNK_SIZE = 500;

	private ParsedReportIndex parsedReportIndex;

	private ParsedReportIndex previousParsedReportIndex;

	/** {@link KeyDelta} for the changes in the report index. */
	private KeyDelta parsedReportDelta;

	private TokenElementIndex contentIndex;

	private TokenElementIndex previousContentIndex;

	/** {@link KeyDelta} for the changes in the content index. */
	private KeyDelta contentDelta;

	/** Index to store all added or changed reports handled by a path. */
	@ASolmeRioFieldParameter(parameter = "parsed-report-by-path", attribute = "rw-index")
	public ReportResultByCodePathIndex reportResultByCodePathIndex;

	/** Sets the parsed report indexes and their delta. */
	@ASolmeRioParameter(name = "parsed-report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setParsedReportContent(
			@ASolmeRioAttribute(name = "r-index") ParsedReportIndex index,
			@ASolmeRioAttribute(name = "r-prev-index") ParsedReportIndex previousIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.parsedReportIndex = index;
		this.previousParsedReportIndex = previousIndex;
		this.parsedReportDelta = delta;
	}

	/** Sets the content indexes and their delta. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(
			@ASolmeRioAttribute(name = "r-index") TokenElementIndex index,
			@ASolmeRioAttribute(name = "r-prev-index") TokenElementIndex previousIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.contentIndex = index;
		this.previousContentIndex = previousIndex;
		this.contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {

		// Source files deleted since the last snapshot lose their stored report results, whichever
		// report had produced them.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			reportResultByCodePathIndex
					.removeValues(contentDelta.getDeletedKeysAsStrings());
		}

		Set<String> elementsToUpdate = new HashSet<>();
		List<String> addedOrChangedReportNames = parsedReportDelta
				.getAddedOrChangedKeysAsStrings();
		List<ExternalAnalysisImportInfos> changedReportValues = parsedReportIndex
				.getValues(addedOrChangedReportNames);

		// Both added or changed and deleted reports count as affected, since old infos of either
		// must be dropped from the stored results.
		Set<String> affectedReportPaths = CollectionUtils.unionSet(
				addedOrChangedReportNames, parsedReportDelta
						.getDeletedKeysAsStrings());

		insertPathsFromInfos(changedReportValues, elementsToUpdate);
		// The previous report values are read too, so paths that a changed or deleted report no
		// longer mentions still get their stale infos removed.
		insertPathsFromInfos(previousParsedReportIndex
				.getValues(new ArrayList<>(affectedReportPaths)),
				elementsToUpdate);

		// Paths whose source file was deleted were already removed above and must not be written
		// back.
		elementsToUpdate.removeAll(contentDelta.getDeletedKeysAsStrings());

		List<String> elementsToUpdateList = new ArrayList<>(elementsToUpdate);

		// Walks the paths in slices of CHUNK_SIZE, so a set of 1200 paths gives chunks of 500, 500
		// and 200; an empty set runs no chunk and writes nothing.
		for (int i = 0; i < elementsToUpdateList.size(); i += CHUNK_SIZE) {
			List<String> chunk = elementsToUpdateList.subList(i,
					Math.min(i + CHUNK_SIZE, elementsToUpdateList.size()));
			processChunk(chunk, addedOrChangedReportNames,
					changedReportValues, affectedReportPaths);
		}

		return null;
	}

	/**
	 * Processes infos of one chunk. First adjusts the old infos and inserts new
	 * infos. Afterwards, stores results in the index.
	 */
	private void processChunk(List<String> elementsToUpdate,
			List<String> addedOrChangedReportNames,
			List<ExternalAnalysisImportInfos> changedReportValues,
			Set<String> affectedReportPaths) throws StorageException {

		// Maps each path to its position, which is also its position in the value lists read from
		// the indexes for this chunk.
		Map<String, Integer> codePathToIndex = new HashMap<>();
		for (int i = 0; i < elementsToUpdate.size(); i++) {
			codePathToIndex.put(elementsToUpdate.get(i), i);
		}

		List<TokenElementInfo> currentElements = contentIndex
				.getValues(elementsToUpdate);

		List<ExternalAnalysisImportInfos> resultsByCodePath = filterAndAdjustInfos(
				elementsToUpdate, currentElements, affectedReportPaths);

		Map<String, TokenElementInfo> currentElementByPath = new HashMap<>();
		Map<String, LocationAdjuster> adjusterByPath = new HashMap<>();
		for (TokenElementInfo currentElement : currentElements) {
			if (currentElement != null) {
				currentElementByPath.put(currentElement.getUniformPath(),
						currentElement);
				// The adjuster maps the current text onto itself, since new report infos already
				// refer to the current file content.
				adjusterByPath.put(currentElement.getUniformPath(),
						new LocationAdjuster(currentElement.getText(),
								currentElement.getText()));
			}
		}

		// Indexes of addedOrChangedReportNames and changedReportValues must line up, as both come
		// from the same key list in process.
		for (int i = 0; i < addedOrChangedReportNames.size(); i++) {
			for (ExternalAnalysisImportInfo<?> info : changedReportValues
					.get(i).getInfos()) {
				String codePath = info.getUniformPath();
				// Skips infos for paths outside this chunk; they are handled by the chunk that
				// holds them.
				if (!codePathToIndex.containsKey(codePath)) {
					continue;
				}

				// From here on the info's uniform path holds the report name rather than the code
				// path; filterAndAdjustInfos relies on this when it matches stored infos against
				// affected report paths.
				info.setUniformPath(addedOrChangedReportNames.get(i));
				// With no current element there is no text to adjust against, so the info is kept
				// with its locations unchanged.
				if (currentElementByPath.get(codePath) != null) {
					adjustLocations(info, adjusterByPath.get(codePath),
							currentElementByPath.get(codePath));
				}
				resultsByCodePath.get(codePathToIndex.get(codePath)).addInfo(
						info);
			}
		}

		persistResults(elementsToUpdate, resultsByCodePath);
	}

	/**
	 * Filters the old infos by the affected report paths and adjusts their
	 * locations to the current elements.
	 */
	private List<ExternalAnalysisImportInfos> filterAndAdjustInfos(
			List<String> elementsToUpdateList,
			List<TokenElementInfo> currentElements,
			Set<String> changedReportPaths) throws StorageException {

		List<ExternalAnalysisImportInfos> resultsByCodePath = reportResultByCodePathIndex
				.getValues(elementsToUpdateList);

		List<TokenElementInfo> previousElements = previousContentIndex
				.getValues(elementsToUpdateList);

		for (int i = 0; i < elementsToUpdateList.size(); i++) {
			ExternalAnalysisImportInfos infos = resultsByCodePath.get(i);
			// A path without stored results starts with an empty container so new infos can be
			// added at its index.
			if (infos == null) {
				resultsByCodePath
						.set(i, new ExternalAnalysisImportInfos());
			} else {
				// Keeps only infos whose report was neither changed nor deleted; infos of changed
				// reports are added again afresh by processChunk.
				infos.filterInfos(
						info -> changedReportPaths.contains(info
								.getUniformPath()));

				TokenElementInfo currentElement = currentElements.get(i);

				// Locations are only moved when both old and new file text exist; otherwise the
				// kept infos stay as stored.
				if (currentElement != null && previousElements.get(i) != null) {
					adjustLocations(infos, new LocationAdjuster(previousElements
							.get(i).getText(), currentElement.getText()),
							currentElement);
				}
			}
		}
		return resultsByCodePath;
	}

	/** Adjusts all locations of the infos. */
	private void adjustLocations(ExternalAnalysisImportInfos infos,
			LocationAdjuster adjuster, TokenElementInfo currentElement) {
		infos.getInfos()
				.forEach(
						info -> adjustLocations(info, adjuster, currentElement));
	}

	/** Adjusts the coverage and findings locations of the info. */
	private void adjustLocations(ExternalAnalysisImportInfo<?> info,
			LocationAdjuster adjuster, TokenElementInfo currentElement) {
		if (info instanceof ExternalAnalysisImportInfoLineCoverage) {
			((ExternalAnalysisImportInfoLineCoverage) info).adjustCoverage(
					adjuster, currentElement.getUniformPath(), getLogger());
		}
		if (info instanceof ExternalAnalysisImportInfoFindings) {
			ExternalAnalysisImportInfoFindings infoFindings = (ExternalAnalysisImportInfoFindings) info;
			infoFindings.adjustFindings(adjuster);
			// Findings that fall into regions marked for deletion in the current element are
			// dropped after their locations have been adjusted.
			infoFindings
					.filterFindings(FindingsDeletionFilterUtils.createDeletionFilter(currentElement
							.getFilterDeletions(), currentElement.getText()
							.length()));

		}
	}

	/**
	 * Inserts the paths of the given elements into the set.
	 */
	private static void insertPathsFromInfos(
			List<ExternalAnalysisImportInfos> reportValues,
			Set<String> elementsToUpdate) {
		for (ExternalAnalysisImportInfos infos : reportValues) {
			// Null stands for a report with no stored value and contributes no paths.
			if (infos == null) {
				continue;
			}
			for (ExternalAnalysisImportInfo<?> info : infos.getInfos()) {
				elementsToUpdate.add(info.getUniformPath());
			}
		}
	}

	/** Persists the collected infos per code path. */
	private void persistResults(List<String> elementsToUpdateList,
			List<ExternalAnalysisImportInfos> resultsByCodePath)
			throws StorageException {
		PairList<String, ExternalAnalysisImportInfos> newValues = new PairList<>();
		List<String> toDelete = new ArrayList<>();
		for (int i = 0; i < elementsToUpdateList.size(); i++) {
			// A path left with no infos is removed from the index instead of being stored as an
			// empty entry.
			if (resultsByCodePath.get(i).getInfos().isEmpty()) {
				toDelete.add(elementsToUpdateList.get(i));
			} else {
				newValues.add(elementsToUpdateList.get(i), resultsByCodePath
						.get(i));
			}
		}
		if (!newValues.isEmpty()) {
			reportResultByCodePathIndex.setValues(newValues);
		}
		if (!toDelete.isEmpty()) {
			reportResultByCodePathIndex.removeValues(toDelete);
		}
	}
}

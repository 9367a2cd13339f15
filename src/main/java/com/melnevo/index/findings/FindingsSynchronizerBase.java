package com.melnevo.index.findings;

import com.melnevo.index.external.update.FindingsDeletionFilterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * <p>
 * Base class for findings synchronizers that understand deletion within
 * files. Takes care of synchronizing the processed findings into the
 * findings index, while considering deletion within files.
 * </p>
 * <p>
 * The order of processed findings will be stable, as is the order of the
 * deletion filtered findings.
 * </p>
 */
public abstract class FindingsSynchronizerBase extends ContentIndexInputProcessorBase {

	/** {@link FindingsIndex} that the findings are synchronized into. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize "
			+ "the findings to.")
	public FindingsIndex findingsIndex;

	/** {@link FindingsSchemaIndex} to read the findings schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read "
			+ "the schema from.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** Path lookup index. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index")
	public PathLookupIndex pathLookupIndex;

	/** Map the elements of the given list of {@link TokenElementInfo} to entries UNIFORM_PATH -> TokenElement. */
	private static Map<String, TokenElementInfo> buildTokenElementMap(List<TokenElementInfo> values) {
		Map<String, TokenElementInfo> tokenElements = new HashMap<>();

		for (TokenElementInfo value : values) {
			tokenElements.put(value.getUniformPath(), value);
		}

		return tokenElements;
	}

	/**
	 * Synchronize the given findings to the findings index. Findings of deleted files are always removed; if no
	 * files were added or changed, nothing else is synchronized.
	 *
	 * @param findings                 Delta findings. Does not take changes due to unstable content into account.
	 *                                 Will not have any offsets filled in.
	 * @param findingIndexPartition the partition of the findings index where the synchronized findings will be stored.
	 */
	protected void synchronizeFindings(ListMap<String, IndexFinding> findings,
									   String findingIndexPartition) throws StorageException {
		findingsIndex.removeFindings(findingIndexPartition, contentDelta.getDeletedKeysAsStrings());

		if (contentDelta.getAddedOrChangedKeysAsStrings().isEmpty()) {
			return;
		}

		PairList<String, ArrayList<IndexFinding>> values =
				filterFindingsAndFillOffsets(findings);

		findingsIndex.setFindings(findingIndexPartition, values, findingsSchemaIndex.getFindingsSchema());
	}

	/**
	 * Filter the input findings (i.e. fill in offsets and take deletion into account) and return them in an order
	 * aligned with the contentDelta, which is ordered, so the resulting list of map entries will be ordered.
	 */
	protected PairList<String, ArrayList<IndexFinding>> filterFindingsAndFillOffsets(
			ListMap<String, IndexFinding> findings) throws StorageException {
		PairList<String, ArrayList<IndexFinding>> filteredFindings = new PairList<>();
		Map<String, TokenElementInfo> tokenElements =
				buildTokenElementMap(contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings()));

		for (String uniformPath : contentDelta.getAddedOrChangedKeysAsStrings()) {
			TokenElementInfo elementInfo = tokenElements.get(uniformPath);

			// Set correct offset in finding locations
			LineOffsetConverter converter = new LineOffsetConverter(elementInfo.getText());
			List<IndexFinding> findingsInFile = findings.getCollectionOrEmpty(uniformPath);
			for (IndexFinding indexFinding : findingsInFile) {
				IndexFindingUtils.fillInMissingOffsets(indexFinding,
						elementInfo.getText(),
						converter, getLogger());
			}

			// Filter the findings due to deletion, irrespective of instability.
			filteredFindings.add(uniformPath,
					FindingsDeletionFilterUtils.filterFindings(findingsInFile, elementInfo.getFilterDeletions(),
							elementInfo.getText().length()));
		}

		return filteredFindings;
	}

}

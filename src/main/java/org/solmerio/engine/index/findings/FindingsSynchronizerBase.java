package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Base class for modules that synchronize findings. */
public abstract class FindingsSynchronizerBase extends ContentIndexInputProcessorBase {

    /** Index to write to. */
    @ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
    public FindingsIndex findingsIndex;

    /** Index to read the schema from. */
    @ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
    public FindingsSchemaIndex findingsSchemaIndex;

    /** Index used for path lookups. */
    @ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index")
    public PathLookupIndex pathLookupIndex;

    /** Returns a map from uniform path to token element info for the given list. */
    private static Map<String, TokenElementInfo> buildTokenElementMap(List<TokenElementInfo> values) {
        Map<String, TokenElementInfo> tokenElements = new HashMap<>();
        for (TokenElementInfo value : values) {
            // If a uniform path appears twice, the later value wins.
            tokenElements.put(value.getUniformPath(), value);
        }
        return tokenElements;
    }

    /** Synchronize the given findings with the index findingsIndex. */
    protected void synchronizeFindings(ListMap<String, IndexFinding> findings, String findingIndexPartition)
            throws StorageException {
        // Deleted elements are removed first, even when nothing was added or changed.
        findingsIndex.removeFindings(findingIndexPartition, contentDelta.getDeletedKeysAsStrings());

        // Nothing more to write when there are no added or changed elements.
        if (contentDelta.getAddedOrChangedKeysAsStrings().isEmpty()) {
            return;
        }

        PairList<String, ArrayList<IndexFinding>> values = filterFindingsAndFillOffsets(findings);

        // A null schema means the findings are stored only sorted, not adapted.
        findingsIndex.setFindings(findingIndexPartition, values, findingsSchemaIndex.getFindingsSchema());
    }

    /**
     * Fills in missing offsets of the findings of all added or changed elements and filters them by the deletions of
     * their element. Returns the filtered findings per uniform path.
     */
    protected PairList<String, ArrayList<IndexFinding>> filterFindingsAndFillOffsets(
            ListMap<String, IndexFinding> findings) throws StorageException {

        PairList<String, ArrayList<IndexFinding>> filteredFindings = new PairList<>();
        Map<String, TokenElementInfo> tokenElements = buildTokenElementMap(
                contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings()));
        // One entry is produced per added or changed path, even when it has no findings.
        for (String uniformPath : contentDelta.getAddedOrChangedKeysAsStrings()) {
            // Every added or changed path must have a content value, otherwise elementInfo is null
            // here.
            TokenElementInfo elementInfo = tokenElements.get(uniformPath);
            LineOffsetConverter converter = new LineOffsetConverter(elementInfo.getText());

            List<IndexFinding> findingsInFile = findings.getCollectionOrEmpty(uniformPath);
            for (IndexFinding indexFinding : findingsInFile) {
                // Sanitize findings with invalid or missing locations
                IndexFindingUtils.fillInMissingOffsets(
                        indexFinding,
                        elementInfo.getText(),
                        converter,
                        getLogger()
                );
            }
            // Offsets are filled before filtering, because the deletion check works on the
            // findings' locations.
            filteredFindings.add(uniformPath, FindingsDeletionFilterUtils.filterFindings(
                            findingsInFile,
                            elementInfo.getFilterDeletions(),
                            elementInfo.getText().length()
                    )
            );
        }
        return filteredFindings;
    }

}

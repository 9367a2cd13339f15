/*
 * Turns JIRA issues into SpecItem entries for the requirements-tracing index, on top of the shared
 * JIRA synchronization in JiraSynchronizerBase. The two accessors give the base class the writable
 * spec-item history index and the previous revision of the spec-item index. createIssue builds
 * each item from a parsed JIRA issue, attaching its Type field and the abbreviation mapped to that
 * type, but no link data.
 */
package com.melnevo.index.requirements_tracing.triggers;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.jira.JiraIssueSynchronizer;
import com.melnevo.index.issues.jira.JiraJsonIssue;
import com.melnevo.index.issues.jira.JiraSynchronizerBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;

/**
 * Synchronizer for directly integrating work items from JIRA as {@link SpecItem}
 * into the index.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.IGNORE_FOR_ROLLBACK})
public class JiraSpecItemSynchronizer extends JiraSynchronizerBase<SpecItem> {

    // Returned by getIssueHistoryIndex as the index that receives the synchronized items.
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected SpecItemHistoryIndex specItemHistoryIndex;

    // Read-only view of the "spec-items" index as of the previous revision, returned by
    // getWorkItemIndex.
    @IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
    private SpecItemIndex previousSpecItemIndex;

    @Override
    protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
        return specItemHistoryIndex;
    }

    @Override
    protected IssueIndexBase<SpecItem> getWorkItemIndex() {
        return previousSpecItemIndex;
    }

    @Override
    protected SpecItem createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames,
            List<String> customFieldValues, Map<String, String> typeToAbbreviation) {
        // This issue is used only to read the "Type" field; the returned SpecItem wraps a second
        // issue created from the same inputs.
        MelnevoIssue issue =
                JiraIssueSynchronizer.createMelnevoIssue(jiraIssue, connectorId, url, customFieldNames,
                        customFieldValues);

        String type = "";
        String typeAbbreviation = "";
        if (issue.getAdditionalFieldValue("Type") != null) {
            type = issue.getAdditionalFieldValue("Type");
            // A type with no entry in the map leaves the abbreviation null. Without a Type field,
            // both the type and the abbreviation stay empty strings.
            typeAbbreviation = typeToAbbreviation.get(type);
        }

        return new SpecItem(
                JiraIssueSynchronizer.createMelnevoIssue(jiraIssue, connectorId, url, customFieldNames,
                        customFieldValues), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), type, typeAbbreviation);
    }
}

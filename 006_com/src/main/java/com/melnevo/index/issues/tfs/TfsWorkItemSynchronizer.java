package com.melnevo.index.issues.tfs;

import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.MelnevoIssue;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.issue.IssueHistoryIndex;

/**
 * Synchronizes TFS work items with the local work item history index.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.IGNORE_FOR_ROLLBACK })
public class TfsWorkItemSynchronizer extends TfsWorkItemSynchronizerBase<MelnevoIssue> {

	/** The boolean parameter that specifies whether to fetch the hierarchy of the task */
	public static final String INCLUDE_LINKS_PARAMETER = "include-links";

	/** Index storing the history of the issues. **/
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/** Index storing the issues. **/
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** The item types that are considered for the index */
	@StepParameter(value = "item-type", optional = true)
	private final Set<String> itemTypes = new HashSet<>();

	/**
	 * Specifies whether to fetch the hierarchy of the task
	 */
	@StepParameter(value = INCLUDE_LINKS_PARAMETER, optional = true)
	private boolean fetchParentLinks = false;

	/** {@inheritDoc} */
	@Override
	protected MelnevoIssue createIssue(MelnevoIssue preParsedIssue, TfsWorkItem tfsWorkItem, String type) {
		// The base class parses the work item into a MelnevoIssue already. No extra fields are
		// needed, so the parsed issue is returned unchanged and the work item and type are
		// ignored.
		return preParsedIssue;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldFetchRelations() {
		// Relations are fetched only when the optional include-links parameter is true; by default
		// they are not.
		return fetchParentLinks;
	}

	/** {@inheritDoc} */
	@Override
	public IssueHistoryIndex getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IssueIndexBase<MelnevoIssue> getWorkItemIndex() {
		// Work items are stored in the shared issue index, the same index other issue connectors
		// write to.
		return issueIndex;
	}

	// An empty set is returned when the optional item-type parameter is not given. The base class
	// decides how an empty set filters types.
	@Override
	protected Set<String> getItemTypes() {
		return itemTypes;
	}
}

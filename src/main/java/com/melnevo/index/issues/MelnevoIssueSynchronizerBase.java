package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.issue.IssueHistoryIndex;

/**
 * Synchronizer for plain MelnevoIssue items. It binds the generic base to the default issue
 * index and issue history index, both opened for writing.
 */
public abstract class MelnevoIssueSynchronizerBase extends IssueTrackerSynchronizerBase<MelnevoIssue>{

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private IssueHistoryIndex issueHistoryIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private IssueIndex issueIndex;

    @Override public IssueHistoryIndex getIssueHistoryIndex() {
        return issueHistoryIndex;
    }

    @Override protected IssueIndexBase<MelnevoIssue> getWorkItemIndex() {
        return issueIndex;
    }
}

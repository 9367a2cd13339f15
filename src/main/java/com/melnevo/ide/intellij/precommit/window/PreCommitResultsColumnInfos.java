/*
 * Supplies the four columns of the pre-commit results tree table. The tree column draws the nodes
 * themselves, while the category, group and lines columns are given an extractor that returns the
 * updated finding only for nodes holding a FindingUpdate, and null for slot and resource nodes.
 */
package com.melnevo.ide.intellij.precommit.window;

import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.intellij.findings.ColumnInfos;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import javax.swing.tree.DefaultMutableTreeNode;

/*package*/ class PreCommitResultsColumnInfos {

	static final ColumnInfo TREE = new PreCommitResultsTreeColumnInfo(
			MessageBundles.getMessage(PreCommitResultsColumnInfos.class, "PreCommitResultsColumnInfos.name"));
	static final ColumnInfo CATEGORY = new ColumnInfos.FindingCategoryColumnInfo(PreCommitResultsColumnInfos::extractFindingFromFindingUpdateNode);
	static final ColumnInfo GROUP = new ColumnInfos.FindingGroupColumnInfo(PreCommitResultsColumnInfos::extractFindingFromFindingUpdateNode);
	static final ColumnInfo LINES = new ColumnInfos.FindingLinesColumnInfo(PreCommitResultsColumnInfos::extractFindingFromFindingUpdateNode);


	/**
	 * Yields null for target slot and remote resource nodes, because only finding update leaves
	 * carry a finding.
	 */
	private static Finding extractFindingFromFindingUpdateNode(DefaultMutableTreeNode treeNode) {
		Object userObject = treeNode.getUserObject();

		if (userObject instanceof FindingUpdate) {
			FindingUpdate findingUpdate = (FindingUpdate) userObject;
			return findingUpdate.getUpdatedFinding();
		}

		return null;
	}

}

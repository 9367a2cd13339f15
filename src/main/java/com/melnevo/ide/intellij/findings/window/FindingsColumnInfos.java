/*
 * Defines the shared columns of the findings tree table: a tree column for labels and icons, plus
 * category, group and lines columns that each read their value from the Finding held by a tree
 * node. The extractor passed to those three columns yields null for nodes holding anything else,
 * such as remote resource grouping nodes.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.intellij.findings.ColumnInfos;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import javax.swing.tree.DefaultMutableTreeNode;

/** Column definitions and rendering for {@link FindingsToolWindow}. */
/* package */ class FindingsColumnInfos {

	/* package */ static final ColumnInfo TREE = new FindingsTreeColumnInfo(
			MessageBundles.getMessage(FindingsColumnInfos.class, "FindingsColumnInfos.treeColumnInfo.name"));

	/* package */ static final ColumnInfo CATEGORY =
			new ColumnInfos.FindingCategoryColumnInfo(FindingsColumnInfos::extractFindingFromFindingNode);

	/* package */ static final ColumnInfo GROUP =
			new ColumnInfos.FindingGroupColumnInfo(FindingsColumnInfos::extractFindingFromFindingNode);

	/* package */ static final ColumnInfo LINES =
			new ColumnInfos.FindingLinesColumnInfo(FindingsColumnInfos::extractFindingFromFindingNode);

	/**
	 * Returns the node's user object when it is a Finding and null otherwise, so a node whose user
	 * object is a RemoteResourceReference gives the value columns no finding.
	 */
	private static Finding extractFindingFromFindingNode(DefaultMutableTreeNode treeNode) {
		var userObject = treeNode.getUserObject();
		if (userObject instanceof Finding) {
			return (Finding) userObject;
		}
		return null;
	}


}

/*
 * Renders the tree column of the findings table and defines its sort order. Resource nodes show
 * their uniform path, a gray count of their child findings and the file-type icon looked up by the
 * path's last segment. Finding nodes show their message and a red or yellow assessment icon.
 * Findings without a base branch also get an overlaid new-item icon and a pre-commit tooltip.
 * Sorting compares resources by path and findings by message.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.intellij.util.ComparatorUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;
import com.melnevo.ide.intellij.util.ui.TreeColumnInfoBase;

import icons.MelnevoIcons;

import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FindingsTreeColumnInfo extends TreeColumnInfoBase {

	FindingsTreeColumnInfo(String name) {
		super(name);
	}

	@Override
	@NotNull
	public String getPreferredStringValue() {
		// Sample text that sets the column's preferred width.
		return "Some extremely long, long, long finding message";
	}

	@Override
	protected TreeCellRenderer createTreeCellRenderer() {
		return new FindingsTreeCellRenderer();
	}

	class FindingsTreeCellRenderer extends ColoredTreeCellRenderer {

		@Override
		public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
										  int row, boolean hasFocus) {
			// Every node is a DefaultMutableTreeNode; user objects that are neither resources nor
			// findings render nothing.
			var treeNode = (DefaultMutableTreeNode) value;
			var userObject = treeNode.getUserObject();
			if (userObject instanceof RemoteResourceReference) {
				// The child count is the number of finding leaves added under this resource in
				// doUpdateFindings.
				renderRemoteResource((RemoteResourceReference) userObject, treeNode.getChildCount());
			} else if (userObject instanceof Finding) {
				renderFinding((Finding) userObject);
			}
		}

		private void renderRemoteResource(RemoteResourceReference remoteResource, int findingsCount) {
			append(toLabel(remoteResource));
			append(" ");
			append(MessageBundles.getMessage(FindingsColumnInfos.class, "FindingsColumnInfos.renderedRemoteResourceCell.pattern",
					findingsCount), SimpleTextAttributes.GRAY_ATTRIBUTES);
			setIcon(toIcon(remoteResource));
		}

		private void renderFinding(Finding finding) {
			append(toLabel(finding));
			setToolTipText(toTooltip(finding));
			setIcon(toIcon(finding));
		}
	}

	@Override
	@Nullable
	public Comparator getComparator() {
		// Sorts nodes by their user objects with two chained ComparatorUtils.compareIf
		// comparators. The first is keyed on a resource's path label and the second on a finding's
		// message, each in natural string order.
		return Comparator.comparing(node -> {
			return ((DefaultMutableTreeNode) node).getUserObject();
		}, ComparatorUtils.compareIf(RemoteResourceReference.class, this::toLabel, Comparator.naturalOrder())
				.thenComparing(ComparatorUtils.compareIf(Finding.class, this::toLabel, Comparator.naturalOrder())));
	}

	private String toLabel(RemoteResourceReference remoteResource) {
		return remoteResource.getUniformPath().toString();
	}

	private Icon toIcon(RemoteResourceReference remoteResource) {
		return FileTypeManager.getInstance()
							  .getFileTypeByFileName(remoteResource.getUniformPath().getLastSegment())
							  .getIcon();
	}

	private String toLabel(Finding finding) {
		return finding.getMessage();
	}

	/**
	 * Findings with a base branch get no tooltip; those without one get the pre-commit tooltip
	 * text.
	 */
	private String toTooltip(Finding finding) {
		if (finding.getBaseBranch().isPresent()) {
			return null;
		}

		return MessageBundles.getMessage(FindingsColumnInfos.class, "FindingsColumnInfos.renderedPreCommitFindingsCell.toolTipText");
	}

	private Icon toIcon(Finding finding) {
		EAssessment assessment = finding.getAssessment();
		Icon icon;
		// Only RED and YELLOW have icons; any other assessment throws IllegalArgumentException
		// carrying its name.
		switch (assessment) {
			case RED:
				icon = MelnevoIcons.Nodes.RED_FINDING;
				break;
			case YELLOW:
				icon = MelnevoIcons.Nodes.YELLOW_FINDING;
				break;
			default:
				throw new IllegalArgumentException(assessment.name());
		}

		// Findings without a base branch get the assessment icon with the New action icon layered
		// on top.
		if (finding.getBaseBranch().isPresent()) {
			return icon;
		}
		return new LayeredIcon(icon, AllIcons.Actions.New);
	}
}

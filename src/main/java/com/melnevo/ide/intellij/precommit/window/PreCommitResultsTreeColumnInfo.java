/*
 * Draws the tree column of the pre-commit results and sorts its nodes. The renderer switches on
 * the node's user object. A slot is shown as a project and server label, with a gray loading
 * suffix while it does not allow children. A resource is shown as its path, with a gray finding
 * count and an icon taken from its file type. A finding update shows its message, styled and given
 * a tooltip by update type, with an icon chosen by assessment. The same labels serve as sort keys.
 */
package com.melnevo.ide.intellij.precommit.window;

import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.intellij.util.ComparatorUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;
import com.melnevo.ide.intellij.util.ui.TreeColumnInfoBase;

import icons.MelnevoIcons;

import java.text.MessageFormat;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*package*/ final class PreCommitResultsTreeColumnInfo extends TreeColumnInfoBase {

	PreCommitResultsTreeColumnInfo(String name) {
		super(name);
	}

	@Override
	public @NotNull String getPreferredStringValue() {
		// Only a sample text for sizing the column width; it is never shown as data.
		return "Some extremely long, long, long finding message";
	}

	@Override
	protected TreeCellRenderer createTreeCellRenderer() {
		return new PreCommitResultsTreeCellRenderer();
	}

	/*package*/ class PreCommitResultsTreeCellRenderer extends ColoredTreeCellRenderer {

		@Override
		public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
			Object userObject = treeNode.getUserObject();

			if (userObject instanceof TargetSlot) {
				// Passes not-allows-children as the loading flag, which matches the marker set
				// when analysis starts.
				renderTargetSlot((TargetSlot) userObject, !treeNode.getAllowsChildren());
			} else if (userObject instanceof RemoteResourceReference) {
				// The count is the number of direct children, which is the number of finding
				// updates grouped under this resource.
				renderRemoteResource((RemoteResourceReference) userObject, treeNode.getChildCount());
			} else if (userObject instanceof FindingUpdate) {
				renderFindingUpdate((FindingUpdate) userObject);
			}
		}

		private void renderTargetSlot(TargetSlot targetSlot, boolean isLoading) {
			append(toLabel(targetSlot));
			if (isLoading) {
				append(" ");
				append(MessageBundles.getMessage(PreCommitResultsColumnInfos.class, "PreCommitResultsColumnInfos.loadingFragment.text"),
						SimpleTextAttributes.GRAY_ATTRIBUTES);
			}
			setIcon(MelnevoIcons.Nodes.TARGET_SLOT);
		}

		private void renderRemoteResource(RemoteResourceReference remoteResource, int findingsCount) {
			append(toLabel(remoteResource));
			append(" ");
			append(MessageBundles.getMessage(PreCommitResultsColumnInfos.class, "PreCommitResultsColumnInfos.remoteResourceCell.pattern",
					findingsCount), SimpleTextAttributes.GRAY_ATTRIBUTES);
			setIcon(toIcon(remoteResource));
		}

		private void renderFindingUpdate(FindingUpdate findingUpdate) {
			append(toLabel(findingUpdate), toLabelTextAttributes(findingUpdate));
			setToolTipText(toTooltip(findingUpdate));
			setIcon(toIcon(findingUpdate));
		}

	}

	@Override
	public @Nullable Comparator getComparator() {
		// Compares nodes by user object through three chained ComparatorUtils.compareIf steps, for
		// slots, resources and finding updates, each using the natural order of the label string.
		return Comparator.comparing(node -> ((DefaultMutableTreeNode) node).getUserObject(),
				ComparatorUtils.compareIf(TargetSlot.class, this::toLabel, Comparator.naturalOrder()).thenComparing(
						ComparatorUtils.compareIf(RemoteResourceReference.class, this::toLabel, Comparator.naturalOrder())
								.thenComparing(ComparatorUtils.compareIf(FindingUpdate.class, this::toLabel,
										Comparator.naturalOrder()))));
	}

	private String toLabel(TargetSlot targetSlot) {
		// The project id comes first. For example, server "s1" and project "p" give "p @ s1".
		return MessageFormat.format("{1} @ {0}", targetSlot.getServerId(), targetSlot.getProjectId());
	}

	private String toLabel(RemoteResourceReference remoteResource) {
		return remoteResource.getUniformPath().toString();
	}

	private Icon toIcon(RemoteResourceReference remoteResource) {
		// Chooses the icon from the last path segment only. For example, a path ending in
		// "Foo.java" gets the icon of the file type registered for that name.
		return FileTypeManager.getInstance().getFileTypeByFileName(remoteResource.getUniformPath().getLastSegment())
				.getIcon();
	}

	private String toLabel(FindingUpdate findingUpdate) {
		return findingUpdate.getUpdatedFinding().getMessage();
	}

	private SimpleTextAttributes toLabelTextAttributes(FindingUpdate findingUpdate) {
		FindingUpdate.EType updateType = findingUpdate.getType();

		switch (updateType) {
		case MISSED:
			return SimpleTextAttributes.GRAY_ATTRIBUTES;
		case ADDED:
			return SimpleTextAttributes.REGULAR_ATTRIBUTES;
		case REMOVED:
			// A null colour keeps the default foreground, so removed findings differ from the
			// others only by strikeout.
			return new SimpleTextAttributes(SimpleTextAttributes.STYLE_STRIKEOUT, null);
		default:
			// Any update type other than the three handled makes rendering throw.
			throw new IllegalArgumentException(updateType.name());
		}
	}

	private String toTooltip(FindingUpdate findingUpdate) {
		FindingUpdate.EType updateType = findingUpdate.getType();

		switch (updateType) {
		case MISSED:
			return MessageBundles.getMessage(PreCommitResultsColumnInfos.class, "PreCommitResultsColumnInfos.toolTipText.findingMissed");
		case ADDED:
			return MessageBundles.getMessage(PreCommitResultsColumnInfos.class, "PreCommitResultsColumnInfos.toolTipText.findingAdded");
		case REMOVED:
			return MessageBundles.getMessage(PreCommitResultsColumnInfos.class, "PreCommitResultsColumnInfos.toolTipText.findingRemoved");
		default:
			throw new IllegalArgumentException(updateType.name());
		}
	}

	private Icon toIcon(FindingUpdate findingUpdate) {
		EAssessment assessment = findingUpdate.getUpdatedFinding().getAssessment();

		switch (assessment) {
		case YELLOW:
			return MelnevoIcons.Nodes.YELLOW_FINDING;
		case RED:
			return MelnevoIcons.Nodes.RED_FINDING;
		default:
			// Only yellow and red assessments have icons, and any other value throws while the
			// cell is drawn.
			throw new IllegalArgumentException(assessment.name());
		}
	}

}

/*
 * Paints each row of the staging dialog's checkbox tree. Target rows show server, project, branch
 * and commit date in bold, followed by a gray count of their currently checked items. Item rows
 * are colored by change type and show the short and full resource names, a file-type icon and the
 * remote path as tool tip. Validation runs again every time a cell is painted rather than being
 * cached. An invalid row gets a red waved underline and carries the message in its tool tip.
 */
package com.melnevo.ide.intellij.precommit.staging;

import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.Color;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JTree;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Renders the nodes in the {@link StagingDialog}. */
class StagingDialogNodeRenderer extends CheckboxTree.CheckboxTreeCellRenderer {

	/**
	 * Looked up once per renderer and used only to choose an item's icon from its file name.
	 */
	private final FileTypeManager fileTypeManager = FileTypeManager.getInstance();

	/**
	 * Renders {@link UploadTargetNode}s and {@link UploadItemNode}s differently. If the node's
	 * {@link StagingDialogNode#doValidate()} reports a validation error, the cell text is marked in red and the error
	 * is shown in the tool tip.
	 */
	@Override
	public void customizeRenderer(JTree tree, Object value,
								  boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The root node matches neither branch and so gets no text; it is never painted because
		// StagingDialog hides the root.
		if (value instanceof UploadItemNode) {
			renderItemNode((UploadItemNode) value);
		} else if (value instanceof UploadTargetNode) {
			renderTargetNode((UploadTargetNode) value);
		}
	}

	private void renderTargetNode(UploadTargetNode targetNode) {
		ColoredTreeCellRenderer cellRenderer = getTextRenderer();
		// Recomputed on every paint, so the styling follows the current check state without any
		// stored validation result.
		ValidationInfo validationInfo = targetNode.doValidate();

		// Bold with default color for target nodes
		SimpleTextAttributes textAttributes = SimpleTextAttributes.merge(
				new SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, null),
				getTextAttributes(validationInfo)
		);
		TargetSlot slot = targetNode.getUploadTarget().getTargetSlot();
		CommitDescriptor baseCommit = targetNode.getUploadTarget().getBaseCommit();
		// The timestamp is wrapped in a Date from its epoch milliseconds so that the bundle
		// pattern can format it as a date.
		String renderText = MessageBundles.getMessage(getClass(), "StagingDialogNodeRenderer.cell.renderTextPattern",
				slot.getServerId(), slot.getProjectId(), baseCommit.getBranchName(), new Date(baseCommit.getTimestamp
						()));

		cellRenderer.append(renderText, textAttributes);
		// Counts only checked children by streaming them on each paint; for example, 3 of 5
		// checked items shows 3.
		long checkedChildren = targetNode.getCheckedUploadItems().count();
		String secondaryText = MessageBundles.getMessage(getClass(), "StagingDialogNodeRenderer.cell.childrenPattern",
				checkedChildren);
		cellRenderer.append(secondaryText, SimpleTextAttributes.GRAY_ATTRIBUTES);
		String toolTipText = null;
		if (validationInfo != null) {
			toolTipText = MessageBundles.getMessage(getClass(),
					"StagingDialogNodeRenderer.validationInfoNotNull.toolTipTextPattern", validationInfo.message);
		}
		// A null value is set too, because the renderer component is reused across rows and would
		// otherwise keep the previous row's tool tip.
		setToolTipText(toolTipText);
	}

	private void renderItemNode(UploadItemNode itemNode) {
		ColoredTreeCellRenderer cellRenderer = getTextRenderer();
		UploadItem uploadItem = itemNode.getUploadItem();
		ResourceReference uploadResource = uploadItem.getResource();
		ValidationInfo validationInfo = itemNode.doValidate();

		// Basic style for items uses the color of their change type.
		// Invalid items (e.g. exceeding the file size limit) get a red waved underline.
		SimpleTextAttributes textAttributes = SimpleTextAttributes.merge(
				new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, getItemColor(uploadItem)),
				getTextAttributes(validationInfo)
		);
		cellRenderer.append(uploadResource.toShortDisplayString(), textAttributes);
		// The full display string follows the short name after two spaces in grayed style.
		cellRenderer.append("  " + uploadResource.toDisplayString(), SimpleTextAttributes.GRAYED_ATTRIBUTES);

		// The icon comes from the file type registered for the path's file name, for example the
		// Java icon for a path ending in .java.
		Icon baseIcon = fileTypeManager.getFileTypeByFileName(uploadResource.toUri().getPath()).getIcon();
		cellRenderer.setIcon(baseIcon);

		String toolTipText = MessageBundles.getMessage(getClass(), "StagingDialogNodeRenderer.cell.toolTipTextPattern",
				uploadItem.getRemoteResource().getUniformPath());
		if (validationInfo != null) {
			// HTML with a line break puts the remote path and the validation message on separate
			// tool-tip lines.
			toolTipText = "<html>" + toolTipText + "<br>" + MessageBundles.getMessage(getClass(),
					"StagingDialogNodeRenderer.validationInfoNotNull.toolTipTextPattern",
					validationInfo.message) + "</html>";
		}
		setToolTipText(toolTipText);
	}

	/**
	 * Valid rows merge with regular attributes, leaving the base style unchanged. Invalid rows
	 * merge with the waved style, which has a red wave color and no foreground.
	 */
	private static SimpleTextAttributes getTextAttributes(ValidationInfo validationInfo) {
		if (validationInfo == null) {
			return SimpleTextAttributes.REGULAR_ATTRIBUTES;
		} else {
			return new SimpleTextAttributes(SimpleTextAttributes.STYLE_WAVED, null, JBColor.RED);
		}
	}

	// We use the same colors as IDEA does for VCS files here
	private static Color getItemColor(UploadItem uploadItem) {
		// REMOVED, ADDED and MODIFIED use IDEA's VCS file status colors; any other change value
		// throws while the cell is being painted.
		switch (uploadItem.getChange()) {
			case REMOVED:
				return FileStatus.DELETED.getColor();
			case ADDED:
				return FileStatus.ADDED.getColor();
			case MODIFIED:
				return FileStatus.MODIFIED.getColor();
			default:
				throw new IllegalArgumentException("Unknown change type");
		}
	}

}

package com.melnevo.ide.intellij.precommit.staging;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.CheckedTreeNode;
import com.melnevo.ide.commons.precommit.PreCommitSession;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A single top-level node in the {@link StagingDialog}. Its children are of the type {@link UploadItemNode}.
 */
class UploadTargetNode extends StagingDialogNode {

	private final UploadTarget uploadTarget;
	private final int maxItemCount;

	UploadTargetNode(UploadTarget model, PreCommitSession session, IValidationListener listener) {
		super(listener);
		this.uploadTarget = model;
		// The limits come from the session per target and stay fixed for the dialog's lifetime.
		this.maxItemCount = session.getMaxItemCountForTarget(model);
		long maxItemSize = session.getMaxItemSizeForTarget(model);
		Set<UploadItem> uploadItems = session.getUploadItems(model);
		// Sort by the resource's display name
		uploadItems.stream()
				.sorted(Comparator.comparing(uploadItem -> uploadItem.getResource().toDisplayString()))
				.forEach(uploadItem -> add(new UploadItemNode(uploadItem, maxItemSize, listener)));
	}

	UploadTarget getUploadTarget() {
		return uploadTarget;
	}

	/**
	 * @return a stream of all {@link UploadItem}s of that subtree that are checked to get uploaded.
	 */
	Stream<UploadItem> getCheckedUploadItems() {
		// Lazy stream: it reflects the check state at the moment of use, not at creation.
		return childrenAsStream()
				.map(UploadItemNode.class::cast)
				.filter(CheckedTreeNode::isChecked)
				.map(UploadItemNode::getUploadItem);
	}

	/**
	 * Validate that no more than {@link #maxItemCount} items are checked.
	 */
	@Override
	ValidationInfo doValidate() {
		// Exactly maxItemCount checked items are still valid; one more fails.
		if (getCheckedUploadItems().count() <= maxItemCount) {
			return null;
		}

		return new ValidationInfo(MessageBundles.getMessage(getClass(), "UploadTargetNode.validationInfo.pattern",
				maxItemCount, uploadTarget.getTargetSlot().getServerId(), uploadTarget.getTargetSlot().getProjectId()));
	}
}

package com.melnevo.ide.intellij.precommit.staging;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.CheckedTreeNode;
import com.melnevo.ide.commons.precommit.PreCommitSession;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.util.Objects;

/**
 * The root node of the staging dialog. Its children are of the type {@link UploadTargetNode}. This node is never
 * visible in the {@link StagingDialog}.
 */
class RootNode extends StagingDialogNode {

	RootNode(PreCommitSession session, IValidationListener listener) {
		super(listener);
		for (UploadTarget uploadTarget : session.getUploadTargets()) {
			// One child per upload target, in the order the session returns them.
			add(new UploadTargetNode(uploadTarget, session, listener));
		}
	}

	/**
	 * @return a map with all checked nodes of the dialog. The map keys are the {@link UploadTarget}s while the value
	 * is a set of the target's checked {@link UploadItem}s. Keys from the map with no checked children are excluded.
	 */
	ImmutableMap<UploadTarget, ImmutableSet<UploadItem>> getCheckedItemsMap() {
		// Targets with nothing checked are dropped, so the resulting session holds no empty
		// targets.
		return childrenAsStream()
				.map(UploadTargetNode.class::cast)
				.filter(StagingDialogNode::isAnyDescendantChecked)
				.collect(ImmutableMap.toImmutableMap(UploadTargetNode::getUploadTarget,
						uploadTargetNode -> uploadTargetNode.getCheckedUploadItems()
								.collect(ImmutableSet.toImmutableSet())));
	}

	@Override
	ValidationInfo doValidate() {
		// If no node is checked, there is nothing to upload
		if (!isAnyDescendantChecked()) {
			return new ValidationInfo(
					MessageBundles.getMessage(getClass(), "RootNode.validationInfo.noDescendantCheckedInfo"));
		}
		// First check all targets
		ValidationInfo childrenValidationInfo = validateChildren(x -> true);
		if (childrenValidationInfo != null) {
			return childrenValidationInfo;
		}

		// Then all checked items within each target
		return childrenAsStream()
				.map(StagingDialogNode.class::cast)
				.map(targetNode -> targetNode.validateChildren(CheckedTreeNode::isChecked))
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}
}

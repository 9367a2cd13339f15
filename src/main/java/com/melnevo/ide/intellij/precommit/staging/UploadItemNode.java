/*
 * A leaf node holding one upload item together with its target's per-item size limit; it is
 * invalid whenever the item's upload size exceeds that limit.
 */
package com.melnevo.ide.intellij.precommit.staging;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

/** A single node for an {@link UploadItem}. */
class UploadItemNode extends StagingDialogNode {

	private final UploadItem uploadItem;
	private final long maxSize;

	UploadItemNode(UploadItem uploadItem, long maxSize, IValidationListener listener) {
		super(listener);
		this.uploadItem = uploadItem;
		this.maxSize = maxSize;
	}

	UploadItem getUploadItem() {
		return uploadItem;
	}

	@Override
	ValidationInfo doValidate() {
		// The limit is inclusive: with maxSize 1024, a size of 1024 is valid and 1025 produces a
		// message with the formatted limit and short name.
		if (uploadItem.getUploadSize() <= maxSize) {
			return null;
		}
		return new ValidationInfo(
				MessageBundles.getMessage(getClass(), "UploadItemNode.validationInfo.pattern",
						StringUtil.formatFileSize(maxSize), uploadItem.getResource().toShortDisplayString()));
	}
}

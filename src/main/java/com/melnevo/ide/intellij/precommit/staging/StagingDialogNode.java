package com.melnevo.ide.intellij.precommit.staging;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.CheckedTreeNode;

import java.util.Enumeration;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * A base class for a node in the {@link StagingDialog}.
 */
abstract class StagingDialogNode extends CheckedTreeNode {

	private final IValidationListener listener;

	StagingDialogNode(IValidationListener listener) {
		this.listener = listener;
	}

	/**
	 * Checking immediately triggers a re-evaluation of all checked items such that they can be validated.
	 */
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Every check change, including the ones the tree makes when it toggles a parent's
		// children, revalidates the whole dialog.
		listener.triggerRevalidation();
	}

	/**
	 * @return whether any descendant of this node is checked. I.e. this is true as soon as we find one checked
	 * descendant.
	 */
	boolean isAnyDescendantChecked() {
		// Short-circuits: the subtree is walked only when this node is unchecked, and the walk
		// stops at the first checked descendant.
		return isChecked() || isAnySubtreeChecked();
	}

	/**
	 * This is basically a recursive call in order to get all descendants until we find one that is checked.
	 *
	 * @return whether any child of this node is checked. This should only be called if the checked status of this node
	 * itself is known to be false (otherwise we would defeat the purpose of {@link #isAnyDescendantChecked()}).
	 */
	private boolean isAnySubtreeChecked() {
		Enumeration children = children();
		while (children.hasMoreElements()) {
			// Assumes every child is a StagingDialogNode; any other node type throws
			// ClassCastException.
			StagingDialogNode child = (StagingDialogNode) children.nextElement();
			if (child.isAnyDescendantChecked()) {
				// One of the child's descendant is checked
				return true;
			}
		}
		return false;
	}

	/**
	 * @return a {@link Stream} of children, or an empty stream if there are none.
	 */
	@Nonnull
	protected Stream<?> childrenAsStream() {
		// The children field of DefaultMutableTreeNode stays null until the first child is added.
		if (children == null) {
			// If this node does not have any children, the children collection is null, hence this special case
			return Stream.empty();
		}
		return children.stream();
	}

	/**
	 * Validates this node.
	 *
	 * @return the validation info describing the problem, or null if the node is valid.
	 */
	abstract ValidationInfo doValidate();

	/**
	 * Runs {@link #doValidate()} on those children of this node that fulfill the given precondition.
	 *
	 * @return the first validation info found, or null if all of these children are valid.
	 */
	ValidationInfo validateChildren(Predicate<CheckedTreeNode> validationPrecondition) {
		// Stops at the first failing child in tree order, so only one issue is reported even when
		// several exist.
		return childrenAsStream()
				.map(StagingDialogNode.class::cast)
				.filter(validationPrecondition)
				.map(StagingDialogNode::doValidate)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Callback for revalidating of the checked box tree.
	 */
	interface IValidationListener {

		/**
		 * Call if validation of something in the checked tree may have changed.
		 */
		void triggerRevalidation();
	}

}

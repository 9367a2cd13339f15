package com.melnevo.ide.intellij.precommit.staging;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;
import com.melnevo.ide.commons.precommit.PreCommitSession;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Dialog for all resources that should be uploaded to Melnevo. Whenever something is checked in the dialog a
 * re-validation is triggered and the first found issue is shown.
 */
public class StagingDialog extends DialogWrapper implements StagingDialogNode.IValidationListener {

	private final RootNode rootNode;

	public StagingDialog(Component parent, PreCommitSession session) {
		// True lets the dialog use the parent's window as its owner, which the caller takes from
		// the project.
		super(parent, true);
		super.setTitle(MessageBundles.getMessage(getClass(), "StagingDialog.title"));
		super.setOKButtonText(MessageBundles.getMessage(getClass(), "StagingDialog.okButton.text"));
		// The root must exist before init(), because init() calls createCenterPanel(), which reads
		// rootNode.
		rootNode = new RootNode(session, this);
		init();
		// Runs once at start so the OK button reflects the initial check state before any user
		// change.
		triggerRevalidation();
	}

	/**
	 * @return the resulting {@link PreCommitSession} after the dialog has been closed. This contains only those parts
	 * of the initial session that the user has checked in the dialog.
	 */
	public PreCommitSession getResultAsSession() {
		// Reads the tree's current check state on each call, so it should be called after the
		// dialog closes.
		return new PreCommitSession(rootNode.getCheckedItemsMap());
	}

	/** Validates the tree and updates the OK button and the error text accordingly. */
	@Override
	public void triggerRevalidation() {
		ValidationInfo result = rootNode.doValidate();
		boolean hasError = result != null;
		// OK stays disabled while any issue exists; only the first issue found is shown as error
		// text.
		getOKAction().setEnabled(!hasError);
		if (hasError) {
			setErrorText(result.message);
		} else {
			setErrorText(null);
		}
	}

	@Override
	protected JComponent createCenterPanel() {
		CheckboxTree stagedResourcesTree = new CheckboxTree(new StagingDialogNodeRenderer(), rootNode);
		// The root is the hidden RootNode; only targets and their items are shown.
		stagedResourcesTree.setRootVisible(false);
		ToolTipManager.sharedInstance().registerComponent(stagedResourcesTree);
		// getRowCount grows as rows expand, so this loop also opens rows that appear during it.
		for (int i = 0; i < stagedResourcesTree.getRowCount(); ++i) {
			stagedResourcesTree.expandRow(i);
		}
		JBScrollPane scrollPane = new JBScrollPane(stagedResourcesTree);
		// JBUI.size scales the pixel size for the screen's display scaling.
		scrollPane.setPreferredSize(JBUI.size(850, 550));
		return scrollPane;
	}
}

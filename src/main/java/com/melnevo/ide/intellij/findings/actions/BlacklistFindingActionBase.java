/*
 * Lets the user blacklist a selected finding. The action is offered only for findings that have a
 * base branch. It opens a modal dialog asking for a rationale and, on OK, hands a
 * BlacklistFindingTask with the finding, the rationale and the blacklist type to the task
 * executor. Subclasses fix the dialog title and the blacklist type. The service registry and
 * executor are looked up once at construction and reused for every run.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.tasks.BlacklistFindingTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.solmerio.engine.service.shared.data.EFindingBlacklistType;

/**
 * Base class for blacklisting a {@link Finding}. First, asks the user to provide a
 * rationale for blacklisting and then contacts the Melnevo server to transmit the
 * blacklisting information.
 */
public class BlacklistFindingActionBase extends SelectedItemActionBase<Finding> {

	/**
	 * Supplied by each subclass and passed on unchanged, the title to the dialog and the type to
	 * the task.
	 */
	private final String dialogTitle;
	private final EFindingBlacklistType type;
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;

	public BlacklistFindingActionBase(String dialogTitle,
			EFindingBlacklistType type, Class<?> resourceBundleClass) {
		super(resourceBundleClass, Finding.class);
		this.dialogTitle = dialogTitle;
		this.type = type;

		// Resolved from the application at construction, so the registry must already be available
		// when the action is created. The registry is kept because each task also receives it.
		this.serviceRegistry = ApplicationManager.getApplication()
				.getComponent(IServiceRegistry.class);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	protected boolean isActionEnabled(Finding finding) {
		// An empty base-branch Optional disables the action for that finding.
		return finding.getBaseBranch().isPresent();
	}

	@Override
	protected void performAction(Finding finding, AnActionEvent event) {
		JTextField rationaleTextField = new JTextField();
		rationaleTextField.setColumns(40);

		DialogBuilder builder = new DialogBuilder();
		builder.setTitle(dialogTitle);
		builder.setNorthPanel(new JLabel(MessageBundles.getMessage(
				BlacklistFindingActionBase.class, "BlacklistFindingActionBase.rationaleLabel.text")))
				.setCenterPanel(rationaleTextField);
		builder.setPreferredFocusComponent(rationaleTextField);
		builder.addOkAction();
		builder.addCancelAction();

		// show() blocks until the dialog closes. Cancel or closing the window yields a code other
		// than OK_EXIT_CODE, so nothing is sent. An empty text field is still submitted as an
		// empty rationale.
		int choice = builder.show();
		if (choice == DialogWrapper.OK_EXIT_CODE) {
			String rationale = rationaleTextField.getText();
			taskExecutor.execute(
					new BlacklistFindingTask(serviceRegistry, finding, rationale,
							type));
		}
	}

}

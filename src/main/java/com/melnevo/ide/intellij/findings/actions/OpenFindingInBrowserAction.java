/*
 * Opens the selected finding in the browser by handing an OpenFindingInBrowserTask to the task
 * executor. Reaching the server and launching the browser happen inside that task, not in this
 * action.
 */
package com.melnevo.ide.intellij.findings.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.tasks.OpenFindingInBrowserTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.actions.SelectedItemActionBase;

/**
 * Opens a {@link Finding} in the browser by contacting the Melnevo server.
 */
public class OpenFindingInBrowserAction extends SelectedItemActionBase<Finding> {

	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;

	public OpenFindingInBrowserAction() {
		super(OpenFindingInBrowserAction.class, Finding.class);
		// Registry and executor are resolved once per action instance. The registry is also passed
		// into every task this action creates.
		this.serviceRegistry = ApplicationManager.getApplication()
				.getComponent(IServiceRegistry.class);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	protected void performAction(Finding finding, AnActionEvent event) {
		taskExecutor.execute(
				new OpenFindingInBrowserTask(serviceRegistry, finding));
	}

}

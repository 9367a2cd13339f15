/*
 * Opens the file in the action's data context in the browser by handing an
 * OpenResourceInBrowserTask to the shared task executor. The service registry and executor are
 * looked up once from the application component when the action is built, then reused for every
 * invocation.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.mappings.tasks.OpenResourceInBrowserTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.util.ui.MessageBundleAction;

import icons.MelnevoIcons;

/**
 * Action that opens the selected file in the user's browser.
 */
@SuppressWarnings("ComponentNotRegistered")
public class OpenInBrowserAction extends MessageBundleAction {

    private final IServiceRegistry serviceRegistry;

    private final ITaskExecutor taskExecutor;

    public OpenInBrowserAction() {
        super(OpenInBrowserAction.class, MelnevoIcons.Actions.OPEN_IN_BROWSER);
        this.serviceRegistry = ApplicationManager
                .getApplication().getComponent(IServiceRegistry.class);
        this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
    }

    @Override
    public void actionPerformed(AnActionEvent event) {
        VirtualFile file = LangDataKeys.VIRTUAL_FILE.getData(event.getDataContext());
        // Nothing happens when there is no file in context or the file lies outside the event's
        // project, and no message is shown.
        if (file != null && IntellijResource.belongsToProject(file, event.getProject())) {
            taskExecutor.execute(new OpenResourceInBrowserTask(serviceRegistry, new IntellijResource(file, event.getProject())));
        }
    }
}

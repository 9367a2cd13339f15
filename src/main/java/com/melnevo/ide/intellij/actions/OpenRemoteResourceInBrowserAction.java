/*
 * Opens a selected remote resource reference in the browser by running
 * OpenRemoteResourceInBrowserTask through the shared task executor. SelectedItemActionBase hides
 * the action unless the selected item adapts to RemoteResourceReference, and it calls
 * performAction only with such an item.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.melnevo.ide.commons.mappings.tasks.OpenRemoteResourceInBrowserTask;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;

/**
 * Action that opens the selected {@link RemoteResourceReference} in the user's browser.
 */
@SuppressWarnings("ComponentNotRegistered")
public class OpenRemoteResourceInBrowserAction extends SelectedItemActionBase<RemoteResourceReference> {

    private final IServiceRegistry serviceRegistry;

    private final ITaskExecutor taskExecutor;

    public OpenRemoteResourceInBrowserAction() {
        super(OpenRemoteResourceInBrowserAction.class, RemoteResourceReference.class);
        this.serviceRegistry = ApplicationManager.getApplication()
                .getComponent(IServiceRegistry.class);
        // Resolved once at construction from the registry component and reused for every click.
        this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
    }

    @Override
    protected void performAction(RemoteResourceReference remoteResource, AnActionEvent event) {
        taskExecutor.execute(new OpenRemoteResourceInBrowserTask(serviceRegistry, remoteResource));
    }
}

/*
 * Opens the IDE settings dialog on the Melnevo server settings page for the triggering event's
 * project; as a DumbAware action it stays available while the IDE is indexing.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAware;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;
import com.melnevo.ide.intellij.util.ui.MessageBundleAction;

/**
 * Action that allows the user to configure Melnevo servers.
 */
public class ConfigurePluginAction extends MessageBundleAction implements DumbAware {

    public ConfigurePluginAction() {
        super(ConfigurePluginAction.class);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), MelnevoSettingsPage.class);
    }
}

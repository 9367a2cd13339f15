/*
 * Connects the MappingList form to the IDE settings dialog. The page reports the form's modified
 * flag and hands out its component. On apply it copies the selected server, project, enabled flag
 * and mappings into a new IDEProjectSettings, which is stored later inside a write action.
 */
package com.melnevo.ide.intellij.mappings.settings;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.intellij.model.IntellijIDEProject;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Creates the settings user interface to manage the mappings between melnevo and local prefixes. */
public class MappingSettingsPage implements Configurable {

    private MappingList mappingList;
    private final Project project;
    private final IIDEProjectSettingsService projectSettingsService;

    public MappingSettingsPage(@NotNull Project project) {
        this.project = project;
        // The MappingList constructor already fills the form from the stored settings, so the page
        // shows them without an early reset.
        this.mappingList = new MappingList(project);
        this.projectSettingsService = ApplicationManager.getApplication()
                .getComponent(IServiceRegistry.class).getService(IIDEProjectSettingsService.class);
    }

    private IDEProjectSettings retrieveProjectSettingsFromUI() {
        // Starts from an empty settings object, so only what the form currently holds is saved.
        IDEProjectSettings projectSettings = new IDEProjectSettings();
        projectSettings.setMelnevoServer(mappingList.getSelectedServer());
        projectSettings.setMelnevoProject(mappingList.getSelectedProject());
        projectSettings.setMelnevoEnabled(mappingList.isMelnevoEnabled());
        mappingList.getMappings().forEach(projectSettings::addMapping);
        return projectSettings;
    }

    @Override
    public String getHelpTopic() {
        return null;
    }

    @Override
    public void apply() {
        // Cleared before the save is queued, so the page reads as unmodified even though the write
        // happens later.
        mappingList.setModified(false);
        IDEProjectSettings projectSettings = retrieveProjectSettingsFromUI();
        Application app = ApplicationManager.getApplication();
        // The write is queued onto the event thread with invokeLater, and the settings update runs
        // inside a write action there.
        app.invokeLater(() -> {
            app.runWriteAction(() -> {
                projectSettingsService.updateSettings(new IntellijIDEProject(project), projectSettings);
            });
        });
    }

    @Override
    public String getDisplayName() {
        return MessageBundles.getMessage(this.getClass(), "MappingSettingsPage.displayName");
    }

    @Override
    public boolean isModified() {
        return mappingList.isModified();
    }

    @Override
    public void reset() {
        // Only a modified form is reset: it is cleared and then filled with the stored settings, if
        // there are any.
        if (mappingList.isModified()) {
            // If no settings are stored, prefillUI returns early, so the form stays cleared and
            // the modified flag stays true.
            mappingList.clearUIInputs();
            mappingList.prefillUI();
        }
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        return mappingList.getComponent();
    }
}

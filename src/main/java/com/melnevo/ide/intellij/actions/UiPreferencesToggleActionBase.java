/*
 * Lets toggle actions read and write the project's UiPreferences component without repeating
 * lookup checks. The final isSelected and setSelected resolve the preferences from the event's
 * project and pass them to the abstract hooks that subclasses implement. When the project is
 * missing, is disposed or has no such component, a warning is logged, the toggle reads as off and
 * a change is dropped.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.intellij.UiPreferences;

import java.util.Optional;

import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for toggle actions that want to access their UI preferences.
 */
public abstract class UiPreferencesToggleActionBase extends ToggleAction implements DumbAware {

    private final Logger logger;

    public UiPreferencesToggleActionBase(String text, String description, Icon icon) {
        super(text, description, icon);
        // The logger is named after the concrete subclass, so each warning shows which toggle it
        // came from.
        this.logger = LogManager.getLogger(getClass());
    }

    @Override
    public final boolean isSelected(AnActionEvent e) {
        return getUiPreferences(e)
                .map(this::isSelected)
                .orElse(false);
    }

    /**
     * You can assume that the preferences will always be there.
     */
    protected abstract boolean isSelected(UiPreferences uiPreferences);

    @Override
    public final void setSelected(AnActionEvent e, boolean state) {
        getUiPreferences(e).ifPresent(it -> setSelected(it, state));
    }

    /**
     * You can assume that the preferences will always be there.
     */
    protected abstract void setSelected(UiPreferences uiPreferences, boolean state);

    private Optional<UiPreferences> getUiPreferences(AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            logger.warn("Project is null");
            return Optional.empty();
        } else if (project.isDisposed()) {
            logger.warn("Project {} is already disposed", project);
            return Optional.empty();
        }

        // Preferences are looked up as a project-level component, so each open project keeps its
        // own toggle states.
        UiPreferences preferences = project.getComponent(UiPreferences.class);
        if (preferences == null) {
            logger.warn("Preferences are null for {}", e.getProject());
            return Optional.empty();
        }

        return Optional.of(preferences);
    }
}

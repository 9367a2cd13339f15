/*
 * Wraps a settings update in an invisible background task. run hands the project and settings to
 * the settings service, which caches them, writes them to disk and clears the findings cache.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.TaskBase;

/**
 * Task to persist the given {@link IDEProjectSettings} to the file system.
 */
public class PersistIDEProjectSettingsTask extends TaskBase {

	private final IIDEProject ideProject;

	private final IDEProjectSettings settings;

	private final IIDEProjectSettingsService projectSettingsService;

	public PersistIDEProjectSettingsTask(IServiceRegistry serviceRegistry, IIDEProject ideProject,
                                         IDEProjectSettings settings) {
		// Created with ETaskVisibility.INVISIBLE, unlike PrefixMappingTask, which uses the
		// two-argument TaskBase constructor.
		super(ideProject.getRootDirectory().getPath(), "Saving project settings", ETaskVisibility.INVISIBLE);
		this.ideProject = ideProject;
		this.settings = settings;
		this.projectSettingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
	}

	@Override
	protected void run() {
		projectSettingsService.updateSettings(ideProject, settings);
	}

}

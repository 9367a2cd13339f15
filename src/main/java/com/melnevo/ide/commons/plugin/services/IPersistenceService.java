package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.plugin.IPluginService;

/**
 * Loads and stores the {@link IDEProjectSettings} of IDE projects in the IDE's storage.
 */
public interface IPersistenceService extends IPluginService {

	/** Loads the settings of the given project; gives empty settings if none were stored. */
	IDEProjectSettings loadSettings(IIDEProject ideProject);

	/** Stores the settings of the given project. */
	void persistSettings(IIDEProject ideProject, IDEProjectSettings settings);
}

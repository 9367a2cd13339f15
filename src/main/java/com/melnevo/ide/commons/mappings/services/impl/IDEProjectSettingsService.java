/*
 * Keeps an in-memory copy of each IDE project's settings on top of a persistence service, keyed by
 * the path of the project's root directory. getSettings loads settings from disk the first time a
 * root is asked for. updateSettings replaces the entry, writes it through and clears the findings
 * cache. getMappedResource resolves a resource against its own project's settings by way of
 * getSettings.
 */
package com.melnevo.ide.commons.mappings.services.impl;

import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Persists the project settings to disk and offers a way to read/update the
 * settings.
 */
public class IDEProjectSettingsService implements IIDEProjectSettingsService {

	private final IPersistenceService persistenceManager;

	/**
	 * Settings by root directory path; two project objects with the same root path share one
	 * entry.
	 */
	private final Map<String, IDEProjectSettings> settingsMap;

	private final IFindingsCacheService findingsCache;

	public IDEProjectSettingsService(IPersistenceService persistanceManager, IFindingsCacheService findingsCache) {
		this.persistenceManager = persistanceManager;
		this.findingsCache = findingsCache;
		settingsMap = new HashMap<>();
	}

	@Override
	public IDEProjectSettings getSettings(IIDEProject ideProject) {
		// On a miss the settings are loaded and stored, so later calls for the same root return
		// that instance without reading from disk again.
		String ideProjectKey = ideProject.getRootDirectory().getPath();
		IDEProjectSettings settings = settingsMap.get(ideProjectKey);
		if (settings == null) {
			settings = persistenceManager.loadSettings(ideProject);
			settingsMap.put(ideProjectKey, settings);
		}
		return settings;
	}

	@Override
	public void updateSettings(IIDEProject ideProject, IDEProjectSettings settings) {
		// The map entry is replaced before the write, so getSettings returns the new settings from
		// here on.
		settingsMap.put(ideProject.getRootDirectory().getPath(), settings);

		persistenceManager.persistSettings(ideProject, settings);

		// invalidate cache as settings changes might lead to changes of findings list
		findingsCache.invalidateAll();
	}

	@Override
	public Optional<MappedResource> getMappedResource(IPhysicalResource resource) {
		Optional<IIDEProject> project = resource.getIDEProject();
		if (!project.isPresent()) {
			return Optional.empty();
		}
		// Resources outside any project yield empty above; otherwise the static helper gets both
		// references plus the settings, loaded if not yet cached.
		return IIDEProjectSettingsService.getMappedResource(resource.toReference(),
				project.get().getRootDirectory().toReference(), getSettings(project.get()));
	}

}

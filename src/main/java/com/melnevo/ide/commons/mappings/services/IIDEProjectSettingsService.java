package com.melnevo.ide.commons.mappings.services;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.util.UriPathUtils;

import java.net.URI;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for retrieving a project's settings representing the Melnevo mappings. */
public interface IIDEProjectSettingsService extends IPluginService {

	/**
	 * Loads the {@link IDEProjectSettings} for the given project.
	 */
	IDEProjectSettings getSettings(IIDEProject project);

	/**
	 * Updates the {@link IDEProjectSettings} of the given {@link IIDEProject}.
	 */
	void updateSettings(IIDEProject project, IDEProjectSettings ideProjectSettings);

	/**
	 * Resolves the given <code>uniformPath</code> to a {@link ResourceReference} below the root directory of the given
	 * project. This requires that the given uniform path contains one of the Melnevo prefixes that has a mapping to
	 * a local prefix of this project.
	 */
	static Optional<ResourceReference> resolveUniformPath(IIDEProject ideProject, String uniformPath,
			IDEProjectSettings settings) {
		// No mappings means no uniform path can be placed in the project.
		if (!settings.hasMappings()) {
			return Optional.empty();
		}

		PrefixMapping mapping = settings.findLocalPrefixMapping(uniformPath);
		if (mapping == null) {
			return Optional.empty();
		}

		// The Melnevo prefix plus "/" is stripped and the local prefix put in front, e.g. prefix
		// "ts" to "local" turns "ts/a/B.java" into "local/a/B.java". With an empty Melnevo
		// prefix nothing is stripped.
		String relativePath = FileSystemUtils.concatenatePaths(mapping.getLocalPrefix(),
				StringUtils.stripPrefix(uniformPath, mapping.getMelnevoPrefix() + "/"));
		String relativeUriPath = UriPathUtils.toRelativeUriPath(relativePath);

		// Resolving against the root URI keeps the result below the project root; the path is
		// first turned into a relative URI path so that special characters are encoded.
		URI resource = ideProject.getRootDirectory().toReference().toUri().resolve(relativeUriPath);

		return Optional.of(ResourceReference.forFile(resource));
	}

	/**
	 * Returns the {@link MappedResource} for the given resource in the project and settings. If the given
	 * <code>resourceInProject</code> is not at or below the given <code>project</code> or no mapping could be found,
	 * returns empty.
	 */
	static Optional<MappedResource> getMappedResource(ResourceReference resourceInProject,
			ResourceReference project, IDEProjectSettings settings) {
		// Resources outside the project would give a relative path that no local prefix maps.
		if (!resourceInProject.isAtOrBelow(project)) {
			return Optional.empty();
		}

		String relativeFilePath = ResourceReferenceUtils.create(project, resourceInProject).toString();
		PrefixMapping mapping = settings.findMelnevoPrefixMapping(relativeFilePath);
		if (mapping == null) {
			return Optional.empty();
		}

		// The project name may be null when the settings have none set.
		MappedResource mappedResource = new MappedResource(settings.getMelnevoProject(),
				mapping.makeUniformPath(relativeFilePath));
		return Optional.of(mappedResource);
	}

	/**
	 * Returns the {@link MappedResource} for the given {@link IPhysicalResource}, or empty if no mapping could be
	 * found.
	 */
	Optional<MappedResource> getMappedResource(IPhysicalResource resource);
}

package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

import java.util.Optional;

/**
 * Resolves IDE-independent {@link ResourceReference}s to the resources of the IDE.
 */
public interface IResourceResolutionService extends IPluginService {

	/** Returns the IDE project that contains the referenced resource, if any. */
	Optional<IIDEProject> getContainingProject(ResourceReference resourceReference);

	/** Returns the text contents of the referenced file, or empty if it cannot be read. */
	Optional<String> readContents(ResourceReference resourceReference);

	/** Returns the size of the referenced file in bytes, or -1 if the file is not found. */
	long determineSize(ResourceReference resourceReference);
}

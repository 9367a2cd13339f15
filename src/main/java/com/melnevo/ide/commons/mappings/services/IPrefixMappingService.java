package com.melnevo.ide.commons.mappings.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.plugin.IPluginService;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

/**
 * Service to retrieve any prefix mapping specific information
 */
public interface IPrefixMappingService extends IPluginService {

	/**
	 * Returns the {@link IPhysicalResource}s of the given project that are source files in one of the given
	 * languages.
	 */
	List<IPhysicalResource> getIDESourceFiles(IIDEProject project, Set<ELanguage> languages);
}

package com.melnevo.index.utils;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities related to Melnevo Projects. */
public class ProjectUtils {

	/**
	 * Resolves the project alias from the given project identifier using the
	 * {@link ProjectIndex} and project aliases defined for a project.
	 */
	public static String resolveProjectAlias(String projectName, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
		return resolveProjectAlias(projectName, projectIndex);
	}

	/**
	 * Resolves the project alias from the given project identifier using the
	 * {@link ProjectIndex} and project aliases defined for a project.
	 */
	public static String resolveProjectAlias(String projectName, ProjectIndex projectIndex) throws StorageException {
		// An empty or null alias falls back to the project name, so callers always get a non-empty
		// identifier when the name is non-empty.
		String projectAlias = projectIndex.getProjectWithoutAliasResolution(projectName).getAlias();
		if (StringUtils.isEmpty(projectAlias)) {
			return projectName;
		}
		return projectAlias;
	}
}

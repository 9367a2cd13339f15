package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Common base class for the slides services. */
public abstract class SlideServiceBase extends ApiBase {

	/**
	 * Tries to resolve the project and returns a {@link IStorageInfo} for that
	 * project name.
	 * <p>
	 * Checks if the reading the project is allowed.
	 *
	 * @throws StorageException          thrown when a file could not be read
	 * @throws BadRequestException       thrown when the project cannot be
	 *                                   resolved
	 * @throws UnauthorizedException     thrown when the user is not authorized
	 *                                   to access the project
	 */
	protected IStorageInfo resolveProjectAndReturnLocalStorageInfo(ProjectBranchPath projectBranchPath)
			throws StorageException, BadRequestException, UnauthorizedException {
		// Resolution includes the VIEW permission check, so the returned storage info can only be
		// obtained for readable projects.
		String projectId = resolveProjectAndReturnId(projectBranchPath);
		return getLocalStorageInfo(projectId);
	}

	/**
	 * Resolves the project and returns its id.
	 * <p>
	 * Checks if the reading the project is allowed.
	 *
	 * @throws UnauthorizedException thrown when the user is not authorized to read the project with the given alias.
	 * @throws BadRequestException   thrown when no project is available for the given alias.
	 * @throws StorageException      thrown when accessing the storage fails.
	 */
	protected String resolveProjectAndReturnId(ProjectBranchPath projectBranchPath)
			throws UnauthorizedException, StorageException, BadRequestException {
		String projectOrAlias = projectBranchPath.getProjectOrAlias();
		String resolvedProjectId = ReportUtils.resolveProjectAlias(projectOrAlias,
				getServiceInfo().getRootStorageSystemProvider());
		// An alias that resolves to nothing yields null or empty. This is reported as a bad
		// request rather than a storage error.
		if (resolvedProjectId == null || resolvedProjectId.isEmpty()) {
			throw new BadRequestException("Project " + projectOrAlias + " does not exist.");
		}
		// Throws UnauthorizedException without VIEW permission. This is the per-project check
		// required because the slide endpoints declare no permission.
		getPermissions().checkProjectPermission(resolvedProjectId, EProjectPermission.VIEW);
		return resolvedProjectId;
	}

	/**
	 * Gets a {@link IStorageInfo} for a specific project name.
	 *
	 * @throws StorageException thrown when a file could not be read
	 */
	protected IStorageInfo getLocalStorageInfo(String projectId) throws StorageException {
		// Does not resolve aliases or check permissions. Callers must pass an id already returned
		// by resolveProjectAndReturnId.
		return ReportUtils.createLocalStorageInfo(projectId, getProjectStorageSystem(projectId),
				getGlobalStorageSystem());
	}
}

/*
 * Exposes the project option index through the generic option service, using the project option
 * registry to describe the options. Schema, read and write requests all pass through the same
 * check, which requires the EDIT_PROJECT_OPTION permission on the current project, so read access
 * needs edit rights too. process replaces any non-empty option category with the fixed value "<p>"
 * before delegating to the base class.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Provides a {@link OptionServiceBase} for project options. */
@ASolmeRioService(id = "project-options", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Exposes the project settings as IOptions. The prefix for this option service is the name of the project.")
public class ProjectOptionService extends OptionServiceBase {

	@Override
	protected HttpResult process(HttpQuery query, String optionCategory)
			throws StorageException, ServiceException, InternalServiceException, MethodNotSupportedException {
		// Example: a category of "foo" is sent on as "<p>", while an empty category is passed
		// through unchanged.
		if (!optionCategory.isEmpty()) {
			return super.process(query, "<p>");
		}
		return super.process(query, optionCategory);
	}

	/** Constructor. */
	public ProjectOptionService() {
		// The registry singleton is handed to the base class, which uses it for the option
		// definitions this service works with.
		super(ProjectOptionRegistry.getInstance());
	}

	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query) throws ServiceException, StorageException {
		// This one permission check also guards reads and writes, because both of the other check
		// methods delegate to it.
		getPermissions().checkProjectPermission(EProjectPermission.EDIT_PROJECT_OPTION);
	}

	@Override
	protected void checkReadPermissionsAndPreconditions(String optionCategory, HttpQuery query, String optionName)
			throws ServiceException, StorageException {
		// Reading needs the same edit permission as schema access, not a separate view permission.
		checkSchemaPermissionsAndPreconditions(query);
	}

	@Override
	protected List<String> checkWritePermissionsAndPreconditions(String optionCategory, HttpQuery query,
			String optionName) throws ServiceException, StorageException {
		checkSchemaPermissionsAndPreconditions(query);
		// After the permission check, an empty list is always returned to the base class.
		return Collections.emptyList();
	}

	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		// The index is opened in the current project's scope, which is the store that reads and
		// writes through this service use.
		return openProjectIndex(ProjectOptionIndex.class, null);
	}
}

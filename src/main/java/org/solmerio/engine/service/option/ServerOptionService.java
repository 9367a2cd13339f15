/*
 * Serves the server-wide options through the generic GET/PUT/DELETE handling of OptionServiceBase,
 * backed by the ServerOptionRegistry singleton and a globally opened ServerOptionIndex. The base
 * class calls the hooks here before reading or writing. Schema reads check only the
 * EDIT_SERVER_OPTIONS permission. Reads and writes with a category first require the category to
 * be exactly "server" and then check that same permission.
 */
package org.solmerio.engine.service.option;

import java.util.List;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Exposes the server settings as IOptions.
 * The category for this option service must be 'server'.
 */
@ASolmeRioService(id = "options", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Exposes the server settings as IOptions. The category for this option service must be 'server'.")
@ASolmeRioServiceParameterDoc(name = ServerOptionService.IGNORE_CONFLICTS_WITH_PROJECT_OPTION_NAME,
		description = "Project that will be ignored when checking whether an account can be edited. "
				+ "Defaults to null. Can be disabled completely (i.e. ignore all projects) using the value "
				+ ServerOptionService.DISABLE_PROJECT_CONFLICT_CHECK, required = false)
public class ServerOptionService extends OptionServiceBase {

	/**
	 * Name of the parameter giving the project to ignore when checking for
	 * conflicts. See {@link ServerOptionService#DISABLE_PROJECT_CONFLICT_CHECK}.
	 */
	/* package */ static final String IGNORE_CONFLICTS_WITH_PROJECT_OPTION_NAME = "ignoreConflictsWithProject";

	/**
	 * Value of {@link ServerOptionService#IGNORE_CONFLICTS_WITH_PROJECT_OPTION_NAME}
	 * parameter that ignores all projects when checking for conflicts.
	 */
	/* package */ static final String DISABLE_PROJECT_CONFLICT_CHECK = "##disable##";

	/** Default constructor. */
	public ServerOptionService() {
		// Every instance shares the registry singleton, so all requests see one set of option
		// descriptors.
		super(ServerOptionRegistry.getInstance());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query) throws ServiceException {
		// Reading the option schema requires the edit permission, not a separate read permission.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkReadPermissionsAndPreconditions(String optionCategory,
			HttpQuery query, String optionName) throws ServiceException {
		// The category is checked before the permission, so a wrong category fails with an
		// InternalServiceException even for users who lack the permission.
		checkCategory(optionCategory);
		checkAccessibility();
	}

	/** Check whether the current user may edit the server options. */
	private void checkAccessibility() throws UnauthorizedException {
		// Reads and writes use the same global permission as the schema check.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);
	}

	/** Check whether the given category is correct. */
	private static void checkCategory(String optionCategory) throws InternalServiceException {
		// A case-sensitive exact match: "Server" is rejected. An empty category never reaches
		// here, because the base class serves an empty category as a schema request or rejects it
		// first.
		if (!optionCategory.equals("server")) {
			throw new InternalServiceException(
					"Invalid category name given. Expected: server, but was: " + optionCategory);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> checkWritePermissionsAndPreconditions(String optionCategory, HttpQuery query, String optionName) throws ServiceException {
		checkCategory(optionCategory);
		checkAccessibility();
		// No validation errors are ever reported, so after the checks pass the base class always
		// goes on to store or remove the option.
		return CollectionUtils.emptyList();
	}

	/** {@inheritDoc} */
	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		// Each request opens the global ServerOptionIndex through the inherited openGlobalIndex.
		return openGlobalIndex(ServerOptionIndex.class, null);
	}

}

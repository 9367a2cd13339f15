package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.UserResolvedDashboardTemplateDescriptor;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for managing (i.e. CRUD) of dashboard templates.
 */
@ASolmeRioService(id = "dashboard-templates", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for managing (i.e. CRUD) of dashboard templates."
		+ "The element type managed are DashboardTemplateDescriptor instances.")
public class DashboardTemplateService
		extends ElementListServiceBase<DashboardTemplateDescriptor> {

	/**
	 * Pattern for JSON part which contains the project. This is replaced with a
	 * placeholder.
	 */
	private static final String JSON_PROJECT_PATTERN = "(\"project\":\\s*\")(.*?)(\")";

	/**
	 * Pattern for JSON part which contains the path to be replaced as part of the
	 * project placeholder.
	 */
	private static final String JSON_PATH_PATTERN = "(\"path\":\\s*\")(.*?)(\")";

	/** Index for dashboard templates. */
	private DashboardTemplateIndex dashboardTemplateIndex;

	/** The user name lookup for dashboard template ownership. */
	private UserAliasLookup userAliasLookup;

	/** Constructor. */
	public DashboardTemplateService() {
		super(DashboardTemplateDescriptor.class);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The lookup and index are fetched again on every request, so the helper methods below
		// only work after this method has set them.
		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class, null);

		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected DashboardTemplateDescriptor getElement(String templateName, HttpQuery query) throws StorageException {
		// A missing name gives null, which is returned unchanged; only an existing template is
		// wrapped so its owner is resolved through the alias lookup.
		DashboardTemplateDescriptor template = dashboardTemplateIndex.getValue(templateName);

		if (template != null) {
			return new UserResolvedDashboardTemplateDescriptor(template, userAliasLookup);
		}
		return template;
	}

	/** {@inheritDoc} */
	protected String[] listElementNames() throws StorageException {
		// The keys are returned in whatever order the index gives them.
		return CollectionUtils.toArray(dashboardTemplateIndex.getAllKeys(), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected DashboardTemplateDescriptor[] listElements() throws StorageException {
		return CollectionUtils
				.toArray(UserResolvedDashboardTemplateDescriptor.resolveUsers(
						dashboardTemplateIndex.getAllEntries().extractSecondList(), userAliasLookup),
						DashboardTemplateDescriptor.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(DashboardTemplateDescriptor elementName, HttpQuery query)
			throws StorageException {
		// The element is removed by its qualified name, the same key used by setValue.
		dashboardTemplateIndex.removeValue(elementName.getQualifiedName());
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(DashboardTemplateDescriptor oldElement, DashboardTemplateDescriptor newElement,
			HttpQuery query) throws StorageException {
		// keep the old owner
		newElement.owner = oldElement.owner;

		// replace real project with placeholder before storing
		newElement.descriptorJSON = insertProjectPlaceholders(newElement.descriptorJSON);

		dashboardTemplateIndex.setValue(newElement.getQualifiedName(), newElement);
	}

	/** Inserts the project and path placeholders instead of the real project ids and paths. */
	/* package */ static String insertProjectPlaceholders(String originalDashboardDescription) {
		// The non-greedy group stops at the first closing quote, so only the value is swapped out.
		// For example, "project": "foo" becomes "project": "<PROJECT>" and the spacing after the
		// colon is kept. An escaped quote inside the value would end the match early.
		String newDashboardDescription = originalDashboardDescription.replaceAll(JSON_PROJECT_PATTERN,
				"$1<PROJECT>$3");
		// This runs after the project pass and rewrites every "path" value in the whole JSON
		// string, not only those near a project.
		return newDashboardDescription.replaceAll(JSON_PATH_PATTERN, "$1<PATH>$3");
	}

	/**
	 * A user can edit and delete templates only as owner unless they have
	 * ADMIN_DASHBOARDS permission. All other roles and users may access them.
	 * 
	 * @throws ServiceNotFoundException
	 *             if a user tries to modify a dashboard template that is not owned
	 *             by the user unless ADMIN_DASHBOARDS permission is available.
	 */
	protected void checkPermission(String dashboardTemplateName) throws StorageException, ServiceException {
		// The name is validated first, so a malformed name fails before any index lookup or owner
		// check.
		DashboardService.checkDashboardNameAndReturnOwner(dashboardTemplateName);

		// Holders of ADMIN_DASHBOARDS skip the owner comparison completely.
		if (getPermissions().hasGlobalPermission(EGlobalPermission.ADMIN_DASHBOARDS)) {
			return;
		}

		// A template that does not exist yet passes this check. A non-owner gets a not-found error
		// rather than a permission error.
		DashboardTemplateDescriptor existingElement = dashboardTemplateIndex.getValue(dashboardTemplateName);
		if (existingElement != null && !existingElement.owner.equals(getUser().getUsername())) {
			throw new ServiceNotFoundException(
					"User " + getUser() + " is not owner of template " + existingElement.name);
		}
	}

	/** Modification-related permissions for list action. */
	protected void checkGetAllPermissions() {
		// no permission check required
	}

	/** Modification-related permissions for view. */
	@Override
	protected void checkGetPermissions(DashboardTemplateDescriptor currentValue) {
		// no permission check required
	}

	/** Modification-related permissions for delete operation. */
	@Override
	protected void checkDeletePermissions(DashboardTemplateDescriptor currentValue)
			throws StorageException, ServiceException {
		checkPermission(currentValue.getQualifiedName());
	}

	/** Modification-related permissions for edit operation. */
	@Override
	protected void checkEditPermissions(DashboardTemplateDescriptor currentValue)
			throws StorageException, ServiceException {
		checkPermission(currentValue.getQualifiedName());
	}

	/** Modification-related permissions for create operation. */
	protected void checkCreatePermissions() {
		// no permission check required
	}

	/** Modification-related permissions for create operation. */
	@Override
	protected void createPermissions(DashboardTemplateDescriptor newElement) {
		// no permissions to create
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(DashboardTemplateDescriptor newElement, HttpQuery query)
			throws StorageException {
		// set owner
		newElement.owner = getUser().getUsername();

		// replace real project with placeholder before storing
		newElement.descriptorJSON = insertProjectPlaceholders(newElement.descriptorJSON);

		// This uses the same key and the same placeholder rewrite as updateElement, so creating
		// under an existing name replaces that entry.
		dashboardTemplateIndex.setValue(newElement.getQualifiedName(), newElement);
	}

}

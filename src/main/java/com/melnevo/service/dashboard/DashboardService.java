package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.UserResolvedDashboardDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for managing (i.e. CRUD) of dashboard descriptions. */
@ASolmeRioService(id = "dashboards", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for managing (i.e. CRUD) of dashboard descriptions. The element type managed are "
		+ "DashboardDescriptor"
		+ " instances. Note that for PUT operations the user transmitted as part of the dashboard description will be replaced by the user performing the query.")
public class DashboardService extends ElementListServiceBase<DashboardDescriptor> {

	/** The dashboard index to edit. */
	private DashboardIndex dashboardIndex;

	/** User lookup table. */
	private UserAliasLookup userAliasLookup;

	/** The mapping from projects to dashboard names. */
	private ProjectDashboardsMappingIndex projectDashboardMappingIndex;

	/** The project to restrict the listed dashboards to, or null for all. */
	private String project;

	/** Creates {@link DashboardService} instance. */
	public DashboardService() {
		super(DashboardDescriptor.class);
	}

	/**
	 * Opens index and delegates to the super service.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
		project = query.getStringParameter("project");
		projectDashboardMappingIndex = openGlobalIndex(ProjectDashboardsMappingIndex.class, null);
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected DashboardDescriptor getElement(String elementName, HttpQuery query)
			throws StorageException, ServiceException {
		// ensures the name is qualified with an owner
		checkDashboardNameAndReturnOwner(elementName);

		DashboardDescriptor dashboard = dashboardIndex.getDashboard(elementName);
		if (dashboard != null) {
			DashboardServiceBase.checkDashboardAccess(dashboard, getPermissions(), getUser(),
					EDashboardAccessRight.READ);
			dashboard = new UserResolvedDashboardDescriptor(dashboard, getPermissions(), getUser(), userAliasLookup);
		}

		return dashboard;
	}

	/** Returns the qualified names of all dashboards the user may read. */
	protected String[] listElementNames() throws StorageException {
		List<String> names = new ArrayList<>();
		for (DashboardDescriptor dashboard : listElements()) {
			names.add(dashboard.getQualifiedName());
		}
		return CollectionUtils.toArray(names, String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected DashboardDescriptor[] listElements() throws StorageException {
		List<DashboardDescriptor> dashboards = loadUserFilteredDashboards();

		return CollectionUtils.toArray(
				UserResolvedDashboardDescriptor.resolveUsers(dashboards, getPermissions(), getUser(), userAliasLookup),
				DashboardDescriptor.class);
	}

	/**
	 * Load only the dashboards the current user has access to read.
	 */
	private List<DashboardDescriptor> loadUserFilteredDashboards() throws StorageException {
		List<DashboardDescriptor> dashboards;
		if (project != null) {
			Set<String> relevantDashboardNames = projectDashboardMappingIndex.getDashboardsForProject(project);
			dashboards = dashboardIndex.getDashboards(relevantDashboardNames);
		} else {
			dashboards = dashboardIndex.getAllDashboards().extractSecondList();
		}

		dashboards.removeIf(dashboard -> {
			try {
				return !DashboardServiceBase.mayAccessDashboard(dashboard, getPermissions(), getUser(),
						EDashboardAccessRight.READ);
			} catch (StorageException e) {
				getLogger().error("Error trying to check access rights for dashboard " + dashboard.getQualifiedName(),
						e);
				return true;
			}
		});
		return dashboards;
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(DashboardDescriptor dashboard, HttpQuery query)
			throws StorageException, ServiceException {
		String qualifiedDashboardName = getElementName(query);
		checkDashboardNameAndReturnOwner(qualifiedDashboardName);
		DashboardServiceBase.checkDashboardAccess(dashboard, getPermissions(), getUser(),
				EDashboardAccessRight.READ_WRITE);

		DashboardUtils.removeDashboardFromIndexes(qualifiedDashboardName, dashboardIndex, projectDashboardMappingIndex);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(DashboardDescriptor existingDashboard, DashboardDescriptor newDashboard,
			HttpQuery query) throws StorageException, BadRequestException {
		newDashboard.author = getUser().getUsername();
		String qualifiedName = getElementName(query);

		if (!existingDashboard.owner.equals(newDashboard.owner)) {
			throw new BadRequestException("Owner name '" + newDashboard.owner
					+ "' of dashboard inconsistent with name of the URL '" + query.getTarget() + "'.");
		}

		DashboardUtils.storeDashboardInIndexes(qualifiedName, newDashboard, dashboardIndex,
				projectDashboardMappingIndex, Optional.of(existingDashboard), getLogger());
	}

	/**
	 * Verifies that the dashboard element name adheres to the format
	 * username/param.id and returns the username part.
	 */
	public static String checkDashboardNameAndReturnOwner(String elementName) throws AssertionError {
		CCSMAssert.isTrue(elementName.contains("/"),
				"Expecting qualified name separator in dashboard name " + "'" + elementName + "'");

		return elementName.split("/", 2)[0];
	}

	/** Checks if the user is allowed to list all dashboards. */
	protected void checkGetAllPermissions() {
		// anybody may list dashboards; the list is filtered by read access
	}

	/**
	 * Checks if the current user may see the dashboard of the given name.
	 */
	@Override
	protected void checkGetPermissions(DashboardDescriptor currentValue) throws StorageException, ServiceException {
		DashboardServiceBase.checkDashboardAccess(currentValue, getPermissions(), getUser(),
				EDashboardAccessRight.READ);
	}

	/**
	 * Checks if the user is allowed to delete the dashboard of the given name.
	 */
	@Override
	protected void checkDeletePermissions(DashboardDescriptor currentValue) throws StorageException, ServiceException {
		DashboardServiceBase.checkDashboardAccess(currentValue, getPermissions(), getUser(),
				EDashboardAccessRight.READ_WRITE);
	}

	/**
	 * Checks if the user is allowed to edit the dashboard of the given name.
	 */
	@Override
	protected void checkEditPermissions(DashboardDescriptor currentValue) throws StorageException, ServiceException {
		DashboardServiceBase.checkDashboardAccess(currentValue, getPermissions(), getUser(),
				EDashboardAccessRight.READ_WRITE);
	}

	/** Checks if the user may create new elements. */
	protected void checkCreatePermissions() {
		// any user may add a dashboard
	}

	/** Creates no extra permissions for a new dashboard. */
	@Override
	protected void createPermissions(DashboardDescriptor newElement) {
	}

	/** Creates new dashboard in the list of {@link DashboardDescriptor}s. */
	@Override
	protected void createElement(DashboardDescriptor newElement, HttpQuery query)
			throws StorageException, BadRequestException {
		newElement.author = getUser().getUsername();
		if (StringUtils.isEmpty(newElement.owner)) {
			throw new BadRequestException("Dashboard owner can't be empty.");
		}
		// only admins are permitted to create dashboards for other owners
		if (!getPermissions().hasAdminDashboardAccess() && !newElement.owner.equals(getUser().getUsername())) {
			throw new BadRequestException(
					"Dashboard owner '" + newElement.owner + "' does not match the current user.");
		}
		DashboardUtils.storeDashboardInIndexes(newElement.getQualifiedName(), newElement, dashboardIndex,
				projectDashboardMappingIndex, Optional.empty(), getLogger());
	}
}

package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.data.User;

/** Common base class for dashboard-related services */
public abstract class DashboardServiceBase extends SolmeRioServiceBase {

	/** Open the dashboard index and return it. */
	protected DashboardIndex openDashboardIndex() throws StorageException {
		return openGlobalIndex(DashboardIndex.class, null);
	}

	/**
	 * Checks if the current user may access the given dashboard. The user has
	 * access rights if he has admin dashboard access or the dashboard grants the
	 * requested access to him.
	 * <p>
	 * If the user has not sufficient rights, an {@link UnauthorizedException} is
	 * thrown.
	 *
	 * @param accessRight requested access rights
	 */
	protected void checkDashboardAccess(DashboardDescriptor dashboard, EDashboardAccessRight accessRight)
			throws ServiceException, StorageException {
		checkDashboardAccess(dashboard, getPermissions(), getUser(), accessRight);
	}

	/**
	 * Checks if the given user may access the given dashboard with the requested
	 * rights.
	 */
	public static boolean mayAccessDashboard(DashboardDescriptor dashboard, ServicePermissions permissions, User user,
			EDashboardAccessRight accessRight) throws StorageException {
		return permissions.hasAdminDashboardAccess() || dashboard.mayBeAccessedBy(user, permissions, accessRight);
	}

	/**
	 * Throws an {@link UnauthorizedException} if the given user may not access the
	 * given dashboard with the requested rights.
	 */
	public static void checkDashboardAccess(DashboardDescriptor dashboard, ServicePermissions permissions, User user,
			EDashboardAccessRight accessRight) throws ServiceException, StorageException {
		if (permissions.hasAdminDashboardAccess()) {
			return;
		}
		if (!mayAccessDashboard(dashboard, permissions, user, accessRight)) {
			throw new UnauthorizedException("User " + user + " has no sufficient access rights for dashboard "
					+ dashboard.name + ". Required: " + accessRight);
		}
	}

	/** Open the dashboard template index and return it. */
	protected DashboardTemplateIndex openDashboardTemplateIndex() throws StorageException {
		return openGlobalIndex(DashboardTemplateIndex.class, null);
	}
}

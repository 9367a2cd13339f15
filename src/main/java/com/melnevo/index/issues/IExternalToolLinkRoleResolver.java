package com.melnevo.index.issues;

import com.melnevo.index.issues.model.ExternalToolLinkRole;

import java.util.List;

import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * {@link BugTrackerManager} implement this interface if they can resolve {@link ExternalToolLinkRole}s of their issue
 * connector. This is required for supporting issue connectors in the issue resolution dialog.
 */
public interface IExternalToolLinkRoleResolver {

	/** @return the resolved {@link ExternalToolLinkRole}s. */
	List<ExternalToolLinkRole> loadLinkRoles() throws ServiceCallException;
}

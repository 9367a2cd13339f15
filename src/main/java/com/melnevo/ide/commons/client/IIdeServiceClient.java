package com.melnevo.ide.commons.client;

import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;

/**
 * An interface for the most important methods that can be executed on a MelnevoService.
 */
public interface IIdeServiceClient {

	/**
	 * Calculates the project mappings for the given paths. Returns no mappings by default.
	 */
	default ProjectMapping[] calculateProjectMappings(ServerDetails details, List<String> uniformPaths,
													  String projectIDOrAlias, String branchName)
			throws ServiceCallException {
		// Implementations without mapping support get this empty array rather than null, so
		// callers can iterate over the result without a null check.
		return new ProjectMapping[0];
	}

	BranchesInfo getBranches(String projectId, ServerDetails details) throws ServiceCallException;

	String getSourceCode(CommitDescriptor commit, String uniformPath, String projectId,
						 ServerDetails details) throws ServiceCallException;

	/**
	 * Unlike getFindingsRecursive, the commit comes before the flag and the details here, so calls
	 * to the two methods cannot simply be swapped.
	 */
	FindingsWithCount getFindings(String uniformPath, String projectId, String baseline, CommitDescriptor commit,
								  boolean includeChangedCodeFindings, ServerDetails details) throws ServiceCallException;

	/**
	 * Note the different parameter order: the commit comes last.
	 */
	FindingsWithCount getFindingsRecursive(String uniformPath, String projectId, String baseline,
										   boolean includeChangedCodeFindings, ServerDetails details, CommitDescriptor commit)
			throws ServiceCallException;

	String addFindingBlacklistInfo(String projectId, FindingBlacklistInfo findingBlacklistInfo, String branchName,
								   ServerDetails details) throws ServiceCallException;

	/**
	 * IdeServiceClient.canConnect treats a null result as the server being unreachable.
	 */
	String[] getProjectList(ServerDetails details) throws ServiceCallException;

	/**
	 * Gets the legacy API version information.
	 */
	ServiceApiInfo getLegacyServiceAPIInfo(ServerDetails details) throws ServiceCallException;

	/**
	 * Gets the API version information. Note that this may return null for servers that do not expose this
	 * endpoint.
	 */
	com.melnevo.commons.ServiceApiInfo getServiceAPIInfo(ServerDetails details) throws ServiceCallException;

	/**
	 * Returns all file extensions which are supported by the analysis. Returns an empty set for servers with an older
	 * API version.
	 */
	Set<String> getFileExtensionsForProject(String projectId, ServerDetails details) throws ServiceCallException;
}

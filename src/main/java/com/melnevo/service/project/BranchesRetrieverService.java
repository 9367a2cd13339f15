/*
 * Lists the branches of a version-control repository described in a posted project configuration,
 * for users allowed to configure projects. process parses the configuration and takes its first
 * connector. It looks up the external credentials named by that connector's "Account" option and
 * passes both to getRepositoryBranches. That method maps the connector type string
 * case-insensitively to an ERepositoryConnector, asks BranchesRetrieverFactory for a matching
 * IBranchRetriever and serializes the branches it fetches. Storage failures are reported as bad
 * requests.
 */
package com.melnevo.service.project;

import com.melnevo.index.repository.BranchesRetrieverFactory;
import com.melnevo.index.repository.IBranchRetriever;

import org.apache.commons.lang3.EnumUtils;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides all branches of a given Version Control Connector
 */
@ASolmeRioService(id = BranchesRetrieverService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns list of all branches for a given VCS connector")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "List of all VCS branches", description = "Expects repository URL & access credentials")
public class BranchesRetrieverService extends SolmeRioServiceBase {

	/**
	 * Also used as the id in the service annotation, so the registered name and this constant
	 * cannot drift apart.
	 */
	public static final String SERVICE_NAME = "branches-retriever";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		getPermissions().checkConfigureProjects();
		ProjectConfiguration configuration = parseObjectFromHttp(query, ProjectConfiguration.class);
		// Only the first connector of the posted configuration is used; any further connectors are
		// ignored.
		ConnectorConfiguration connectorConfiguration = configuration.getConnectors().get(0);
		try {
			ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);
			// The value of the "Account" option is the key into the credentials index, and the
			// looked-up account is passed on without a null check.
			ExternalCredentials account = externalCredentialsIndex
					.getExternalCredentials(connectorConfiguration.getOptionValue("Account"));
			return getRepositoryBranches(account, connectorConfiguration, query);
		} catch (StorageException e) {
			// Storage failures while reading credentials or fetching branches are reported as a
			// bad request that carries the storage message.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	private HttpResult getRepositoryBranches(ExternalCredentials account, ConnectorConfiguration connectorConfiguration,
			HttpQuery query) throws ServiceException, StorageException {
		String type = connectorConfiguration.getType();
		// getEnumIgnoreCase matches regardless of letter case and returns null for an unknown or
		// null type. That null is still handed to the factory together with the raw type string.
		ERepositoryConnector connector = EnumUtils.getEnumIgnoreCase(ERepositoryConnector.class, type);
		IBranchRetriever branchRetriever = new BranchesRetrieverFactory()
				.getBranchRetriever(connectorConfiguration, connector, type, getGlobalStorageSystem(), getLogger());

		// A null retriever means the factory has nothing for this connector type, and the raw type
		// string is echoed in the error.
		if (branchRetriever == null) {
			throw new BadRequestException("Unsupported Version Control System: " + type);
		}
		// The retriever gets the same credentials and connector configuration, and its branch list
		// is serialized as returned.
		return serializeObjectToHttp(branchRetriever.fetchBranches(account, connectorConfiguration), query);
	}

}

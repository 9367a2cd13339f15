/*
 * Validates a connector configuration sent with PUT and reports a validation failure as a
 * plain-text message rather than an error status. process checks the method and the
 * project-configuration permission, then parses the body. It builds a
 * ConfigurationInitializationContext for the current user, with the global storage system and the
 * external credentials index as credentials provider, and lets ConnectorUtils load and validate
 * the connector. A ProjectConfigurationException is logged and its message returned; otherwise the
 * success result is returned.
 */
package com.melnevo.service.project;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Validates a connector configuration.
 */
@ASolmeRioService(id = "validate-connector", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for validating connector descriptors.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success' or an error message.", description = "Expects the connector validation as payload. (java type ConnectorConfiguration).")
public class ConnectorValidationService extends SolmeRioServiceBase {

	/** {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method is checked before the permission, so a wrong method fails even for users
		// allowed to configure projects.
		query.checkMethod(EHttpMethod.PUT);
		getPermissions().checkConfigureProjects();
		ConnectorConfiguration config = parseObjectFromHttpWithNullCheck(query, ConnectorConfiguration.class);
		try {
			SchemaAwareStorageSystem global = getGlobalStorageSystem();
			// A new context is built per request and carries the current user's name and the
			// PROJECT_CREATION reason.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(
					Optional.of(getUser().getUsername()), global,
					(IExternalCredentialsProvider) global.openGlobalIndex(ExternalCredentialsIndex.class, null),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

			ConnectorUtils.loadAndValidateConnector(config, context, null);
		} catch (ProjectConfigurationException e) {
			// The failure is logged with its stack trace, while the caller only receives the
			// message text. A StorageException is not caught here and propagates.
			LOGGER.warn("Validation failed: " + e.getMessage(), e);
			return new HttpResult(EMimeType.PLAIN, e.getMessage());
		}

		// Reached only when loading and validation threw nothing.
		return createSuccessResult();
	}

}

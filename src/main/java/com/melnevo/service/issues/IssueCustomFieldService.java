/*
 * Loads an issue-tracker connector from a configuration in a PUT body and asks it for its custom
 * fields. The caller needs project-configuration permission. Each outcome — wrong method, a
 * connector that is not a bug tracker, any of the caught failures, or success — is returned as a
 * serialized IssueCustomFieldResult rather than thrown. Failures carry only a message text.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueCustomFieldResult;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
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

/**
 * Service to access the custom fields provided by issue trackers.
 */
@ASolmeRioService(id = "issue-custom-fields", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Provides access to the custom fields provided by issue trackers.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "IssueCustomFieldResult", description = "Returns the list of all available custom fields")
public class IssueCustomFieldService extends SolmeRioServiceBase {

	private static final String ERROR_MESSAGE = "Error while fetching custom fields from issue tracker";

	@Override
	public HttpResult process(HttpQuery query) {
		// A method other than PUT gets an error result naming the method instead of an exception.
		if (query.getMethod() != EHttpMethod.PUT) {
			return serializeObjectToHttp(
					new IssueCustomFieldResult("Method not supported: " + query.getMethod().name()), query);
		}
		try {
			getPermissions().checkConfigureProjects();

			ConnectorConfiguration connectorConfiguration = parseObjectFromHttpWithNullCheck(query,
					ConnectorConfiguration.class);
			SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
			// The connector is built with a context made of the global storage system and its
			// external credentials index; the third argument is passed as null.
			ConnectorDescriptorBase connector = ConnectorUtils.loadConnector(connectorConfiguration,
					new ConfigurationInitializationContext(globalStorageSystem, globalStorageSystem
							.openGlobalIndex(ExternalCredentialsIndex.class, null)),
					null);
			// A connector that is not a bug-tracker connector gets an error result naming it,
			// since only that type offers fetchCustomFields.
			if (!(connector instanceof BugTrackerConnectorDescriptorBase)) {
				return serializeObjectToHttp(new IssueCustomFieldResult(
								"Service called with invalid connector descriptor: " + connector.getName()),
						query);
			}
			return serializeObjectToHttp(new IssueCustomFieldResult(
							((BugTrackerConnectorDescriptorBase) connector).fetchCustomFields()), query);
		} catch (ProjectConfigurationException | ServiceException | StorageException | IOException
				| URISyntaxException | BugTrackerException e) {
			// The failure is logged with its exception, and the reply text is ERROR_MESSAGE, a
			// colon, a line break and the exception message.
			getLogger().error(ERROR_MESSAGE, e);
			return serializeObjectToHttp(
					new IssueCustomFieldResult(ERROR_MESSAGE + ":\n" + e.getMessage()), query);
		}
	}

}

/*
 * Describes how the TFS work item connector is configured and checked. User-facing settings are
 * held in annotated fields and copied into block parameters for the TfsWorkItemSynchronizer
 * processor, which getIssueSynchronizerClass names. validateAccountDetails checks a URL and
 * credentials by making one REST request.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TimeoutRetryInterceptor;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link IConnectorDescriptor} for {@link TfsWorkItemSynchronizer}.
 */
public class TfsWorkItemTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	@ConfigExposed(name = "Areas", visibility = EConfigVisibility.ADVANCED, description = "The areas to extract work items from (full area paths).")
	private List<String> areas = CollectionUtils.emptyList();

	@ConfigExposed(name = "Include Sub-Areas", visibility = EConfigVisibility.ADVANCED, description = "If checked, issues from sub-areas are retrieved as well, otherwise just issues exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	@ConfigExposed(name = "Item Types", visibility = EConfigVisibility.ADVANCED, description = "The types of work items to retrieve. Leave empty for all item types.")
	private List<String> itemTypes = CollectionUtils.emptyList();

	@ConfigExposed(name = "Closed states", visibility = EConfigVisibility.ADVANCED, description = "If a work item is in one of the following states it is considered a closed.")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	@ConfigExposed(name = "Retrieve history", visibility = EConfigVisibility.ADVANCED, description = "If checked, the full history of a work item is retrieved. This can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	@ConfigExposed(name = "Retrive parent links", visibility = EConfigVisibility.ADVANCED, description = "If checked, any parent relationship will be retrieved. This can lead to more load on the TFS-Server.")
	private boolean includeLinks = false;

	@ConfigExposed(name = "Number of retries", visibility = EConfigVisibility.EXPERT, description = "How often to retry requests to the TFS with exponential backoff "
			+ "in case of a timeout. This is helpful if you have an unstable network connection or the TFS is throttling your requests. "
			+ "Setting this to 0 will disable retrying completely.")
	private int numberOfTimeoutRetries = 0;

	@ConfigExposed(name = "Initial retry delay (seconds)", visibility = EConfigVisibility.EXPERT, description = "How long to wait after a timeout to retry the request to the TFS. "
			+ "Successive retries are delayed with an exponential backoff (i.e. the delay increases with each retry).")
	private int initialRetryDelayInSeconds = 5;

	public TfsWorkItemTrackerConnectorDescriptor() {
		// Passes null credentials on to the base class.
		this(null);
	}

	public TfsWorkItemTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.TFS, credentials);
		// A reference such as "WI#123" matches, and the group captures "123".
		this.crIssuePattern = "WI#(\\d+)";
		// Field initializers run before this constructor body, so the defaults above are already
		// set when autoExpose is called.
		autoExpose();
	}

	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) {
		// Each key is the synchronizer's parameter name and attribute name joined by a dot, such
		// as "area" and "path" for addAreaPath. Renaming either side breaks the link between them.
		triggerBuilder.addBlockParameters("area.path", areas);
		triggerBuilder.addBlockParameters("item-type.value", itemTypes);
		triggerBuilder.addBlockParameters("closedStates.state", closedStates);
		// Booleans are passed as the strings "true" or "false".
		triggerBuilder.addBlockParameter("history.include", String.valueOf(includeHistory));
		triggerBuilder.addBlockParameter("sub-areas.include", String.valueOf(includeSubAreas));
		triggerBuilder.addBlockParameter("links.include", String.valueOf(includeLinks));
		triggerBuilder.addBlockParameter("timeout-retry-attempts.number", String.valueOf(numberOfTimeoutRetries));
		triggerBuilder.addBlockParameter("timeout-retry-initial-delay.seconds",
				String.valueOf(initialRetryDelayInSeconds));
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return TfsWorkItemSynchronizer.class;
	}

	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			// Requests the field definitions, which is also the first REST call that init makes in
			// the synchronizer, so success here means the same URL and credentials work for that
			// call. No retry policy is used.
			IWorkItemRestClient workItemRestClient = new TfsHttpConnection(new URI(url), username, password,
					TimeoutRetryInterceptor.TimeoutRetryPolicy.NO_RETRY_POLICY).createWorkItemRestClient();
			RestClientUtils.execute(workItemRestClient.getFieldDefinitions());
		} catch (URISyntaxException e) {
			// A malformed URL is reported separately from connection failures, with the parser's
			// message added.
			throw new ConnectorValidationException("Invalid URI: " + url + ". " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ConnectorValidationException(
					"Could not connect to TFS server. Either invalid URL or invalid credentials used.", e);
		}
	}
}

/*
 * Describes a TFS work item connector. It holds user-editable settings for area paths, a sub-area
 * flag, item types, closed states, history retrieval and parent links, and checks that those
 * values can go into a WIQL query. At project creation it adds a work item cleanup index after the
 * base setup, and hands each setting to the issue tracker trigger under the parameter names that
 * TfsWorkItemSynchronizerBase reads. It also maps the trigger's generic index names to names
 * derived from the connector identifier.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.core.tfs.SimpleWIQLBuilder;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Connector descriptor for TFS work items. */
public class TfsWorkItemTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** The policy to use for timeouts */
	private final TimeoutRetryPolicy timeoutRetryPolicy;

	@ConfigExposed(name = "Areas", visibility = EConfigVisibility.ADVANCED, //
			description = "The areas to extract work items from (full area paths).")
	private List<String> areas = CollectionUtils.emptyList();

	@ConfigExposed(name = "Include Sub-Areas", visibility = EConfigVisibility.ADVANCED, //
			description = "If checked, issues from sub-areas are retrieved as well, otherwise just issues exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	@ConfigExposed(name = "Item Types", visibility = EConfigVisibility.ADVANCED, //
			description = "The types of work items to retrieve as a comma-separated list. Leave empty for all item types.")
	private List<String> itemTypes = CollectionUtils.emptyList();

	/**
	 * The synchronizer marks an issue closed only when its status string is an exact member of
	 * this set, so "Done" counts but "done" does not.
	 */
	@ConfigExposed(name = "Closed states", visibility = EConfigVisibility.ADVANCED, //
			description = "If a work item is in one of the following states it is considered a closed.")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	/**
	 * When false, the synchronizer converts only each item's current version, and only if it
	 * changed after the last scan. When true, it fetches every revision of each item.
	 */
	@ConfigExposed(name = "Retrieve history", visibility = EConfigVisibility.ADVANCED, //
			description = "If checked, the full history of a work item is retrieved. This can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	/**
	 * Unlike the other settings, this one is passed under the literal key "include-links" rather
	 * than a shared constant.
	 */
	@ConfigExposed(name = "Retrieve parent links", visibility = EConfigVisibility.ADVANCED, //
			description = "If checked, any parent relationship will be retrieved. This can lead to more load on the TFS-Server.")
	private boolean includeLinks = false;

	/** Constructor using the system default timeout retry policy. */
	public TfsWorkItemTrackerConnectorDescriptor() {
		super(EIssueTracker.TFS);
		// This policy is also the one used later by validateAccountDetails for the credential
		// check.
		this.timeoutRetryPolicy = TimeoutRetryPolicy.SYSTEM_DEFAULT;
		// The capturing group takes the digits after WI#, so commit text "WI#42 fix" yields 42.
		this.crIssueInCommitPattern = "WI#(\\d+)";
		// This runs last, so exposure sees the pattern and timeout policy assigned above.
		this.autoExpose();
	}

	/**
	 * Constructor with default values
	 *
	 * @param timeoutRetryPolicy
	 *            for the TFS connection
	 */
	public TfsWorkItemTrackerConnectorDescriptor(AccountCredentials credentials, TimeoutRetryPolicy timeoutRetryPolicy) {
		super(EIssueTracker.TFS, credentials);
		this.timeoutRetryPolicy = timeoutRetryPolicy;
		this.crIssueInCommitPattern = "WI#(\\d+)";
		this.autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		// The name comes from the same helper used in the rename below, so the trigger's
		// "work-item-cleanup-index" resolves to this index.
		proxy.createProjectIndex(WorkItemCleanupIndex.class, WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return TfsWorkItemSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// Base parameters are added first; the TFS-specific ones below extend them.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// Lists are sent as block parameters, and booleans are sent as "true"/"false" strings that
		// the synchronizer reads into its boolean step parameters.
		issueTrackerTriggerBuilder.addBlockParameters(TfsWorkItemSynchronizerBase.AREA_PARAMETER, areas);
		issueTrackerTriggerBuilder.addBlockParameters(TfsWorkItemSynchronizerBase.ITEM_TYPE_PARAMETER, itemTypes);
		issueTrackerTriggerBuilder.addBlockParameters(TfsWorkItemSynchronizerBase.CLOSED_STATE_PARAMETER, closedStates);
		issueTrackerTriggerBuilder.addBlockParameter(TfsWorkItemSynchronizerBase.INCLUDE_HISTORY_PARAMETER, String.valueOf(includeHistory));
		issueTrackerTriggerBuilder.addBlockParameter(TfsWorkItemSynchronizerBase.INCLUDE_SUB_AREAS_PARAMETER, String.valueOf(includeSubAreas));
		issueTrackerTriggerBuilder.addBlockParameter("include-links", String.valueOf(includeLinks));

		// Each rename derives the index name from the connector identifier, so each connector gets
		// its own set of index names.
		issueTrackerTriggerBuilder.renameIndex("temp-spec-items", TempWorkItemIndex.getIndexNameForRepository(getConnectorIdentifier()));
		issueTrackerTriggerBuilder.renameIndex("single-specitemchanges", SpecItemChangesIndex.getIndexNameForRepository(getConnectorIdentifier()));
		issueTrackerTriggerBuilder.renameIndex("work-item-cleanup-index", WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// This runs only if the base validation did not throw.
		validateWiqlValues();
	}

	private void validateWiqlValues() throws ConnectorValidationException {
		// Entries from all three lists are collected before throwing, so a single exception names
		// every rejected value at once. Empty lists add nothing and pass.
		Collection<String> invalidValues = new ArrayList<>();
		closedStates.stream().filter(value -> !SimpleWIQLBuilder.isValueValidForQuery(value))
				.forEach(invalidValues::add);
		itemTypes.stream().filter(value -> !SimpleWIQLBuilder.isValueValidForQuery(value)).forEach(invalidValues::add);
		areas.stream().filter(value -> !SimpleWIQLBuilder.isValueValidForQuery(value)).forEach(invalidValues::add);

		if (!invalidValues.isEmpty()) {
			throw new ConnectorValidationException(
					"The following values may not be used in a query, as they contain ' or \": " + invalidValues);
		}
	}

	/**
	 * Overriding with an empty body skips the base HTTP check. Connectivity is instead exercised
	 * by validateAccountDetails through an actual work item request.
	 */
	@Override
	protected void validateHttpConnection(String url) {
		// Intentionally empty: no HTTP connection check is performed and no exception is thrown.
	}

	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Any retrieval failure surfaces as a ConnectorValidationException. Requests are retried
		// according to the timeout policy chosen in the constructor.
		AzureDevOpsIssueConnectorUtils.checkWorkItemRetrieval(url, username, password, timeoutRetryPolicy);
	}

}

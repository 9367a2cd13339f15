/*
 * Configures an Azure DevOps connector for requirements tracing. It holds the user-editable
 * settings, checks them, and turns them into parameters for the spec item synchronizer trigger.
 * validate() first rejects values that cannot be placed in a WIQL query, then runs the base
 * validation, then looks up the configured link role names on the server and stores their ids.
 * configureAdditionalIssueTrackerParameters reads that stored list and resolves it again when it
 * is out of date, so it works even if validate() was never called. configureProject creates a
 * cleanup index named from connectorIdentifier, and the trigger's cleanup index is renamed to that
 * same name.
 */
package com.melnevo.index.requirements_tracing.connectors.azure_devops;

import static org.solmerio.engine.index.configuration.model.EConfigVisibility.ADVANCED;
import static org.solmerio.engine.index.configuration.model.EConfigVisibility.EXPERT;

import com.melnevo.core.rest.scheduling.HttpRequestSchedulers;
import com.melnevo.core.tfs.SimpleWIQLBuilder;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.IExternalToolLinkRoleResolver;
import com.melnevo.index.issues.IExternalToolLinkRoleResolverProvider;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.model.ExternalToolLinkRole;
import com.melnevo.index.issues.tfs.AzureDevOpsIssueConnectorUtils;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.azure_devops.AzureDevOpsLinkResolver;
import com.melnevo.index.requirements_tracing.triggers.azure_devops.AzureDevOpsSpecItemSynchronizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Implements automatic configuration of Melnevo for an Azure DevOps
 * Requirements Management Tool.
 */
public class AzureDevOpsRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase
		implements IExternalToolLinkRoleResolverProvider {

	/**
	 * Set once in the constructor and handed to every TfsHttpConnection and to the account check,
	 * so all server calls share one timeout and retry behaviour.
	 */
	private final TimeoutRetryPolicy timeoutRetryPolicy;
	/**
	 * Public constant that also serves as the exposed name of itemTypes, so other code can refer
	 * to this option by the same string.
	 */
	public static final String ITEM_TYPE_PARAMETER_NAME = "Item Types";

	@ConfigExposed(name = "Areas", visibility = ADVANCED, description = "The areas to extract work items from (full area paths).")
	private List<String> areas = CollectionUtils.emptyList();

	@ConfigExposed(name = "Include Sub-Areas", visibility = ADVANCED, description = "If checked, issues from sub-areas are retrieved as well, otherwise just issues exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	/**
	 * Defaults to a single pair, task -> T. Only the first element of each pair, the type name, is
	 * checked against WIQL rules; the whole pair list goes to the trigger as "item-type".
	 */
	@ConfigExposed(name = ITEM_TYPE_PARAMETER_NAME, visibility = ADVANCED, description = "The types of work items to retrieve. Leave empty for all item types. " +
			"Specify type abbreviations after the arrow symbol.")
	private PairList<String, String> itemTypes = PairList.fromPairs(Pair.createPair("task", "T"));

	/**
	 * Arrays.asList gives a fixed-size list; each entry must pass the WIQL value check in
	 * validateWiqlValues.
	 */
	@ConfigExposed(name = "Closed states", visibility = ADVANCED, description = "If a work item is in one of the following states it is considered a closed.")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	@ConfigExposed(name = "Retrieve history", visibility = ADVANCED, description = "If checked, the full history of a work item is retrieved. This can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	/**
	 * With the default empty list the resolved list is also empty, so the size check passes and no
	 * link roles are loaded from the server.
	 */
	@ConfigExposed(name = "Included work item link roles", visibility = EXPERT, description = "Work item link roles to "
			+ "read (e.g. \"Parent\", \"Duplicate\", \"Duplicate Of\"). The work item link roles not specified here will "
			+ "be filtered out.")
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	/**
	 * Holds name-to-id pairs for includedWorkItemLinkRoles. It is filled lazily by
	 * validateAndResolveWorkItemLinks and is cleared before each new resolution.
	 */
	private final PairList<String, String> resolvedIncludedWorkItemLinkRoles = new PairList<>();

	@ConfigExposed(name = "Projects", visibility = ADVANCED, description = "The projects (or products) in the requirements management tool that spec items are extracted from.")
	protected List<String> projects = CollectionUtils.emptyList();

	@ConfigExposed(name = "Custom Fields", visibility = ADVANCED, description = "Custom fields to be included. This is a pair list of option name and a boolean indicating whether " +
			"the content of the field should be interpreted as a username. Example: 'release-relevant -> false, reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	@ConfigExposed(name = "Start Timestamp", visibility = EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private String changedSince = "1970-01-01";

	@ConfigExposed(name = "Item types representing test items", visibility = EXPERT, description = "Item types " +
			"(or the abbreviation) that represent test items, which Melnevo should parse and treat as tests.")
	private List<String> itemTypesRepresentingTestCases = CollectionUtils.emptyList();

	/**
	 * Not range-checked here; the number is passed to the trigger as a string and read there.
	 */
	@ConfigExposed(name = "Perform work item cleanup on every Nth poll", visibility = ADVANCED, description =
			"Determines how often Melnevo should clean up work items that were deleted in Azure DevOps or moved out " +
					"of the configured Area(s).\n" +
					"Depending on the number of work items, such a cleanup operation can lead to more load on the " +
					"Azure DevOps server.\n" +
					"A value of zero or less indicates that these work items will never be deleted.\n" +
					"A value of 1 indicates that Melnevo should check for deleted items during every poll.\n" +
					"A value of 2 indicates every second poll, and so on...\n",
			changeRequiresReAnalysis = false)
	private int cleanupEveryNthPoll = 1;

	public AzureDevOpsRequirementsManagementToolConnectorDescriptor() {
		// Delegates with null credentials and the system default policy, so an account has to be
		// set later before any server call can use getExternalCredentials().
		this(null, TimeoutRetryPolicy.SYSTEM_DEFAULT);
	}

	public AzureDevOpsRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials,
																	TimeoutRetryPolicy timeoutRetryPolicy) {
		super(ERequirementsManagementTool.AZURE_DEVOPS);

		this.timeoutRetryPolicy = timeoutRetryPolicy;
		setAccountIdentifier(credentials);

		// Runs last, after the field initializers above have already set every default value.
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);

		// The name built here must equal the target of the renameIndex call at the end of
		// configureAdditionalIssueTrackerParameters, since both use
		// buildIndexName(connectorIdentifier).
		proxy.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(connectorIdentifier));
    }

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return AzureDevOpsSpecItemSynchronizer.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Local WIQL checks run first, so invalid values are reported before the base validation
		// or any call to the server.
		validateWiqlValues();
		super.validate();
		// Link role resolution is the only step that contacts the server, so it runs after the
		// cheaper local checks.
		validateAndResolveWorkItemLinks();
	}

	private void validateAndResolveWorkItemLinks() throws ConnectorValidationException {
		// The cache check compares the configured names with the resolved names, in order; the
		// lookup is skipped only if they all match.
		if (isLinkRoleResolutionCurrent()) {
			// if we have already validated before, we don't have to do it again
			return;
		}
		try {
			// Loads every link role the server knows and indexes it by name; Collectors.toMap
			// throws IllegalStateException if two roles share a name.
			Map<String, ExternalToolLinkRole> linkRolesByName = getLinkRoleResolverWithoutValidation().loadLinkRoles()
					.stream().collect(Collectors.toMap(ExternalToolLinkRole::getName, Function.identity()));

			// Cleared before refilling so the resolved pairs follow the configured order; for
			// example, configured [Parent, Child] becomes (Parent, idOfParent), (Child,
			// idOfChild).
			resolvedIncludedWorkItemLinkRoles.clear();
			for (String includedWorkItemLinkRole : includedWorkItemLinkRoles) {
				ExternalToolLinkRole externalToolLinkRole = linkRolesByName.get(includedWorkItemLinkRole);
				if (externalToolLinkRole == null) {
					// One unknown name stops validation; roles resolved earlier in this loop stay
					// in the resolved list until the next call clears it and resolves again.
					throw new ConnectorValidationException("Unknown Work Item link role: " + includedWorkItemLinkRole);
				}
				resolvedIncludedWorkItemLinkRoles.add(includedWorkItemLinkRole, externalToolLinkRole.getId());
			}

		} catch (ServiceCallException e) {
			// Wraps the service failure so callers deal with a single exception type, keeping the
			// original as the cause.
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	/**
	 * Compares position by position, so order matters: configured [A, B] against resolved [B, A]
	 * returns false and forces a new lookup. After a failed run with [A, X], only A was stored,
	 * the sizes 2 and 1 differ, and the next call tries again.
	 */
	private boolean isLinkRoleResolutionCurrent() {
		if (includedWorkItemLinkRoles.size() != resolvedIncludedWorkItemLinkRoles.size()) {
			return false;
		}
		for (int i = 0; i < includedWorkItemLinkRoles.size(); i++) {
			if (!includedWorkItemLinkRoles.get(i).equals(resolvedIncludedWorkItemLinkRoles.getFirst(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IExternalToolLinkRoleResolver getLinkRoleResolver() throws ConnectorValidationException {
		// Runs only the base validation, not the WIQL or link role checks, then builds a resolver
		// without resolving any roles.
		super.validate();
		return getLinkRoleResolverWithoutValidation();
	}

	private AzureDevOpsLinkResolver getLinkRoleResolverWithoutValidation() {
		// A new scheduler, connection and REST client are built on every call from the current
		// external credentials and the retry policy.
		return new AzureDevOpsLinkResolver(
				HttpRequestSchedulers.withLimitedRequestRate(getExternalCredentials().uri),
				new TfsHttpConnection(getExternalCredentials(), timeoutRetryPolicy).createWorkItemRestClient());
	}

	/**
	 * Gathers invalid entries from all four lists before throwing, so one message names every
	 * offending value instead of only the first.
	 */
	private void validateWiqlValues() throws ConnectorValidationException {
		Collection<String> invalidValues = new ArrayList<>();
		closedStates.stream().filter(value -> !SimpleWIQLBuilder.isValueValidForQuery(value))
				.forEach(invalidValues::add);
		projects.stream().filter(value -> !SimpleWIQLBuilder.isValueValidForQuery(value))
				.forEach(invalidValues::add);
		// Only type names are checked; the abbreviations after the arrow never reach a query here.
		itemTypes.stream().map(ImmutablePair::getFirst)
				.filter(value -> !SimpleWIQLBuilder.isValueValidForQuery(value))
				.forEach(invalidValues::add);
		areas.stream().filter(value -> !SimpleWIQLBuilder.isValueValidForQuery(value))
				.forEach(invalidValues::add);
		if (!invalidValues.isEmpty()) {
			throw new ConnectorValidationException("The following values may not be used in a query, as they contain ' " +
					"or \": " + invalidValues);
		}

		Collection<String> invalidFieldNames = new ArrayList<>();
		// Custom field names go through a stricter field-name check; the boolean flag beside each
		// name is not examined.
		customFields.stream().map(ImmutablePair::getFirst)
				.filter(fieldName -> !SimpleWIQLBuilder.isFieldNameValidForQuery(fieldName))
				.forEach(invalidFieldNames::add);
		if (!invalidFieldNames.isEmpty()) {
			throw new ConnectorValidationException("The following field names may not be used in a query, as " +
					"they contain one of: ,;'\u00b4:~/\\*|?\"&%$!+=()[]{}<> :" + invalidFieldNames);
		}
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder specItemSynchronizer)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(specItemSynchronizer);
		// Each list entry becomes its own repeated block parameter under the given key; an empty
		// list adds no values.
		specItemSynchronizer.addBlockParameters("area", areas);
		specItemSynchronizer.addPairListStepParameter("item-type", itemTypes);
		specItemSynchronizer.addBlockParameters("closed-state", closedStates);
		// Booleans are passed as the strings "true" or "false".
		specItemSynchronizer.addBlockParameter("include-history", String.valueOf(includeHistory));
		specItemSynchronizer.addBlockParameter("include-sub-areas", String.valueOf(includeSubAreas));
		specItemSynchronizer.addBlockParameters("project", projects);
		specItemSynchronizer.addBlockParameters("item-types-representing-test-cases", itemTypesRepresentingTestCases);
		specItemSynchronizer.addTimestampBlockParameter("initial-timestamp", changedSince);
		// Roles are resolved again here because the synchronizer needs their ids, not their names.
		// If validate() already ran with the same names, the cache check makes this a no-op.
		validateAndResolveWorkItemLinks();
		// Passes name-to-id pairs, not the raw names, so the trigger receives ids resolved from
		// the server.
		specItemSynchronizer.addPairListStepParameter("included-work-item-link-roles",
				resolvedIncludedWorkItemLinkRoles);

		// Each custom field becomes one "custom-field" parameter built from its name and flag; for
		// example, reviewer -> true gives the pair (reviewer, "true").
		for (int i = 0; i < customFields.size(); i++) {
			specItemSynchronizer.addBlockParameter("custom-field",
					AnalysisStepParameter.buildParameterPair(customFields.getFirst(i),
							Boolean.toString(customFields.getSecond(i))));
		}

		specItemSynchronizer.addBlockParameter("cleanupEveryNthPoll", String.valueOf(cleanupEveryNthPoll));
		// Points the trigger's "work-item-cleanup-index" at the index created in configureProject,
		// so both refer to the same connector-specific index.
		specItemSynchronizer.renameIndex("work-item-cleanup-index",
				WorkItemCleanupIndex.buildIndexName(connectorIdentifier));
	}

	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Checks that work items can be retrieved with these credentials, using the same retry
		// policy as the rest of the connector.
		AzureDevOpsIssueConnectorUtils.checkWorkItemRetrieval(url, username, password, timeoutRetryPolicy);
	}
}

/*
 * Base descriptor for requirements-management connectors that, when a project is configured,
 * registers triggers to import spec items, compute issue metrics and clean the temporary work-item
 * index after revision analysis. Spec item analysis triggers are added only when analysis is
 * enabled, and code-to-spec-item reference mapping only when an ID pattern is set. Most triggers
 * are keyed by the connector identifier, which also feeds the index-name helpers that give each
 * trigger its per-connector index names. Two static helpers read and write a meta-index flag that,
 * together with the per-connector options, decides whether spec item analysis is on for a project.
 */
package com.melnevo.index.requirements_tracing.connectors;

import com.melnevo.index.issue_reference.CodeToSpecItemReferenceMappingSynchronizer;
import com.melnevo.index.issues.IssueTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.updater.BasicTokenElementIndexUpdater;
import com.melnevo.index.issues.updater.BinaryElementIndexUpdater;
import com.melnevo.index.issues.updater.IssueIndexUpdateTrigger;
import com.melnevo.index.issues.updater.IssueMetricsUpdater;
import com.melnevo.index.issues.updater.IssueRepositoryUpdater;
import com.melnevo.index.issues.updater.IssueTrackerContentUpdaterBase;
import com.melnevo.index.issues.updater.TempWorkItemIndexCleaner;
import com.melnevo.index.issues.updater.TypeSpecificIssueTrackerContentUpdaterBase;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This is a generic Requirements connector definition.
 */
public abstract class RequirementsManagementToolConnectorDescriptorBase extends IssueTrackerConnectorDescriptorBase {

	/**
	 * Option name for the pattern used to recognize specification item IDs.
	 */
	private static final String SPEC_ITEM_ID_PATTERN = "Specification item ID pattern";

	/** The name of the parameter which is used as a connector identifier */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Requirements Connector identifier";

	/** The default value for a connector identifier */
	public static final String DEFAULT_CONNECTOR_IDENTIFIER = "requirements1";

	/** Parameter name to select the types of Spec Items that should be analyzed */
	private static final String SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME = "Spec Item types to analyse";

	/** Parameter name for boolean enabling Spec Items analysis. */
	private static final String ENABLE_SPEC_ITEM_ANALYSIS = "Enable Spec Item analysis";
	/**
	 * Meta key that can be set to "true" to configure this project as the dummy project for TSA
	 * findings.
	 */
	private static final String META_KEY_DUMMY_TSA_MODE = "dummy-tsa-mode";

	/** The unique identification for the connector. */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference the requirements connector.")
	protected String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/** The pattern to identify specification item IDs. */
	@ConfigExposed(name = SPEC_ITEM_ID_PATTERN, description = "The regular expression pattern used to recognize requirement IDs.", changeRequiresReAnalysis = true, visibility = EConfigVisibility.ADVANCED)
	protected String specItemIdPattern = null;

	/** Whether we should analyze Spec Items or not. */
	@ConfigExposed(name = ENABLE_SPEC_ITEM_ANALYSIS, description = "Whether Melnevo should analyze the imported Spec Items. "
			+ "The checks to execute have to be configured separately in the selected analysis profile. ", dependentOptions = {
					SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME })
	protected boolean enableAnalysis = false;

	/**
	 * An optional block parameter holding a set with the names or abbreviations for spec item types. Only Spec Items that
	 * have any of these types will be analyzed. If empty, all Spec item types will be analyzed.
	 */
	@ConfigExposed(name = SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME, description = "Comma separated list of Spec Item types (or type abbreviations) to analyze. "
			+ "If empty, all imported Spec Items will be analyzed.", visibility = EConfigVisibility.ADVANCED)
	protected Set<String> itemTypesToAnalyze = new HashSet<>();

	/**
	 * The connector type is fixed to requirements-management tool; subclasses choose only which
	 * tool they describe.
	 */
	protected RequirementsManagementToolConnectorDescriptorBase(ERequirementsManagementTool requirementsManagementTool) {
		super(requirementsManagementTool, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL);
	}

	/**
	 * Returns true if {@link #ENABLE_SPEC_ITEM_ANALYSIS} is set for the given
	 * project.
	 */
	public static boolean isSpecItemAnalysisEnabled(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		MetaIndex metaIndex = indexLayer
				.openMetaIndex(projectId);

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				indexLayer);
		// Analysis counts as enabled if any connector's option equals "true" ignoring case; only
		// if none does is the meta key read, where a missing key defaults to "false". For example,
		// connectors all at "false" with the meta value "TRUE" still give true, because
		// parseBoolean also ignores case.
		return projectConfiguration.getConnectors().stream().anyMatch(connector -> {
			return "true".equalsIgnoreCase(connector.getOptionValue(ENABLE_SPEC_ITEM_ANALYSIS));
		}) || Boolean.parseBoolean(metaIndex.getStringValue(META_KEY_DUMMY_TSA_MODE)
				.orElse("false"));
	}

	/**
	 * Marks this project as the "dummy project" that is used for TSA findings.
	 */
	public static void enableTsaDummyMode(IProjectId projectId, IndexLayer indexLayer) throws StorageException {
		MetaIndex metaIndex = indexLayer
				.openMetaIndex(projectId);

		// Only "true" is written, after which isSpecItemAnalysisEnabled returns true for this
		// project regardless of connector options.
		metaIndex.setStringValue(META_KEY_DUMMY_TSA_MODE, "true");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The base configuration runs first; everything below adds connector-specific triggers on
		// top of it.
		super.configureProject(proxy);

		// The issue index updater, the temp index cleaner and the metrics updater are registered
		// whatever the analysis and pattern options are.
		proxy.createTrigger(createIssueIndexUpdater(), getConnectorIdentifier());
		createTempWorkItemIndexCleaner(proxy);
		appendIssueMetricsSynchronizer(proxy, getConnectorIdentifier());

		// Only this path uses itemTypesToAnalyze and creates the commit tree index.
		if (enableAnalysis) {
			configureSpecItemAnalysis(proxy);
		}

		// A null or empty pattern skips reference mapping, but a whitespace-only pattern is passed
		// on as a real pattern.
		if (specItemIdPattern != null && !specItemIdPattern.equals("")) {
			appendRequirementReferencesSynchronizer(proxy, specItemIdPattern, getConnectorIdentifier());
		}
	}

	private void configureSpecItemAnalysis(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The commit tree index is created under the same per-connector name that the issue
		// repository updater maps its "commit-tree" index to.
		proxy.createProjectIndex(org.solmerio.engine.index.repository.committree.CommitTreeIndex.class,
				org.solmerio.engine.index.repository.committree.CommitTreeIndex
						.getIndexNameForRepository(getConnectorIdentifier()));
		proxy.createTrigger(createIssueRepositoryUpdater(), getConnectorIdentifier());
		proxy.createTrigger(createBasicTokenElementIndexUpdater(), getConnectorIdentifier());
		proxy.createTrigger(createBinaryElementIndexUpdater(), getConnectorIdentifier());
	}

	private static void createTempWorkItemIndexCleaner(ProjectCreationProxy proxy) {
		// One cleaner is registered for each analysis state, so the temporary index is cleaned
		// whichever state a revision analysis ends in.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, TempWorkItemIndexCleaner.class);
		}
	}

	private TriggerBuilder createIssueRepositoryUpdater() {
		TriggerBuilder trigger = new TriggerBuilder(IssueRepositoryUpdater.class);
		// Maps the trigger's generic index names to per-connector names derived from the connector
		// identifier.
		trigger.renameIndex("single-specitemchanges",
				SpecItemChangesIndex.getIndexNameForRepository(getConnectorIdentifier()));
		trigger.renameIndex("commit-tree",
				CommitTreeIndex.getIndexNameForRepository(getConnectorIdentifier()));
		trigger.addBlockParameter("connector-id", getConnectorIdentifier());
		return trigger;
	}

	private TriggerBuilder createBasicTokenElementIndexUpdater() {
		return createTypeSpecificIssueTrackerContentUpdaterBase(BasicTokenElementIndexUpdater.class);
	}

	private TriggerBuilder createBinaryElementIndexUpdater() {
		return createTypeSpecificIssueTrackerContentUpdaterBase(BinaryElementIndexUpdater.class);
	}

	private TriggerBuilder createTypeSpecificIssueTrackerContentUpdaterBase(
			Class<? extends TypeSpecificIssueTrackerContentUpdaterBase> triggerClass) {
		TriggerBuilder trigger = createIssueTrackerContentUpdaterBase(triggerClass);
		// The set is passed as is; per the field's documentation an empty set means all spec item
		// types are analyzed.
		trigger.addBlockParameters("includedTypes", itemTypesToAnalyze);
		return trigger;
	}

	private TriggerBuilder createIssueIndexUpdater() {
		TriggerBuilder trigger = createIssueTrackerContentUpdaterBase(IssueIndexUpdateTrigger.class);
		// The history placeholder is mapped to the fixed name "spec-item-history", not to a
		// per-connector name.
		trigger.renameIndex("<workItemHistoryIndexNamePlaceholder>", "spec-item-history");
		return trigger;
	}

	private static TriggerBuilder createIssueMetricsUpdater() {
		// Metrics run with OUTPUT_ISOLATED concurrency, unlike the PARALLEL content updaters.
		return new TriggerBuilder(IssueMetricsUpdater.class.getName(),
				ETriggerConcurrency.OUTPUT_ISOLATED);
	}

	private @NonNull TriggerBuilder createIssueTrackerContentUpdaterBase(
			Class<? extends IssueTrackerContentUpdaterBase> issueIndexUpdaterClass) {
		// Every content updater class goes through this check with the merge-input-deltas step
		// parameter before its trigger is built.
		ensureSchedulingHintIsPresent(issueIndexUpdaterClass, EAnalysisStepParameter.MERGE_INPUT_DELTAS);
		// Shared setup for all content updaters: PARALLEL concurrency, per-connector temp and
		// changes indexes, the work-item placeholder and the connector-id block parameter.
		TriggerBuilder trigger = new TriggerBuilder(issueIndexUpdaterClass.getName(), ETriggerConcurrency.PARALLEL);
		trigger.renameIndex("temp-spec-items",
				TempWorkItemIndex.getIndexNameForRepository(getConnectorIdentifier()));
		trigger.renameIndex("single-specitemchanges",
				SpecItemChangesIndex.getIndexNameForRepository(getConnectorIdentifier()));
		// The placeholder resolves through the overridable getWorkItemIndexName, which gives
		// "spec-items" here.
		trigger.renameIndex("<workItemIndexNamePlaceholder>", getWorkItemIndexName());
		trigger.addBlockParameter("connector-id", getConnectorIdentifier());
		return trigger;
	}

	@Override
	public final String getConnectorIdentifier() {
		// Final so the value used for trigger keys, block parameters and index names cannot be
		// redefined by subclasses; it defaults to "requirements1" unless configured.
		return connectorIdentifier;
	}

	@Override
	protected String getWorkItemIndexName() {
		return "spec-items";
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// Set after the base parameters, so this trigger is scheduled with PARALLEL concurrency.
		issueTrackerTriggerBuilder.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.PARALLEL.name());
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The ID pattern is checked for a capturing group, and any error is reported under the
		// pattern option's name.
		ConnectorUtils.validateCapturingGroupInRegexPattern(specItemIdPattern, SPEC_ITEM_ID_PATTERN);
	}

	/**
	 * Returns the option name of the connector identifier, which references
	 * the connector.
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/**
	 * Builds trigger configuration for
	 * {@link CodeToSpecItemReferenceMappingSynchronizer}
	 */
	private static void appendRequirementReferencesSynchronizer(ProjectCreationProxy proxy, String requirementIdPattern,
			String issueItemPartition) throws ProjectConfigurationException {

		// The pattern and the partition both become block parameters, and the trigger is
		// registered under the same partition.
		TriggerBuilder requirementReferenceMappingSynchronizer = new TriggerBuilder(
				CodeToSpecItemReferenceMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		requirementReferenceMappingSynchronizer.addBlockParameter("spec-item-id-pattern", requirementIdPattern);
		requirementReferenceMappingSynchronizer.addBlockParameter("connector-id", issueItemPartition);
		proxy.createTrigger(requirementReferenceMappingSynchronizer, issueItemPartition);
	}

	/**
	 * Builds trigger configuration for {@link IssueMetricsUpdater}
	 */
	private static void appendIssueMetricsSynchronizer(ProjectCreationProxy proxy, String issueItemPartition) throws ProjectConfigurationException {
		proxy.createTrigger(createIssueMetricsUpdater(), issueItemPartition);
	}

	/**
	 * Builds trigger configuration for {@link CodeToSpecItemReferenceMappingSynchronizer} and
	 * {@link IssueMetricsUpdater}
	 */
	public static void appendRequiredSynchronizer(ProjectCreationProxy proxy, String requirementIdPattern,
												  String issueItemPartition) throws ProjectConfigurationException {
		// Unlike configureProject, this entry point registers the reference mapping without
		// checking the pattern for null or empty.
		RequirementsManagementToolConnectorDescriptorBase.appendRequirementReferencesSynchronizer(proxy,
				requirementIdPattern, issueItemPartition);
		appendIssueMetricsSynchronizer(proxy, issueItemPartition);
	}

	/**
	 * Fetches the custom fields used for this project configuration
	 *
	 * @param index The index which will be filled with the new fields
	 * @throws ConnectorValidationException Custom field synchronization not implemented for this
	 * connector
	 * @throws PolarionSessionException Can't connect to polarion
	 * @throws PolarionServerException Polarion returned an unexpected result
	 * @throws StorageException Standard MelneVo storage failure
	 * @throws InterruptedException Thread was interrupted
	 */
	public List<ExternalToolIssueCustomField> fetchCustomFields(PolarionCustomFieldIndex index)
			throws ConnectorValidationException, PolarionSessionException, PolarionServerException, StorageException,
			InterruptedException {
		// Always throws, so only subclasses that override this method can fetch custom fields.
		throw new ConnectorValidationException("Custom field synchronization not yet implemented for this connector");
	}
}

package org.solmerio.engine.index.configuration.project;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchema;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.IndexValidationUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Proxy for project index / trigger schema.
 */
public class ProjectCreationProxy {

	/** Project ID */
	private final String projectId;

	/** User-visible alias for the project */
	private String alias;

	/** User-visible name for the project */
	private String fullName;

	/**
	 * User-visible project description.
	 */
	private String description = "";

	/** Project schema (maps index name to {@link SchemaEntry}) */
	private final IndexSchema schema = new IndexSchema();

	/** Trigger names */
	private final Set<String> triggerNames = new HashSet<>();

	/** Trigger names and descriptions */
	private final PairList<String, String> triggerDescriptions = new PairList<>();

	/** Findings schema */
	private final FindingsSchema findingsSchema = new FindingsSchema();

	/** Finding type descriptions */
	private final PairList<String, FindingTypeDescription> findingTypeDescriptions = new PairList<>();

	/**
	 * Code metric schema proxy. Never <code>null</code>, but may be empty.
	 */
	private final MetricSchemaProxy codeMetricSchemaProxy;

	/**
	 * Metric schema proxy for process metrics. Never <code>null</code>, but may be empty.
	 */
	private final MetricSchemaProxy processMetricSchemaProxy;

	/**
	 * Test execution metric schema proxy. Never <code>null</code>, but may be empty.
	 */
	private final MetricSchemaProxy testExecutionMetricSchemaProxy;

	/** Entries in the {@link MetaIndex} */
	private final List<Serializable> metaIndexEntries = new ArrayList<>();

	/** List of languages the project is configured for */
	private final Set<ELanguage> languages = new HashSet<>();

	/**
	 * Post-revision analysis trigger classes paired with their analysis state.
	 */
	private final PairList<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionAnalysisTriggersByAnalysisState = new PairList<>();

	/** The project storage system, set by {@link #createProject}. */
	private SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	public ProjectCreationProxy(String name, Collection<ELanguage> configuredLanguages) {
		// The full name starts equal to the ID and stays so unless setFullName is called before
		// createProject.
		this.projectId = name;
		this.fullName = name;
		this.codeMetricSchemaProxy = new MetricSchemaProxy(projectId);
		this.processMetricSchemaProxy = new MetricSchemaProxy(projectId);
		this.testExecutionMetricSchemaProxy = new MetricSchemaProxy(projectId);

		// These indexes are in every project schema, whatever other indexes callers add later.
		schema.updateProjectEntry(MetaIndex.class);
		schema.updateProjectEntry(TriggerIndex.class);
		schema.updateProjectEntry(CommitDescriptorIndex.class);
		schema.updateProjectEntry(ProjectWorkerLogIndex.class);
		schema.updateProjectEntry(ProjectCriticalEventWorkerLogIndex.class);
		schema.updateProjectEntry(ProjectServiceLogIndex.class);
		schema.updateProjectEntry(ProjectCriticalEventLogIndex.class);
		schema.updateProjectEntry(ProjectJavaScriptErrorLogIndex.class);
		// The set is returned live by getConfiguredLanguages, so changes made through it stay
		// visible here.
		this.languages.addAll(configuredLanguages);
	}

	/** Project name getter. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the configured languages for the project */
	public Set<ELanguage> getConfiguredLanguages() {
		return languages;
	}

	/** Set full name */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/** Sets the alias */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Set description */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Adds the given collection of (project-local) indexes to the schema. */
	public synchronized void createProjectIndices(
			Collection<Class<? extends IProjectIndex>> projectIndices)
			throws ProjectConfigurationException {

		for (Class<? extends IProjectIndex> projectIndex : projectIndices) {
			createProjectIndex(projectIndex);
		}
	}

	/**
	 * Adds the given index class to the schema.
	 */
	public synchronized void createProjectIndex(
			Class<? extends IProjectIndex> index) throws ProjectConfigurationException {
		createProjectIndexInternal(index, Optional.empty());
	}

	/**
	 * Adds the given index class to the schema with a dynamic name.
	 */
	public synchronized void createProjectIndex(
			Class<? extends IProjectIndexWithDynamicName> index,
			String dynamicIndexName)
			throws ProjectConfigurationException {
		createProjectIndexInternal(index, Optional.of(dynamicIndexName));
	}

	/** Adds the given index class to the schema */
	private synchronized void createProjectIndexInternal(
			Class<? extends IStorageIndex> index,
			Optional<String> dynamicIndexNameParam)
			throws ProjectConfigurationException {
		// The @Index annotation supplies the default name and schema settings, so a class without
		// it cannot be registered.
		CCSMAssert.isTrue(index.isAnnotationPresent(Index.class), "@AIndex annotation missing");
		Index annotation = index.getAnnotation(Index.class);
		// A dynamic name replaces the annotated name, so one index class can appear under several
		// names.
		String indexName = dynamicIndexNameParam.orElse(annotation.name());

		IndexValidationUtils.validateIndexClass(index);

		SchemaEntry newEntry = new SchemaEntry(index, annotation);
		SchemaEntry existingEntry = schema.getEntry(indexName);

		// Adding the same definition twice is allowed and has no effect; only a differing
		// definition under the same name fails.
		if (existingEntry != null) {
			if (!existingEntry.equals(newEntry)) {
				throw new ProjectConfigurationException("Incompatible definitions for index " + indexName);
			}
		}

		schema.updateWithSchemaEntry(indexName, newEntry);
	}

	/**
	 * Adds the given trigger to the schema without a name prefix.
	 */
	public void createTrigger(TriggerBuilder triggerBuilder)
			throws ProjectConfigurationException {
		createTrigger(triggerBuilder, null);
	}

	/** Returns true iff a trigger with the given name was already created. */
	public boolean isTriggerAlreadyCreated(String triggerName) {
		return triggerNames.contains(triggerName);
	}

	/**
	 * Returns true iff a project index of the given class was already created.
	 */
	public boolean isProjectIndexAlreadyCreated(Class<? extends IProjectIndex> index) {
		// Only the annotated name is checked, so indexes registered under a dynamic name are not
		// detected here.
		CCSMAssert.isTrue(index.isAnnotationPresent(Index.class), "@AIndex annotation missing");
		Index annotation = index.getAnnotation(Index.class);
		String indexName = annotation.name();
		return schema.getEntry(indexName) != null;
	}

	/** Adds the given trigger to the schema. */
	public String createTrigger(TriggerBuilder triggerBuilder, String simpleNamePrefix)
			throws ProjectConfigurationException {
		String simpleName = triggerBuilder.getSimpleBlockName();
		String triggerName;
		if (StringUtils.isEmpty(simpleNamePrefix)) {
			triggerName = simpleName;
		} else {
			// With a prefix, "p" and simple name "x" give trigger name "p-x"; a null or empty
			// prefix keeps the simple name.
			triggerName = simpleNamePrefix + "-" + simpleName;
		}

		// The name is reserved before its description is added, so a rejected duplicate leaves
		// triggerDescriptions unchanged.
		if (!triggerNames.add(triggerName)) {
			throw new ProjectConfigurationException("Trigger name " + triggerName
					+ " already used in project " + projectId);
		}

		triggerDescriptions.add(triggerName, triggerBuilder.toTriggerDescription());

		return triggerName;
	}

	/**
	 * Adds an entry to the {@link MetaIndex}. Only one object per class is allowed.
	 */
	public void addMetaIndexEntry(Serializable entry) throws ProjectConfigurationException {
		for (Serializable existingEntry : metaIndexEntries) {
			// The exact runtime class is compared, because entries are stored in the MetaIndex
			// keyed by class; subclasses count as distinct.
			if (existingEntry.getClass().equals(entry.getClass())) {
				throw new ProjectConfigurationException(
						"Attempting to store two meta index entries for class " + entry.getClass());
			}
		}
		metaIndexEntries.add(entry);
	}

	/**
	 * Checks the consistency of the proxy state. In particular, the triggers
	 * are compiled and thus checked.
	 */
	public void checkConsistency(SpecificationLoader specificationLoader,
									 SchemaAwareStorageSystem globalStorageSystem)
			throws TriggerCompilationException, ProjectConfigurationException, StorageException {
		// Rollback support is checked first so an unsupported store fails before trigger
		// compilation begins.
		checkRollbackSupport();
		new TriggerCompiler(schema, specificationLoader, globalStorageSystem.getSchema()).compile(triggerDescriptions);
	}

	/** Check that all stores support rollback. */
	private void checkRollbackSupport() throws ProjectConfigurationException {
		for (String indexName : schema.getEntryNames()) {
			try {
				// Each store must support rollback; the first one that does not, or cannot be
				// checked, aborts with its name.
				if (!StoreRollbackUtils.supportsRollback(schema.getEntry(indexName))) {
					throw new ProjectConfigurationException("No rollback support found for store " + indexName);
				}
			} catch (StorageException e) {
				throw new ProjectConfigurationException(
						"Could not determine rollback support for store " + indexName, e);
			}
		}
	}

	/**
	 * Creates the project storage system.
	 *
	 * @param assumeExisting
	 *                  if <code>true</code>, existing triggers are replaced and the metric schemas,
	 *                  findings schema and meta index entries are not written
	 */
	public void createProject(
			IStorageSystemProvider rootStorageSystemProvider, boolean assumeExisting)
			throws StorageException {
		IStorageSystem projectPartition = rootStorageSystemProvider.openStorageSystem(projectId);
		// The schema is saved before the SchemaAwareStorageSystem wraps the partition, so the
		// indexes opened below resolve against it.
		schema.save(projectPartition);
		projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);

		ProjectIndex projectStore = IndexUtils.getGlobalPartition(rootStorageSystemProvider).openGlobalIndex(ProjectIndex.class, null);
		// The global project entry is written on every call, so its timestamp is refreshed even
		// when assumeExisting is true.
		projectStore.setProject(new ProjectInfo(projectId, fullName, alias, description, DateUtils.getNow().getTime()));

		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		if (assumeExisting) {
			// Clearing first stops triggers that were removed from the configuration from
			// lingering in an existing project.
			triggerIndex.removeAllEntries();
		}
		triggerIndex.setValues(triggerDescriptions);
		// Post-revision triggers are added after setValues, so they are registered in addition to
		// the trigger descriptions.
		for (Pair<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionAnalysisTriggers : postRevisionAnalysisTriggersByAnalysisState) {
			triggerIndex.addPostRevisionAnalysisTrigger(postRevisionAnalysisTriggers.getFirst(),
					postRevisionAnalysisTriggers.getSecond());
		}

		// Schemas and meta entries are written only for a new project, so an existing project's
		// stored ones stay untouched.
		if (!assumeExisting) {
			codeMetricSchemaProxy.persistTo(projectStorageSystem
					.openProjectIndex(MetricSchemaIndex.class,
							"metric-schema",
							HistoryAccessOption.readHeadWriteTimestampUnbranched(1)));
			processMetricSchemaProxy.persistTo(projectStorageSystem
					.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
							"process-metric-schema",
							HistoryAccessOption.readHeadWriteTimestampUnbranched(1)));
			testExecutionMetricSchemaProxy.persistTo(projectStorageSystem
					.openProjectIndex(MetricSchemaIndex.class,
							"test-execution-metric-schema",
							HistoryAccessOption.readHeadWriteTimestampUnbranched(1)));

			FindingsSchemaIndex findingsSchemaIndex = projectStorageSystem
					.openProjectIndex(FindingsSchemaIndex.class, null);
			findingsSchemaIndex.setFindingsSchema(findingsSchema);
			findingsSchemaIndex.setValues(findingTypeDescriptions);

			addMetaIndexEntries(projectStorageSystem);
		}
	}

	/** Adds the {@link MetaIndex} entries. */
	private void addMetaIndexEntries(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		for (Serializable entry : metaIndexEntries) {
			metaIndex.setValue(entry, (Class<Serializable>) entry.getClass());
		}
	}

	/**
	 * Adds an entry to the findings schema. Analysis category and analysis group are
	 * used to create the finding type id, which is generated with
	 * {@link IndexFinding#makeFindingTypeId(String, String)}.
	 */
	public void addFindingsSchemaEntry(String analysisCategory, String analysisGroupId,
									   FindingDescriptor findingDescriptor) {
		// Disabled findings are left out of both the findings schema and the type descriptions.
		if (findingDescriptor.getEnablement() == EFindingEnablement.OFF) {
			return;
		}
		String findingTypeId = IndexFinding.makeFindingTypeId(analysisCategory, analysisGroupId);
		findingsSchema.addMapping(findingTypeId, findingDescriptor);
		findingTypeDescriptions.add(findingTypeId, new FindingTypeDescription(findingDescriptor));
	}

	/** Modify the trigger composites using the given {@link ProjectConfigurationModifierBase} */
	public void applyModifier(ProjectConfigurationModifierBase modifier) {
		for (int i = 0; i < triggerDescriptions.size(); i++) {
			String newSpecicificationDescription = modifier.updateTrigger(triggerDescriptions.getFirst(i),
					triggerDescriptions.getSecond(i));

			// A null result keeps the current description, so modifiers need only return text for
			// triggers they change.
			if (newSpecicificationDescription != null) {
				triggerDescriptions.setSecond(i, newSpecicificationDescription);
			}
		}
	}

	/** The {@link #codeMetricSchemaProxy} */
	public MetricSchemaProxy getCodeMetricSchema() {
		return codeMetricSchemaProxy;
	}

	/** The {@link #processMetricSchemaProxy}. */
	public MetricSchemaProxy getProcessMetricSchema() {
		return processMetricSchemaProxy;
	}

	/** The {@link #testExecutionMetricSchemaProxy}. */
	public MetricSchemaProxy getTestExecutionMetricsSchema() {
		return testExecutionMetricSchemaProxy;
	}

	/** Add post revision analysis trigger to project with state */
	public void addPostRevisionAnalysisTrigger(EAnalysisState state,
			Class<? extends PostRevisionAnalysisTriggerBase> trigger) {
		this.postRevisionAnalysisTriggersByAnalysisState.add(state, trigger);
	}

}

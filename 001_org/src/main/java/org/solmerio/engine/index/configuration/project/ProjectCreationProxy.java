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
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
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
 * Proxy PCL datastructure to filling the data of a project in the configuration.
 */
public class ProjectCreationProxy {

	/** Project identifier. */
	private final String projectId;

	/** Alias of the project. */
	private String alias;
	/** Short description of the project. */
	private String description = "";

	/** Full name of the project. */
	private String fullName;

	/** The full (scoped) index schema. */
	private final IndexSchema schema = new IndexSchema();

	/** Unique trigger name pool. */
	private final Set<String> triggerNames = new HashSet<>();

	/** The trigger descriptions. */
	private final PairList<String, String> triggerDescriptions = new PairList<>();

	/** The full findings schema. */
	private final FindingsSchema findingsSchema = new FindingsSchema();

	/** The finding type descriptions */
	private final PairList<String, FindingTypeDescription> findingTypeDescriptions = new PairList<>();

	/** The schema proxy for the code metrics. */
	private final MetricSchemaProxy codeMetricSchemaProxy;

	/** The schema proxy for the process metrics. */
	private final MetricSchemaProxy processMetricSchemaProxy;

	/** The schema proxy for the test execution metrics. */
	private final MetricSchemaProxy testExecutionMetricSchemaProxy;

	/** Meta index entries. */
	private final List<Serializable> metaIndexEntries = new ArrayList<>();

	/** Languages configured for this project. */
	private final Set<ELanguage> languages = new HashSet<>();

	/**
	 * Triggers that run after a revision has been processed. Mapped by the state in which they are executed.
	 */
	private final PairList<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionAnalysisTriggersByAnalysisState = new PairList<>();

	/** The storage system for the project. */
	private SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	public ProjectCreationProxy(String projectId, Collection<ELanguage> languages) {
		// The full name defaults to the project id until setFullName is called, so the stored
		// ProjectInfo never lacks a name.
		this.projectId = projectId;
		fullName = projectId;

		// All three metric schema proxies are scoped to this project id; they are filled by
		// callers through the getters and only persisted in createProject for a new project.
		codeMetricSchemaProxy = new MetricSchemaProxy(this.projectId);
		processMetricSchemaProxy = new MetricSchemaProxy(this.projectId);
		testExecutionMetricSchemaProxy = new MetricSchemaProxy(this.projectId);

		// These indices are registered for every project regardless of configuration, so triggers
		// and createProject can always open them.
		schema.updateProjectEntry(MetaIndex.class);
		schema.updateProjectEntry(TriggerIndex.class);
		schema.updateProjectEntry(CommitDescriptorIndex.class);
		schema.updateProjectEntry(ProjectWorkerLogIndex.class);
		schema.updateProjectEntry(ProjectCriticalEventWorkerLogIndex.class);
		schema.updateProjectEntry(ProjectServiceLogIndex.class);
		schema.updateProjectEntry(ProjectCriticalEventLogIndex.class);
		schema.updateProjectEntry(ProjectJavaScriptErrorLogIndex.class);
		this.languages.addAll(languages);
	}

	/** Returns the project id. */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * @return projects configured programming languages.
	 */
	public Set<ELanguage> getConfiguredLanguages() {
		// The live set is returned, so callers that modify it change the languages of this proxy.
		return languages;
	}

	/** Sets the project full name. */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/** Sets the project alias. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Sets the project description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Creates the project indices defined by the classes in the given collection.
	 */
	public synchronized void createProjectIndices(
			Collection<Class<? extends IProjectIndex>> projectIndices)
			throws ProjectConfigurationException {
		for (Class<? extends IProjectIndex> projectIndex : projectIndices) {
			createProjectIndex(projectIndex);
		}
	}

	/** Creates the given project index defined by class. */
	public synchronized void createProjectIndex(Class<? extends IProjectIndex> projectIndex)
			throws ProjectConfigurationException {
		createProjectIndexInternal(projectIndex, Optional.empty());
	}

	/**
	 * Creates the given project index defined by class. This variant allows to override the index name by hand,
	 * which can be necessary for dynamic index classes.
	 */
	public synchronized void createProjectIndex(Class<? extends IProjectIndexWithDynamicName> projectIndex, String projectIndexNameOverride)
			throws ProjectConfigurationException {
		createProjectIndexInternal(projectIndex, Optional.of(projectIndexNameOverride));

	}

	/** Implementation to create and register a project index in the schema. */
	private synchronized void createProjectIndexInternal(Class<? extends IStorageIndex> projectIndex,
			Optional<String> projectIndexNameOverride) throws ProjectConfigurationException {
		// Every index class must carry the Index annotation, because its name and definition are
		// read from it below.
		CCSMAssert.isTrue(projectIndex.isAnnotationPresent(Index.class), "@AIndex annotation missing");

		Index indexAnnotation = projectIndex.getAnnotation(Index.class);
		// The override replaces the annotation name, so one dynamic index class can be registered
		// under several names.
		String indexNameToUse = projectIndexNameOverride.orElse(indexAnnotation.name());
		IndexValidationUtils.validateIndexClass(projectIndex);

		SchemaEntry entry = new SchemaEntry(projectIndex, indexAnnotation);

		// Registering the same name twice is allowed only with an equal schema entry; this makes
		// repeated registration by several blocks idempotent while rejecting conflicting
		// definitions.
		SchemaEntry existing = schema.getEntry(indexNameToUse);
		if (existing != null && !existing.equals(entry)) {
			throw new ProjectConfigurationException("Incompatible definitions for index " + indexNameToUse);
		}

		schema.updateWithSchemaEntry(indexNameToUse, entry);
	}

	/**
	 * Creates a new trigger.
	 */
	public void createTrigger(TriggerBuilder builder) throws ProjectConfigurationException {
		createTrigger(builder, null);
	}

	/**
	 * Checks whether the trigger with given name is already created.
	 */
	public boolean isTriggerAlreadyCreated(String triggerName) {
		return triggerNames.contains(triggerName);
	}

	/**
	 * Checks whether the project index is already created.
	 */
	public boolean isProjectIndexAlreadyCreated(Class<? extends IProjectIndex> projectIndex) {
		CCSMAssert.isTrue(projectIndex.isAnnotationPresent(Index.class), "@AIndex annotation missing");

		Index indexAnnotation = projectIndex.getAnnotation(Index.class);
		// This looks up the annotation name only, so an index registered under an override name is
		// not found here.
		String indexNameToUse = indexAnnotation.name();
		return schema.getEntry(indexNameToUse) != null;
	}

	/**
	 * Creates a new trigger with optional trigger name prefix. The prefix keeps the trigger names unique when the
	 * same block is used for multiple triggers in the same project.
	 */
	public String createTrigger(TriggerBuilder builder, String triggerNamePrefix)
			throws ProjectConfigurationException {
		String triggerName = builder.getSimpleBlockName();
		// A null or empty prefix leaves the simple block name unchanged; otherwise a prefix "p"
		// and block "a.b.Foo" give "p-Foo".
		if (!StringUtils.isEmpty(triggerNamePrefix)) {
			triggerName = triggerNamePrefix + "-" + triggerName;
		}

		// Set.add returns false for a name already present, so duplicates fail before any
		// description is recorded.
		if (!triggerNames.add(triggerName)) {
			throw new ProjectConfigurationException("Trigger name " + triggerName
					+ " already used in project " + projectId);
		}

		triggerDescriptions.add(triggerName, builder.toTriggerDescription());
		return triggerName;
	}

	/** Stores the given {@link Serializable} into the project's {@link MetaIndex}. */
	public void addMetaIndexEntry(Serializable entry) throws ProjectConfigurationException {
		// At most one entry per concrete class is allowed, because the meta index stores values
		// keyed by their class and a second entry would overwrite the first.
		for (Serializable metaIndexEntry : metaIndexEntries) {
			if (metaIndexEntry.getClass().equals(entry.getClass())) {
				throw new ProjectConfigurationException(
						"Attempting to store two meta index entries for class " + entry.getClass());
			}
		}

		metaIndexEntries.add(entry);
	}

	/**
	 * Checks the project configuration for consistency and reports any errors.
	 */
	public void checkConsistency(SpecificationLoader loader,
			SchemaAwareStorageSystem globalStorageSystem)
			throws TriggerCompilationException, ProjectConfigurationException, StorageException {
		// Rollback support is checked before compiling triggers, so an index without rollback
		// fails the configuration even if all triggers compile.
		checkRollbackSupport();
		// Triggers are compiled against both the project schema and the global schema, so they may
		// reference indices from either.
		new TriggerCompiler(schema, loader, globalStorageSystem.getSchema())
				.compile(triggerDescriptions);
	}

	/**
	 * Checks whether all indices support rollback.
	 */
	private void checkRollbackSupport() throws ProjectConfigurationException {
		// Every registered index, including the fixed ones from the constructor, must support
		// rollback.
		for (String indexName : schema.getEntryNames()) {
			try {
				if (!StoreRollbackUtils.supportsRollback(schema.getEntry(indexName))) {
					throw new ProjectConfigurationException(
							"No rollback support found for store " + indexName);
				}
			} catch (StorageException e) {
				throw new ProjectConfigurationException(
						"Could not determine rollback support for store " + indexName, e);
			}
		}
	}

	/**
	 * This method is responsible for creating the project in the given storage system provider.
	 * 
	 * @param assumeExisting
	 *            defines if the project could be already present.
	 */
	public void createProject(IStorageSystemProvider rootStorageSystemProvider, boolean assumeExisting)
			throws StorageException {

		IStorageSystem projectPartition = rootStorageSystemProvider.openStorageSystem(projectId);
		// The schema is saved before the storage system wraps the partition, so the schema-aware
		// system sees the complete schema.
		schema.save(projectPartition);
		projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);

		// Add project to the global project index.
		ProjectIndex pi = IndexUtils.getGlobalPartition(rootStorageSystemProvider).openGlobalIndex(ProjectIndex.class,
				null);
		// The creation time is the current time, so recreating an existing project updates its
		// timestamp.
		pi.setProject(new ProjectInfo(projectId, fullName, alias, description, DateUtils.getNow()
				.getTime()));

		// Store declared triggers
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		// For an existing project, old trigger entries are cleared first so that triggers removed
		// from the configuration do not remain.
		if (assumeExisting) {
			triggerIndex.removeAllEntries();
		}
		triggerIndex.setValues(triggerDescriptions);

		for (Pair<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionTrigger : postRevisionAnalysisTriggersByAnalysisState) {
			triggerIndex.addPostRevisionAnalysisTrigger(postRevisionTrigger.getFirst(),
					postRevisionTrigger.getSecond());
		}

		// Metric schemas, findings schema and meta entries are only written for a new project; for
		// an existing one they keep their stored values.
		if (!assumeExisting) {
			// The metric schemas are written with a history timestamp of 1.
			codeMetricSchemaProxy.persistTo(projectStorageSystem.openProjectIndex(
					MetricSchemaIndex.class, "metric-schema",
					HistoryAccessOption.readHeadWriteTimestampUnbranched(1L)));

			processMetricSchemaProxy.persistTo(projectStorageSystem.openProjectIndex(
					ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE, "process-metric-schema",
					HistoryAccessOption.readHeadWriteTimestampUnbranched(1L)));

			testExecutionMetricSchemaProxy.persistTo(
					projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
							"test-execution-metric-schema", HistoryAccessOption.readHeadWriteTimestampUnbranched(1L)));

			FindingsSchemaIndex fsi = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class,
					null);
			fsi.setFindingsSchema(findingsSchema);
			fsi.setValues(findingTypeDescriptions);

			addMetaIndexEntries(projectStorageSystem);
		}
	}

	/**
	 * Adds all entries from {@link #metaIndexEntries} into the projects {@link MetaIndex}.
	 */
	@SuppressWarnings("unchecked")
	private void addMetaIndexEntries(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		for (Serializable entry : metaIndexEntries) {
			// The cast makes the entry's own runtime class the key, matching the per-class
			// uniqueness enforced in addMetaIndexEntry.
			metaIndex.setValue(entry, (Class<Serializable>) entry.getClass());
		}
	}

	/**
	 * Adds a schema entry for the findings of the given analysis category and group, unless the findings are
	 * disabled.
	 */
	public void addFindingsSchemaEntry(String analysisCategory, String analysisGroup, FindingDescriptor descriptor) {
		// Disabled findings get neither a schema mapping nor a type description.
		if (descriptor.getEnablement() == EFindingEnablement.OFF) {
			return;
		}

		// The id combines category and group, so all descriptors for the same pair share one
		// finding type id.
		String id = IndexFinding.makeFindingTypeId(analysisCategory, analysisGroup);
		findingsSchema.addMapping(id, descriptor);
		findingTypeDescriptions.add(id, new FindingTypeDescription(descriptor));
	}

	/**
	 * Applies the given modifier to the trigger descriptions of the project.
	 */
	public void applyModifier(ProjectConfigurationModifierBase modifier) {
		for (int i = 0; i < triggerDescriptions.size(); ++i) {
			String newDescription = modifier.updateTrigger(triggerDescriptions.getFirst(i),
					triggerDescriptions.getSecond(i));
			// A null result from the modifier means the description is kept unchanged.
			if (newDescription != null) {
				triggerDescriptions.setSecond(i, newDescription);
			}
		}
	}

	/** Returns the code metric schema proxy for the project. */
	public MetricSchemaProxy getCodeMetricSchema() {
		return codeMetricSchemaProxy;
	}

	/** Returns the process metric schema proxy for the project. */
	public MetricSchemaProxy getProcessMetricSchema() {
		return processMetricSchemaProxy;
	}

	/** Returns the test execution metric schema proxy for the project. */
	public MetricSchemaProxy getTestExecutionMetricsSchema() {
		return testExecutionMetricSchemaProxy;
	}

	/** Registers a post revision analysis trigger. */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
			Class<? extends PostRevisionAnalysisTriggerBase> triggerClass) {
		// Duplicates are detected by identity on both state and class, so the same class may be
		// registered once per analysis state.
		for (int i = 0; i < postRevisionAnalysisTriggersByAnalysisState.size(); i++) {
			if (postRevisionAnalysisTriggersByAnalysisState.getFirst(i) == analysisState
					&& postRevisionAnalysisTriggersByAnalysisState.getSecond(i) == triggerClass) {
				// Trigger already known; no need to add it again
				return;
			}
		}
		postRevisionAnalysisTriggersByAnalysisState.add(analysisState, triggerClass);
	}
}

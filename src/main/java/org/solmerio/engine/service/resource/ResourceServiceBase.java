package org.solmerio.engine.service.resource;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for resource-related query-based services.
 */
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and results for all elements in the sub-tree are returned."),
        @ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public abstract class ResourceServiceBase extends AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission is checked before the path is parsed or any index is opened.
		getPermissions().checkReadCurrentProject();

		// The path is cleaned and one trailing slash is removed, so "src/" and "src" reach
		// processQuery as the same key. The root arrives as "".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		boolean recursive = query.getBooleanParameter("recursive");

		// The history option comes from the query, see the "t" parameter.
		Object result = processQuery(query, uniformPath, determineHistoryOption(query), recursive);

		// If we already get an HTTP result, just return it
		if (result instanceof HttpResult) {
			// A prepared HttpResult is returned unchanged. Anything else, including null, is
			// serialized.
			return (HttpResult) result;
		}
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Process the query
	 *
	 * @return the result of the query: newly created object to be serialized, an
	 *         already prepared {@link HttpResult} or <code>null</code>
	 */
	protected abstract Object processQuery(HttpQuery query, String uniformPath,
										   HistoryAccessOption historyAccessOption, boolean recursive) throws ServiceException, StorageException;

	/**
	 * The schema associated with the project's uniform path. Uses the current
	 * head revision.
	 *
	 * @param uniformPath the uniform path of the project for which to fetch the schema.
	 * @return The schema or <code>null</code> if there is none.
	 * @throws StorageException in case of storage errors
	 */
	protected MetricDirectorySchema getMetricDirectorySchema(String uniformPath) throws StorageException {
		return getMetricDirectorySchema(uniformPath, getProjectStorageSystem());
	}

	/**
	 * The schema associated with the project's uniform path.
	 *
	 * @param uniformPathString the uniform path of the project for which to fetch the schema.
	 * @param historyAccess specifies whether to fetch information for a branch or a time stamp
	 * @return The schema or <code>null</code> if there is none.
	 * @throws StorageException in case of storage errors
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPathString,
																 SchemaAwareStorageSystem projectStorageSystem,
																 HistoryAccessOption historyAccess) throws StorageException {

		// First match wins, in this order: issue, test, non-code, and otherwise code. The issue
		// schema is built in memory, so historyAccess has no effect for issue paths.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		if (uniformPath.isIssuePath()) {
			return IssueMetricIndex.createMetricSchema();
		}
		if (uniformPath.isTestExecutionPath()) {
			return projectStorageSystem
					.openProjectIndex(MetricSchemaIndex.class, "test-execution-metric-schema",
							historyAccess)
					.getPublicSchema();
		}
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem
					.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
							"process-metric-schema", historyAccess)
					.getPublicSchema();
		}
		return projectStorageSystem
				.openProjectIndex(MetricSchemaIndex.class, "metric-schema", historyAccess)
				.getPublicSchema();
	}

	/**
	 * The schema associated with the project's uniform path. Uses the current
	 * head revision.
	 *
	 * @param uniformPath the uniform path of the project for which to fetch the schema.
	 * @return The schema or <code>null</code> if there is none.
	 * @throws StorageException in case of storage errors
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
																 SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Fixed to the unbranched head, whatever the caller's query asked for.
		return getMetricDirectorySchema(uniformPath, projectStorageSystem, HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * Returns token element index depending on resource type
	 */
	protected TokenElementIndex openContentIndex(String uniformPathString,
												 HistoryAccessOption historyAccessOption) throws StorageException {
		// Here non-code paths are checked before test paths, unlike the schema lookup above. A
		// path matching both predicates would go to the process-artifact index.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		if (uniformPath.isNonCodePath()) {
			return openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE,
					"process-artifacts", historyAccessOption);
		}
		if (uniformPath.isTestExecutionPath()) {
			return openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE,
					"test-executions-content", historyAccessOption);
		}
		// Code paths and all paths not matched above use the token element index.
		return IndexUtils.openTokenElementIndex(getProjectStorageSystem(), historyAccessOption);
	}

	/**
	 * Returns container (directory) index depending on resource type
	 */
	protected ContainerIndex openContainerIndex(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openContainerIndex(uniformPath, getProjectStorageSystem(), historyAccessOption);
	}

	/**
	 * Returns container (directory) index depending on resource type
	 */
	public static ContainerIndex openContainerIndex(String uniformPathString, SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) throws StorageException {
		// Same dispatch order as openContentIndex. The string name picks a separate stored index
		// for each resource type, so reads and writes must use the same name.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
					"process-dir", historyAccessOption);
		}
		if (uniformPath.isTestExecutionPath()) {
			return projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE,
					"test-execution-dir", historyAccessOption);
		}
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
				historyAccessOption);
	}

	/**
	 * Returns metric directory index depending on resource type
	 */
	protected MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath,
															HistoryAccessOption historyAccessOption) throws StorageException {
		return openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccessOption);
	}

	/**
	 * Returns metric directory index depending on resource type
	 */
	public static MetricDirectoryIndex openMetricDirectoryIndex(String uniformPathString,
																SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Same dispatch order and naming rule as openContainerIndex.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(
					ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
					"process-metrics-dir", historyAccessOption);
		}
		if (uniformPath.isTestExecutionPath()) {
			return projectStorageSystem.openProjectIndex(
					TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE,
					"test-execution-metrics-dir", historyAccessOption);
		}
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccessOption);
	}

	/**
	 * Open an issue metric index
	 */
	protected IssueMetricIndex openIssueMetricIndex() throws StorageException {
		return openProjectIndex(IssueMetricIndex.class, null);
	}

	/**
	 * If the given path does not point to an architecture artifact, this method
	 * returns it unchanged. If the given path points to an architecture metrics
	 * path with more than one leaf, this will return an empty optional. If the
	 * given path points to an architecture metrics path and has one leaf with the
	 * same name as the path itself, this method will return this leaf instead of
	 * the original path.
	 */
	protected Optional<String> resolveUniqueArchitectureElementPath(String uniformPath,
																	HistoryAccessOption historyAccessOption) throws StorageException {

		// Paths that are not architecture artifacts pass through unchanged, always as a present
		// Optional.
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return Optional.of(uniformPath);
		}

		// Directories and architecture files are not resolved to a single element.
		if (uniformPath.endsWith("/") || uniformPath.endsWith(".architecture")) {
			return Optional.empty();
		}

		// The mapping index is read at the requested history, so the result can differ between
		// branches or timestamps.
		MetricsToArchitectureMetricsMappingIndex architectureMapping = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		Set<String> leafPaths = ArchitectureMetricsUtils.getLeafPaths(architectureMapping, uniformPath);

		// Only an unambiguous mapping resolves. Zero leaves and two or more leaves both give an
		// empty result.
		if (leafPaths.size() != 1) {
			return Optional.empty();
		}
		// getAny is deterministic here because the set has exactly one element.
		String resolvedPath = CollectionUtils.getAny(leafPaths);

		// The leaf must carry the same last path segment as the request. For example, ".../Foo"
		// resolves to a single leaf ".../Foo" but not to a single leaf ".../Bar".
		if (!UniformPathUtils.getElementName(uniformPath).equals(UniformPathUtils.getElementName(resolvedPath))) {
			return Optional.empty();
		}

		return Optional.of(resolvedPath);
	}
}

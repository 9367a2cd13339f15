package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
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
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Analysis aware caching service base class for Services dealing with resources. It serializes the result of
 * {@link #processQuery(HttpQuery, String, HistoryAccessOption, boolean)} unless it is already an {@link HttpResult}.
 * 
 * The query parameters shared by all resource services are documented once on this class.
 */
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(name = "recursive", description = "If this"
		+ " parameter is set to 'true', the query is recursive and results for all elements in the sub-tree are"
		+ " returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp"
				+ " giving the time (in milliseconds since 1970) for which the data should be provided. This can"
				+ " optionally be prefixed by the name of the branch, followed by a colon.") })
public abstract class ResourceServiceBase extends AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		// A trailing slash is removed so that "a/b/" and "a/b" reach subclasses as the same path.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		boolean recursive = query.getBooleanParameter("recursive");

		Object result = processQuery(query, uniformPath, determineHistoryOption(query), recursive);
		// Subclasses return an HttpResult for downloads or custom responses; it is passed through
		// without serializing it again.
		if (result instanceof HttpResult) {
			return (HttpResult) result;
		}

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Abstract method to be overwritten in subclasses. The returned object will be serialized in standard use.
	 * In case a custom HttpResult should be sent to the frontend, e.g. for a (file) download, a HttpResult can be
	 * returned and will be sent without further processing.
	 */
	protected abstract Object processQuery(HttpQuery httpQuery, String uniformPath,
			HistoryAccessOption historyOption, boolean recursive) throws ServiceException, StorageException;

	/** @see #getMetricDirectorySchema(String, SchemaAwareStorageSystem, HistoryAccessOption) */
	protected MetricDirectorySchema getMetricDirectorySchema(String uniformPath) throws StorageException {
		return getMetricDirectorySchema(uniformPath, getProjectStorageSystem());
	}

	/**
	 * Returns the public metric directory schema matching the given uniform path. The type of the schema depends on
	 * whether the path denotes issues, test executions or process artifacts.
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPathString,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccess) throws StorageException {
		UniformPath path = UniformPathCompatibilityUtil.convert(uniformPathString);

		// the issue metric schema is created instead of being read from an index
		if (path.isIssuePath()) {
			return IssueMetricIndex.createMetricSchema();
		}

		// Test paths are checked before non-code paths, so a path that matches both gets the test
		// execution schema.
		if (path.isTestPath()) {
			return projectStorageSystem
					.openProjectIndex(MetricSchemaIndex.class, "test-execution-metric-schema", historyAccess)
					.getPublicSchema();
		}

		if (path.isNonCodePath()) {
			return projectStorageSystem
					.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
							"process-metric-schema"
							, historyAccess).getPublicSchema();
		}

		// Any path that is not an issue, test or non-code path falls back to the regular code
		// metric schema.
		return projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema", historyAccess)
				.getPublicSchema();
	}

	/**
	 * Returns the public metric directory schema matching the given uniform path at the unbranched head.
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return getMetricDirectorySchema(uniformPath, projectStorageSystem, HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * Instantiates the content index suitable for the given path.
	 */
	protected TokenElementIndex openContentIndex(String uniformPathString, HistoryAccessOption historyAccessOption)
			throws StorageException {
		UniformPath path = UniformPathCompatibilityUtil.convert(uniformPathString);
		// Issue paths have no content index, so they are rejected with a StorageException before
		// any index is opened.
		preventIssueMetricPaths(path);

		// Here non-code paths are checked before test paths, the reverse of the schema lookup
		// above; a path matching both opens the process artifact index.
		if (path.isNonCodePath()) {
			return openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE,
					"process-artifacts", historyAccessOption);
		}

		if (path.isTestPath()) {
			return openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE,
					"test-executions-content", historyAccessOption);
		}

		return IndexUtils.openTokenElementIndex(getProjectStorageSystem(), historyAccessOption);
	}

	/**
	 * Instantiates the container index suitable for the given path.
	 *
	 * @see #openContainerIndex(String, SchemaAwareStorageSystem, HistoryAccessOption)
	 */
	protected ContainerIndex openContainerIndex(String uniformPathString, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openContainerIndex(uniformPathString, getProjectStorageSystem(), historyAccessOption);
	}

	/**
	 * Instantiates the container index suitable for the given path.
	 */
	public static ContainerIndex openContainerIndex(String uniformPathString,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		UniformPath path = UniformPathCompatibilityUtil.convert(uniformPathString);
		// Issue paths have no directory index and are rejected before the path type is dispatched.
		preventIssueMetricPaths(path);

		if (path.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
					"process-dir", historyAccessOption);
		}

		if (path.isTestPath()) {
			return projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE,
					"test-execution-dir", historyAccessOption);
		}

		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
				historyAccessOption);
	}

	/**
	 * Instantiates the metric directory index suitable for the given path.
	 *
	 * @see #openMetricDirectoryIndex(String, SchemaAwareStorageSystem, HistoryAccessOption)
	 */
	protected MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccessOption);
	}

	/**
	 * Instantiates the metric directory index suitable for the given path.
	 */
	public static MetricDirectoryIndex openMetricDirectoryIndex(String uniformPathString,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		// Only issue paths are rejected; every other path opens one of the three metric directory
		// indexes.
		preventIssueMetricPaths(uniformPath);

		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
					"process-metrics-dir", historyAccessOption);
		}

		if (uniformPath.isTestPath()) {
			return projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE,
					"test-execution-metrics-dir", historyAccessOption);
		}

		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyAccessOption);
	}

	/**
	 * Asserts that the uniform path is not an issue metric path, as these are not supported by the path specific
	 * indexes.
	 */
	private static void preventIssueMetricPaths(UniformPath uniformPath) throws StorageException {
		if (uniformPath.isIssuePath()) {
			throw new StorageException("Index not explicitly supported for issue metric path: " + uniformPath);
		}
	}

	/**
	 * Opens the {@link IssueMetricIndex}.
	 */
	protected IssueMetricIndex openIssueMetricIndex() throws StorageException {
		// No index name is given, so the default instance of the issue metric index is opened.
		return openProjectIndex(IssueMetricIndex.class, null);
	}
}

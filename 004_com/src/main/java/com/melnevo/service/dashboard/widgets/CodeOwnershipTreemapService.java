/*
 * Serves an ownership treemap for a project path, built from the metric directory index, the code
 * ownership index and the metrics-to-architecture mapping index. loadTreemapParameters first lets
 * the base class fill the shared treemap options. It then stores the merge and import commit
 * filters and a baseline timestamp in instance fields. computeTreemapNode hands those fields and
 * the shared options to the builder, so it depends on the parameters having been loaded for the
 * same request. Each index is opened with the history access option of the call.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;

/** Code Ownership Treemap Service. */
@ASolmeRioService(id = CodeOwnershipTreemapService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns an ownership treemap.")
@ASolmeRioServiceParameterDocs({
		// These parameter names and descriptions are the class's public constants, so the
		// documented names match the ones read in loadTreemapParameters.
		@ASolmeRioServiceParameterDoc(name = CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_PARAMETER, description = CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_PARAMETER, description = CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline timestamp (inclusive).") })
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = TreeMapRequestOptions.class)
public class CodeOwnershipTreemapService extends TreeMapServiceBase<TreeMapNode> {

	/** The internal name of this service. */
	public static final String SERVICE_NAME = "code-ownership-treemap";

	/** Name of the "excludeMergeCommits" parameter. */
	public static final String EXCLUDE_MERGE_COMMITS_PARAMETER = "excludeMergeCommits";
	/** Description for "excludeMergeCommits" parameter. */
	public static final String EXCLUDE_MERGE_COMMITS_DESCRIPTION = "Determines whether merge commits should be excluded.";
	/** Name of the "excludeImportCommits" parameter. */
	public static final String EXCLUDE_IMPORT_COMMITS_PARAMETER = "excludeImportCommits";
	/** Description for "excludeImportCommits" parameter. */
	public static final String EXCLUDE_IMPORT_COMMITS_DESCRIPTION = "Determines whether to exclude commits created by a Melnevo Import";

	/** Whether to exclude merge commits. */
	private boolean excludeMergeCommits;

	/** Whether to exclude import commits. */
	private boolean excludeImportCommits;

	/** The baseline timestamp. */
	private long baselineTimestamp;

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// A new alias lookup is built from global storage on each call; the builder gets it
		// together with the ownership index.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// Unlike the code city builder, no color metric index is passed, only the area metric
		// index, the color default and the base color. The ownership and architecture mapping
		// indexes are opened with the same history access option as the metric index, so all three
		// read the same point in history.
		CodeOwnershipTreemapBuilder ownershipTreemapBuilder = new CodeOwnershipTreemapBuilder(
				treemapRequestOptions.includePattern, treemapRequestOptions.excludePattern,
				openMetricDirectoryIndex(uniformPath, historyAccessOption), getMetricDirectorySchema(uniformPath),
				treemapRequestOptions.areaMetricIndex, treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, getLogger(), openCodeOwnershipIndex(historyAccessOption),
				excludeMergeCommits, excludeImportCommits, userAliasLookup,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption),
				baselineTimestamp);
		// The returned root is then laid out by the base class via layoutTreemap, which this
		// service does not override.
		return ownershipTreemapBuilder.buildTreeMap(uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	protected void loadTreemapParameters(HttpQuery query) throws BadRequestException, StorageException, InternalServiceException {
		// Must run first: it fills treemapRequestOptions, which computeTreemapNode reads alongside
		// the fields set below.
		super.loadTreemapParameters(query);
		// Both commit filters are plain booleans read from the query and kept in instance fields
		// for the builder.
		excludeMergeCommits = query.getBooleanParameter(EXCLUDE_MERGE_COMMITS_PARAMETER);
		excludeImportCommits = query.getBooleanParameter(EXCLUDE_IMPORT_COMMITS_PARAMETER);
		// The baseline arrives as a commit string; parseCommit turns it into a commit, and only
		// its timestamp is kept for the builder.
		String baselineCommit = query.getStringParameter("baseline");
		baselineTimestamp = parseCommit(baselineCommit).getTimestamp();
	}

	/** Opens the project's code ownership index. */
	private CodeOwnershipIndex openCodeOwnershipIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// Wraps openProjectIndex for the ownership index with the same history access option as
		// the other indexes.
		return openProjectIndex(CodeOwnershipIndex.class, historyAccessOption);
	}
}

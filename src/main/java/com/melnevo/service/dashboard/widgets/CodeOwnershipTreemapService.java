/*
 * Answers GET requests with a treemap whose numeric value per file is the number of distinct
 * authors since a baseline commit, as computed by CodeOwnershipTreemapBuilder.
 * loadTreemapParameters runs first for each request and stores the merge and import flags and the
 * baseline timestamp in fields, on top of the inherited settings. computeTreemapNode then opens
 * the metric directory, code ownership and architecture mapping indexes with the same history
 * access option. It creates an alias lookup from global storage, passes all of it to the builder
 * and returns the builder's tree. Layout is left to the inherited treemap service, since
 * layoutTreemap is not overridden here.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.service.metrics.treemap.TreeMapNode;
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
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Service to render an ownership treemap.
 */
@ASolmeRioService(id = CodeOwnershipTreemapService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)

@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns an ownership treemap.")

@ASolmeRioServiceParameterDocs({
		// Only area-metric is marked required. The two exclude flags and baseline are the
		// parameters this class reads itself.
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_PARAMETER, description = CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_PARAMETER, description = CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "color", description = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green)."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = "Regular expressions the file paths have to match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = "Regular expressions the file paths may not match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline timestamp (inclusive)."), })
public class CodeOwnershipTreemapService extends TreeMapServiceBase<TreeMapNode> {

	/** The id of this service. */
	public static final String SERVICE_NAME = "code-ownership-treemap";

	/** The parameter name of the excludeMergeCommits parameter. */
	public static final String EXCLUDE_MERGE_COMMITS_PARAMETER = "excludeMergeCommits";

	/** The description of the excludeMergeCommits parameter. */
	public static final String EXCLUDE_MERGE_COMMITS_DESCRIPTION = "Determines whether merge commits should be excluded.";

	/** The parameter name of the excludeImportCommits parameter. */
	public static final String EXCLUDE_IMPORT_COMMITS_PARAMETER = "excludeImportCommits";

	/** The description of the excludeImportCommits parameter. */
	public static final String EXCLUDE_IMPORT_COMMITS_DESCRIPTION = "Determines whether to exclude commits created by a Melnevo Import";

	// Set from the query by loadTreemapParameters and passed on to the builder. When true, only
	// committers count, not those who merged.
	private boolean excludeMergeCommits;
	// When true, the builder drops the import author name from every file's set of authors.
	private boolean excludeImportCommits;
	// Timestamp of the baseline commit. The baseline is documented as inclusive, and the builder
	// prunes ownership data against it.
	private long baselineTimestamp;

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// A new alias lookup is created each time a tree is computed, from the global storage
		// system rather than the project indexes.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// Every index is opened with the same history access option, so metrics, ownership and
		// architecture mapping are all read through one history setting.
		CodeOwnershipTreemapBuilder ownershipTreemapBuilder = new CodeOwnershipTreemapBuilder(includePattern,
				excludePattern, openMetricDirectoryIndex(uniformPath, historyAccessOption),
				getMetricDirectorySchema(uniformPath), areaMetricIndex, colorMetricDefaultValue, baseColor, getLogger(),
				openCodeOwnershipIndex(historyAccessOption), excludeMergeCommits, excludeImportCommits, userAliasLookup,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption),
				baselineTimestamp);
		return ownershipTreemapBuilder.buildTreeMap(uniformPath);
	}

	/** Loads the treemap parameters from the query. */
	@Override
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {

		// super call to also load the other relevant parameters
		super.loadTreemapParameters(query);

		// Both flags are read through the same constants used in the parameter docs, so renaming
		// one keeps the docs and the parsing in step.
		excludeMergeCommits = query.getBooleanParameter(EXCLUDE_MERGE_COMMITS_PARAMETER);
		excludeImportCommits = query.getBooleanParameter(EXCLUDE_IMPORT_COMMITS_PARAMETER);
		// The baseline arrives as a commit and is turned into a timestamp by parseCommit; only the
		// timestamp is kept.
		String baselineCommit = query.getStringParameter("baseline");
		baselineTimestamp = parseCommit(baselineCommit).getTimestamp();
	}

	/**
	 * Opens the code ownership index.
	 */
	private CodeOwnershipIndex openCodeOwnershipIndex(HistoryAccessOption option) throws StorageException {
		// Opens the ownership index through the generic project index opener, using the caller's
		// history option.
		return openProjectIndex(CodeOwnershipIndex.class, option);
	}
}

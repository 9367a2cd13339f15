/*
 * Builds a web UI treemap of the files changed by the issues that an issue query selects.
 * loadTreemapParameters reads the inherited treemap settings plus the required query string into
 * the issueQuery field. computeTreemapNode reads that field, so it depends on the loading step
 * having run first. At compute time it runs the query for the current user to get issue ids. It
 * then passes those ids, the commit-issue mapping index, the log file index and the inherited
 * patterns, metric and color to IssueTreemapBuilder, and returns the tree that builder produces
 * for the requested path.
 */
package com.melnevo.service.issues;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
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
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;

/** A tree map that shows which files have been modified for the given issues */
@ASolmeRioService(id = IssueTreemapService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns an issue treemap that shows which files have been changed within the scope of the provided issues.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "query", description = "The query", required = true),
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = "color", description = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green)."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = "Regular expressions the file paths have to match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = "Regular expressions the file paths may not match to be displayed.") })
public class IssueTreemapService extends TreeMapServiceBase<TreeMapNode> {

	/** The name of this service */
	public static final String SERVICE_NAME = "issue-treemap";

	/** The issue query to be evaluated */
	private String issueQuery;

	/** {@inheritDoc} */
	@Override
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The superclass call comes first because it loads the inherited fields (patterns, area
		// metric index, color) that computeTreemapNode later passes to the builder.
		super.loadTreemapParameters(query);
		// A request without "query" is rejected here, before anything is stored in issueQuery.
		query.requireParameter("query");
		issueQuery = query.getStringParameter("query");
	}

	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		RepositoryCommitIssueMappingIndex commitMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class,
				null);

		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);

		List<String> issueIds;
		try {
			// The query is evaluated against both project and global storage with the requesting
			// user, so the issue set is computed again on every treemap computation.
			issueIds = IssueMetricQueryUtils.runIssueQueryNow(issueQuery, getProjectStorageSystem(),
					getGlobalStorageSystem(), getUser());
		} catch (QueryParsingException | QueryCompilationException e) {
			// Query parse and compile errors are wrapped in TreeMapBuilderException, which keeps
			// them within this method's declared exceptions.
			throw new TreeMapBuilderException("Error in issue query", e);
		}

		// Only the metric directory index and schema receive the path and history option; the
		// issue mapping and log file indexes are opened without them.
		IssueTreemapBuilder builder = new IssueTreemapBuilder(includePattern, excludePattern,
				openMetricDirectoryIndex(uniformPath, historyAccessOption), getMetricDirectorySchema(uniformPath),
				areaMetricIndex, colorMetricDefaultValue, baseColor,
				getLogger(), issueIds, commitMappingIndex, logFileIndex);
		return builder.buildTreeMap(uniformPath);
	}
}

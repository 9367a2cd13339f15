/*
 * Produces a CSV of changed methods and their test states for each requested issue ID, plus one
 * extra group for changes without an issue. processCrossAnnotationQuery builds one request per
 * issue from a single preloaded issue-mapping cache. It then adds a no-issue request. It fills two
 * instance maps keyed by issue ID: the assessed data and the commit used for index access. The
 * writeCsv callback handed to CsvServiceUtils reads both maps, so they must be filled before it
 * runs. Each row's link is built from the base URL, a perspective page, the project name, the
 * encoded path, the region start and the commit of the row's key.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.query.TgaNoIssueRequest;
import com.melnevo.service.testgap.query.TgaSingleIssueRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.supercsv.io.CsvListWriter;

/** Finds methods with their test states relative to a set of issue IDs. */
@ASolmeRioService(id = "tga-method-issue.csv", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Finds all methods changed in the context of the given issue IDs. Returns these methods together with their test state and the issue IDs under which the changes were made as a CSV file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV file", description = "Downloads a CSV file with methods and their test state relative to the given issues.")
@ASolmeRioServiceParameterDoc(name = MethodIssueService.ISSUES_PARAMETER, required = true, description = "The IDs of the issues for which to retrieve information.")
public class MethodIssueService extends CrossAnnotationServiceBase {

	/** See {@link ASolmeRioServiceParameterDoc}. */
	public static final String ISSUES_PARAMETER = "issues";

	/**
	 * Overwritten on every query. It may be null, which createLink handles by producing a link
	 * without a base.
	 */
	private String baseUrl;

	/**
	 * Keys are the requested issue IDs plus "[no-issue]". Because this is a HashMap, the order of
	 * issue groups in the CSV does not follow the request order. A duplicated issue ID is stored
	 * once, so its rows appear once.
	 */
	private final Map<String, AssessedTgaData> assessedDataPerIssue = new HashMap<>();

	/**
	 * Must hold the same keys as assessedDataPerIssue, because writeEntriesForMethods looks up
	 * each row's commit by the issue key it is writing.
	 */
	private final Map<String, CommitDescriptor> indexAccessCommits = new HashMap<>();

	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query)
			throws ServiceException, StorageException, InternalServiceException {
		baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());

		// A missing issues parameter becomes an empty list. The loop then does nothing, and the
		// CSV holds only the "[no-issue]" rows.
		List<String> issueIds = CollectionUtils
				.emptyIfNull(query.getStringListParameter(ISSUES_PARAMETER));

		// a single preloaded cache is shared by all issue requests
		RepositoryCommitIssueMappingIndexCache cache = TgaServiceUtils
				.createAndPreloadIssueMappingCache(getServiceInfo(), issueIds);

		for (String issueId : issueIds) {
			TgaSingleIssueRequest request = TgaSingleIssueRequest
					.createFromHttpQuery(issueId, query, getServiceInfo(), cache);
			// Both maps are filled under the same key, so every method row of this issue can find
			// its commit.
			indexAccessCommits.put(issueId, request.getIndexAccessCommit());
			assessedDataPerIssue.put(issueId, request.fetchAndAssessData());
		}

		TgaNoIssueRequest noIssueRequest = TgaNoIssueRequest.createFromHttpQuery(query, getServiceInfo());
		// The no-issue group is added whether or not any issue IDs were given.
		assessedDataPerIssue.put("[no-issue]", noIssueRequest.fetchAndAssessData());
		indexAccessCommits.put("[no-issue]", noIssueRequest.getIndexAccessCommit());

		// writeCsv is passed as a method reference. It runs when the CSV is produced and reads the
		// maps filled above.
		return CsvServiceUtils.createCsvHttpResult("method-issues", this::writeCsv);
	}

	private void writeCsv(CsvListWriter csvListWriter) throws IOException {
		csvListWriter.writeHeader("Issue Id", "Path", "Offset", "Method name", "Last Change", "Test State", "Link");
		for (Map.Entry<String, AssessedTgaData> entry : assessedDataPerIssue.entrySet()) {
			String issueId = entry.getKey();
			AssessedTgaData assessedData = entry.getValue();
			writeEntriesForMethods(csvListWriter, issueId, assessedData.getMethods());
		}
	}

	private void writeEntriesForMethods(CsvListWriter csvListWriter, String issueId,
			List<AssessedTgaData.AssessedMethodData> assessedMethods) throws IOException {

		for (AssessedTgaData.AssessedMethodData method : assessedMethods) {
			// The link uses the commit of this issue's own request, so rows of different issues
			// can point at different commits.
			String link = createLink(method.getLocation(), indexAccessCommits.get(issueId));

			// The Offset column writes the whole region value, while the link carries only the
			// region's start.
			csvListWriter.write(issueId, method.getLocation().getUniformPath(), method.getLocation().getRegion(),
					method.getMethodName(), method.getLastChangeTimestamp(), method.getTestGapState().getShortDescription(), link);
		}
	}

	private String createLink(MethodLocation location, CommitDescriptor indexAccessCommit)
			throws UnsupportedEncodingException {

		// With no configured base URL, the link starts directly with the page name, leaving it
		// relative.
		String melnevoLink = "";
		if (baseUrl != null) {
			melnevoLink = baseUrl;
		}

		String perspectiveLink = "code.html";
		// Paths recognised as architecture artifacts open in architecture.html; all others open in
		// code.html.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(location.getUniformPath())) {
			perspectiveLink = "architecture.html";
		}

		// For base URL B, project p, path src/A.java and region start 10, the result is
		// Bcode.html#/p/src%2FA.java?offset=10&t= followed by the commit in service call format.
		// Only the path is URL-encoded here.
		return melnevoLink
				+ perspectiveLink
				+ "#/"
				+ getServiceInfo().getProjectName()
				+ "/"
				+ URLEncoder.encode(location.getUniformPath(), FileSystemUtils.UTF8_ENCODING)
				+ "?offset=" + location.getRegion().getStart()
				+ "&t=" + indexAccessCommit.toServiceCallFormat();
	}

}

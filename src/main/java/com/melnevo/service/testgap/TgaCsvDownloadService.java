/*
 * Streams test gap or execution data for a single request as a CSV download, after the base class
 * has checked cross-annotation permissions. processCrossAnnotationQuery lets ITgaRequest build the
 * request from the query, fetches the assessed data, and names the file "testgaps" or "execution"
 * according to the request's execution-only flag. The writer lambda calls writeTestGapCsv, which
 * writes a six-column header whose fourth label follows the same flag. It sorts the methods by
 * uniform path and then by method name, and writes one row per method. Each row includes a link
 * from createLinkToFile built from the base URL (or a placeholder), the server URL prefix, the
 * project name, the encoded path, the encoded commit and the region start.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.query.ITgaRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.supercsv.io.CsvListWriter;

/** Service that returns test gap or execution information in CSV. */
@ASolmeRioService(id = "tga-csv", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns Test Gap information in a CSV file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV file|Error string", description = "Returns a CSV file with Test Gap information for the path given after the slash or the given issue ID. Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service disregards code changes and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage."),
		@ASolmeRioServiceParameterDoc(name = "issueId", description = "If this parameter is given and is a valid issue ID, information about all methods changed in the context of this issue ID will be returned. In this case, the baseline parameter is ignored (the baseline is determined automatically for the issue instead). If the special value [no-issue] is given, instead all methods that were changed in commits without an issue link between the baseline and end date are returned.")
})
public class TgaCsvDownloadService extends CrossAnnotationServiceBase {

	// Fallback used when no base URL is configured. It keeps the link non-empty, so the assertion
	// in createLinkToFile holds. It ends in a slash so that the page name can follow directly.
	private static final String UNCONFIGURED_BASE_URL = "<unconfigured baseUrl>/";

	/** Name for the test state column in the CSV file */
	private static final String CSV_HEADER_TEST_STATE = "Test State";

	/** Name for the execution state column in the CSV file */
	private static final String CSV_HEADER_EXECUTION_STATE = "Execution State";

	/** Name for the method name column in the CSV file */
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";

	/** Name for the method region column in the CSV file. */
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";

	/** Name for the uniform path column in the CSV file. */
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";

	/** Name for the file name column in the CSV file. */
	private static final String CSV_HEADER_FILE_NAME = "File Name";

	/** Name for the code link column in the CSV file. */
	private static final String CSV_HEADER_LINK = "Link";

	@Override
	public HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		ITgaRequest request = ITgaRequest.createFromHttpQuery(query, getServiceInfo());
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		String filename = "testgaps";
		// The file name and the fourth column label are both chosen by the same isExecutionOnly
		// flag, so they always match.
		if (request.isExecutionOnly()) {
			filename = "execution";
		}

		// The lambda captures the request and the assessed data. Writing happens only when
		// CsvServiceUtils invokes it.
		return CsvServiceUtils.createCsvHttpResult(filename,
				csvListWriter -> writeTestGapCsv(csvListWriter, assessedTestGapData, request.isExecutionOnly(),
						request.getIndexAccessCommit()));
	}

	/** Writes the given test gap data to the given writer in CSV format. */
	private void writeTestGapCsv(CsvListWriter csvListWriter, AssessedTgaData assessedTestGapData,
			boolean isExectionOnly, CommitDescriptor endCommit) throws IOException, StorageException {
		// The name is spelled "forth" here; it holds the label of the fourth column, which is
		// "Execution State" for execution-only requests and "Test State" otherwise.
		String forthColumnName = CSV_HEADER_TEST_STATE;
		if (isExectionOnly) {
			forthColumnName = CSV_HEADER_EXECUTION_STATE;
		}
		csvListWriter.writeHeader(CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION,
				forthColumnName, CSV_HEADER_FILE_NAME, CSV_HEADER_LINK);

		// Methods are ordered by UNIFORM_PATH_COMPARATOR, and methods with an equal path are
		// ordered by METHOD_NAME_COMPARATOR. This groups all methods of a file into adjacent rows.
		List<AssessedTgaData.AssessedMethodData> sortedMethods = CollectionUtils.sort(assessedTestGapData.getMethods(),
				AssessedTgaData.AssessedMethodData.UNIFORM_PATH_COMPARATOR
						.thenComparing(AssessedTgaData.AssessedMethodData.METHOD_NAME_COMPARATOR));

		// The base URL is read once per CSV and then shared by all rows.
		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());
		// When StringUtils.isEmpty reports the base URL as empty, the placeholder is used. Links
		// then start with "<unconfigured baseUrl>/" instead of failing the assertion.
		if (StringUtils.isEmpty(baseUrl)) {
			baseUrl = UNCONFIGURED_BASE_URL;
		}

		for (AssessedTgaData.AssessedMethodData method : sortedMethods) {
			ETestGapState nodeState = method.getTestGapState();
			String methodName = method.getMethodName();
			String shortName = UniformPathUtils.getElementName(method.getLocation().getUniformPath());
			// Every link uses the request's index-access commit, so all rows point at the same
			// state of the code.
			String commitDescriptor = endCommit.toServiceCallFormat();
			String linkToFile = createLinkToFile(baseUrl, method.getLocation().getUniformPath(),
					method.getLocation().getRegion().getStart(), commitDescriptor);
			// The Method Region column holds the region's string form, while the link passes only
			// the region start as offset. The File Name column is the last element of the uniform
			// path.
			csvListWriter.write(method.getLocation().getUniformPath(), methodName, method.getLocation()
					.getRegion().toString(), nodeState.getShortDescription(), shortName, linkToFile);
		}
	}

	private String createLinkToFile(String baseUrl, String uniformPath, int offset, String commitDescriptor)
			throws UnsupportedEncodingException {
		// Precondition: writeTestGapCsv already replaces an empty base URL with the placeholder,
		// so this holds for calls from that method.
		CCSMAssert.isNotEmpty(baseUrl, "'baseUrl' must not be empty");

		StringBuilder link = new StringBuilder();
		link.append(baseUrl);

		// A non-empty server URL prefix is inserted between the base URL and the page, followed by
		// a slash. An empty prefix adds nothing.
		String urlPrefix = getServiceInfo().getServerConfiguration().getUrlPrefix();
		if (!StringUtils.isEmpty(urlPrefix)) {
			link.append(urlPrefix).append("/");
		}

		// For base URL B/, prefix pre, project p, path src/A.java, commit c and offset 10, the
		// result is B/pre/code.html#/p/src%2FA.java?t=c&offset=10, with c URL-encoded. This method
		// always targets code.html, even for architecture paths.
		link.append("code.html#/").append(getServiceInfo().getProjectName()).append("/")
				.append(URLEncoder.encode(uniformPath, FileSystemUtils.UTF8_ENCODING)).append("?").append("t")
				.append("=").append(URLEncoder.encode(commitDescriptor, FileSystemUtils.UTF8_ENCODING))
				.append("&offset=").append(offset);

		return link.toString();
	}
}

/*
 * Parses an uploaded non-code metrics report into import infos, resolved against the project
 * content at the commit given by parameter "t". getImportInfos rejects an empty body and resolves
 * the commit. It then opens the path lookup, token and binary element indexes at that branch and
 * timestamp and initializes a GenericNonCodeMetricsParser with them. It returns the infos that
 * parser collects, and report syntax errors become a BadRequestException.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.report.generic.GenericNonCodeMetricsParser;
import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for adding non-code-metrics to Melnevo. The uploaded content is parsed with
 * {@link GenericNonCodeMetricsParser}.
 */
@ASolmeRioService(id = NonCodeMetricUploadService.SERVICE_NAME, scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Allows uploading non-code metrics to Melnevo.")
public class NonCodeMetricUploadService extends SessionBasedExternalResultsImportServiceBase {

	// Public so that the service annotation and other code can refer to the same id.
	public static final String SERVICE_NAME = "add-non-code-metrics";

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query)
			throws ServiceException, StorageException {
		String content = query.getContent();

		if (StringUtils.isEmpty(content)) {
			throw new BadRequestException("Empty content provided.");
		}

		String commitString = query.getStringParameter("t");
		// The current time is passed as the fallback timestamp for resolving the "t" parameter.
		CommitDescriptor commit = parseCommitWithFallbackTimestamp(commitString, System.currentTimeMillis());

		// All three indexes are opened with this one option, so the parser sees the same branch
		// and point in time everywhere.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());

		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccess);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class,
				"content", historyAccess);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class,
				historyAccess);

		GenericNonCodeMetricsParser parser = new GenericNonCodeMetricsParser();
		// init must run before parse; the parser receives the logger and the three indexes here,
		// and its last argument is null.
		parser.init(getLogger(), tokenElementIndex, binaryElementIndex, pathLookupIndex, null);

		try {
			parser.parse(content);
			// The infos are read only after parse completes without a ReportParserException.
			return parser.getInfos();
		} catch (ReportParserException e) {
			throw new BadRequestException("Invalid report: " + e.getMessage(), e);
		}
	}
}

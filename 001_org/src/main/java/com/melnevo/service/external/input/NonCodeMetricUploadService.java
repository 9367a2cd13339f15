/*
 * Turns a non-empty request body of non-code metrics into import infos, resolving paths against
 * project indices read at the requested commit. The commit comes from parameter "t", with the
 * current time passed as the fallback timestamp. All three indices are opened at that same history
 * point before the parser is initialised with them. Parser failures are reported to the caller as
 * bad requests.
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

/** Service to upload non-code metric data to Melnevo. */
@ASolmeRioService(id = NonCodeMetricUploadService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows uploading non-code metrics to Melnevo.")
public class NonCodeMetricUploadService extends SessionBasedExternalResultsImportServiceBase {

	/** The name of the service. */
	public static final String SERVICE_NAME = "add-non-code-metrics";

	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException, StorageException {
		String content = query.getContent();
		// Rejecting empty content here avoids opening indices for an upload that has nothing to
		// parse.
		if (StringUtils.isEmpty(content)) {
			throw new BadRequestException("Empty content provided.");
		}

		String commitString = query.getStringParameter("t");
		CommitDescriptor commit = parseCommitWithFallbackTimestamp(commitString, System.currentTimeMillis());
		// Every index below is read at this branch and timestamp, so path lookups match the state
		// at the upload commit.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());

		// open necessary indices
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccess);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccess);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccess);

		// Parse content
		GenericNonCodeMetricsParser parser = new GenericNonCodeMetricsParser();
		// Initialisation must come before parse, because the parser resolves paths through these
		// indices.
		parser.init(getLogger(), tokenElementIndex, binaryElementIndex, pathLookupIndex, null, null);
		try {
			parser.parse(content);
			// Infos are only read after parse finished without an exception.
			return parser.getInfos();
		} catch (ReportParserException e) {
			// A parse error is treated as a client fault, not an internal error.
			throw new BadRequestException("Invalid report: " + e.getMessage(), e);
		}
	}

}

/*
 * Handles the upload of an external analysis report in a named format and turns the uploaded parts
 * into import infos. The upload session flow of the base class then stores them. `parseReports`
 * builds a parser for the format and initializes it with content, binary, path and type indexes
 * read on the default branch. It rejects formats not allowed for upload and checks the parser's
 * preconditions against the project's analysis profile. Only then does it add each report part's
 * text, with the optional path prefix and the format name, to a builder. The parser itself serves
 * only that precondition check here. `getDefaultMessage` parses the format again on its own to
 * build a readable default message.
 */
package com.melnevo.service.upload;

import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Uploads a new external report to Melnevo.
 */
@ASolmeRioService(id = "external-report", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for importing external analysis results.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadService.FORMAT_PARAMETER_NAME, required = true,
				description = "The format of the uploaded report. Supported formats are documented in the Melnevo User Guide."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadService.PATH_PREFIX_PARAMETER_NAME, required = false,
				description = "The path prefix for the uploaded test artifacts.")
})
public class ExternalReportUploadService extends ExternalReportUploadServiceBase {

	/** Parameter name which holds the name of the format of the uploaded data. */
	public static final String FORMAT_PARAMETER_NAME = "format";

	/** Name of the query parameter containing the optional path prefix. */
	public static final String PATH_PREFIX_PARAMETER_NAME = "path-prefix";

	// The commit is the one of the session chosen by the base class, so all indexes below are read
	// relative to it.
	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException {
		// The indexes the parser needs are opened through an access option built from the commit
		// for the default branch.
		HistoryAccessOption defaultBranchAccessOption = getAccessOptionForDefaultBranch(commit);
		// An unknown format already fails inside `getReportParser`, so `parseUploadFormat` after
		// it can only still reject a known format that is not allowed for upload.
		IReportParser reportParser = getReportParser(query, defaultBranchAccessOption);
		EReportFormat uploadFormat = parseUploadFormat(query);
		// The preconditions are checked before any report content is read, so an unmet
		// precondition aborts the upload before the builder is filled.
		checkParserPreconditions(reportParser);

		// The path prefix may be null here, and the format is stored by its enum constant name,
		// not by the string the caller sent.
		ExternalAnalysisImportInfoReport.Builder builder =
				new ExternalAnalysisImportInfoReport.Builder(query.getStringParameter(PATH_PREFIX_PARAMETER_NAME),
						uploadFormat.name());
		// `extractReports` throws a bad request if there is no report part; each part is read in
		// full as a string, in the order the query returns them.
		for (LazyMultiPartContent report : extractReports(query)) {
			builder.addReport(report.asString());
		}
		return new ExternalAnalysisImportInfos(builder.build());
	}

	/**
	 * Parses the uploaded format and verifies it is supported for this service.
	 */
	private static EReportFormat parseUploadFormat(HttpQuery query) throws BadRequestException {
		// The format is required, so a missing parameter fails here, before any enum lookup.
		query.requireParameter(FORMAT_PARAMETER_NAME);

		String uploadFormatString = query.getStringParameter(FORMAT_PARAMETER_NAME);
		// The match ignores case, so a format name in any mix of upper and lower case finds its
		// constant; no match yields null.
		EReportFormat uploadFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class,
				uploadFormatString);

		if (uploadFormat == null) {
			throw new BadRequestException("Upload format is not supported: " + uploadFormatString);
		}

		// A format can be known to the enum and still be refused for upload.
		if (!uploadFormat.isAllowedForUpload()) {
			throw new BadRequestException("Upload format is not supported for upload: " + uploadFormat);
		}

		return uploadFormat;
	}

	@Override
	protected String getDefaultMessage(HttpQuery query) throws BadRequestException {
		// The format is parsed again instead of being cached, so the message can be built on its
		// own and fails with the same errors for a bad format.
		EReportFormat uploadFormat = parseUploadFormat(query);
		return "Upload of " + uploadFormat.getReadableName() + " report";
	}

	/**
	 * Verifies that the given report parser does not have unmet preconditions (e.g.
	 * if findbugs is not enabled when parsing a FindBugs report). Throws an
	 * exception if such an unmet precondition is detected and a no-op if {@code
	 * reportParser} does not have preconditions.
	 */
	private void checkParserPreconditions(IReportParser reportParser) throws StorageException,
			PreconditionFailedException {
		// The project configuration is read from the meta index, and its embedded analysis profile
		// is what the parser checks its needed analyses and tools against.
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();
		reportParser.checkEnabledAnalysesAndTools(analysisProfile, getServiceInfo().getProjectName());
	}

	/**
	 * Retrieves an {@link IReportParser} for the {@link #FORMAT_PARAMETER_NAME}
	 * parameter in the given query.
	 */
	private IReportParser getReportParser(HttpQuery query, HistoryAccessOption historyAccessOption)
			throws BadRequestException, StorageException {

		// This repeats the format parsing but skips the upload-allowed check, which is left to
		// `parseUploadFormat`.
		query.requireParameter(FORMAT_PARAMETER_NAME);
		String uploadFormatString = query.getStringParameter(FORMAT_PARAMETER_NAME);
		EReportFormat uploadFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class,
				uploadFormatString);
		if (uploadFormat == null) {
			throw new BadRequestException("Upload format is not supported: " + uploadFormatString);
		}

		IReportParser reportParser = ReportParserFactory.createParser(uploadFormat);

		// All four indexes are opened with the same access option, so the parser sees one
		// consistent state of the project.
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class,
				"content", historyAccessOption);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		// The parser gets its logger and indexes through `init` before it is returned or used.
		reportParser.init(getLogger(), tokenElementIndex, binaryElementIndex, pathLookupIndex, typeIndex);
		// Only parsers that accept a path prefix get one, and only when the parameter is set;
		// otherwise the parser keeps whatever prefix it had.
		if (reportParser instanceof IPathPrefixedReportParser) {
			String pathPrefix = query.getStringParameter(PATH_PREFIX_PARAMETER_NAME);
			if (pathPrefix != null) {
				((IPathPrefixedReportParser) reportParser).setPathPrefix(Optional.of(pathPrefix));
			}
		}

		return reportParser;
	}
}

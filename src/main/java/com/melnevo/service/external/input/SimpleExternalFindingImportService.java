/*
 * Builds import infos for the session-based upload by parsing the request body as a generic
 * external findings report. Paths in the report are resolved against the project's file and token
 * data as read at the upload commit on its branch. Group descriptions come from a global index.
 * Parse failures become bad-request errors.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.generic.GenericExternalFindingsParser;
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

/**
 * A simple service for importing external findings.
 */
@ASolmeRioService(id = "add-external-findings", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(
		description = "Service for importing external findings. To use this service, a client first obtains a " +
				"session ID by using the GET method. Next the client uploads one or more results using the PUT" +
				" " +
				"method. Finally, the session is closed using the POST method. To delete/abort a pending session, " +
				"use DELETE. Alternatively, the " +
				"skip-session parameter can be used, to achieve all of this in one " +
				"step.")
public class SimpleExternalFindingImportService extends SessionBasedExternalResultsImportServiceBase {

	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query)
			throws ServiceException, StorageException {
		// The commit comes straight from the query and its timestamp is used as given, without the
		// adjustments createSession applies to the session's own commit.
		CommitDescriptor commit = getUploadCommit(query);
		HistoryAccessOption historyAccess = getAccessOptionForDefaultBranch(commit);

		// The path, token and binary indexes are all opened with the same history access, so the
		// parser sees one consistent snapshot of the project at that commit.
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccess);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyAccess);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccess);

		// Group descriptions are server-wide, so this index is opened from global storage with no
		// history access option.
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = getGlobalStorageSystem()
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);

		GenericExternalFindingsParser parser = new GenericExternalFindingsParser();
		parser.init(getLogger(), tokenElementIndex, binaryElementIndex, pathLookupIndex, null);
		// The group description index is set after init and before parse, so it is available when
		// parsing starts.
		parser.setExternalFindingsGroupDescriptionIndex(externalFindingsGroupDescriptionIndex);
		try {
			parser.parse(query.getContent());
			return parser.getInfos();
		} catch (ReportParserException e) {
			// Report parsing errors are rethrown as a bad request carrying the parser's message
			// and cause. Other exceptions from parse propagate unchanged.
			throw new BadRequestException("Failed to parse report: " + e.getMessage(), e);
		}
	}

}

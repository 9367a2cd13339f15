/*
 * Lists, in time order, the external analysis uploads that touched one path, which is taken from
 * the request target. process stores the target in a field and then hands off to the inherited
 * process. That inherited process checks administrative access and calls generateDump with a
 * writer whose text becomes the plain-text response. generateDump loads all commit infos, sorts
 * them by timestamp and prints one line for each upload whose file delta names the path as added,
 * changed or deleted.
 */
package com.melnevo.service.debug;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.service.external.ExternalAnalysisResultsService;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Dumps the detail information for external analysis results.
 */
@ASolmeRioService(id = "debug-dump-external-analysis-results", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps the detail information for external analysis results.")
public class DebugExternalAnalysisResultsService extends DebugDumpServiceBase {

	private String tracePath;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// This must run before super.process, because the inherited process calls generateDump,
		// which reads this field.
		tracePath = query.getTarget();
		return super.process(query);
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		List<ExternalAnalysisCommitInfo> commitInfos = ExternalAnalysisResultsService.loadCommitInfos(getServiceInfo());
		// Sorts the loaded list in place, oldest first; uploads that do not touch the path print
		// nothing, so the output may be empty.
		commitInfos.sort(Comparator.comparingLong(CommitAssociatedObjectBase::getTimestamp));

		for (ExternalAnalysisCommitInfo commitInfo : commitInfos) {
			// This is an exact string match; a path listed both as changed and as deleted in one
			// delta is reported only as added/modified.
			if (commitInfo.getFileDelta().getAddedOrChangedKeysAsStrings().contains(tracePath)) {
				dumpInfo(commitInfo, "added/modified", writer);
			} else if (commitInfo.getFileDelta().getDeletedKeysAsStrings().contains(tracePath)) {
				dumpInfo(commitInfo, "deleted", writer);
			}
		}
	}

	/**
	 * Dumps information about the given commit info.
	 */
	private static void dumpInfo(ExternalAnalysisCommitInfo commitInfo, String change, PrintWriter writer) {
		// Prints the commit, then the partition in brackets, then the change kind; for example, an
		// upload in partition p that deleted the path ends with "[p] deleted".
		writer.println(commitInfo.getCommit() + " [" + commitInfo.getPartition() + "] " + change);
	}

}

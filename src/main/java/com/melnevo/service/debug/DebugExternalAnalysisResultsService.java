/*
 * Traces one file path through the project's stored external analysis results. It prints each
 * commit whose file delta added, changed or deleted that path, ordered by commit timestamp.
 * process stores the query target as the path before delegating to the base class, because
 * generateDump compares every delta against it.
 */
package com.melnevo.service.debug;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Debugging service for external analysis results. Showing where a file got added, modified, deleted
 */
@ASolmeRioService(id = "debug-dump-external-analysis-results", scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps the detail information for external analysis results.")

public class DebugExternalAnalysisResultsService extends DebugDumpServiceBase {

	private String tracePath;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// This must be assigned before super.process, because generateDump reads it.
		tracePath = query.getTarget();
		return super.process(query);
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		List<ExternalAnalysisCommitInfo> commitInfos = loadCommitInfos();
		// List.sort is stable, so commits with equal timestamps keep the order in which they were
		// loaded.
		commitInfos.sort(Comparator.comparingLong(CommitAssociatedObjectBase::getTimestamp));
		for (ExternalAnalysisCommitInfo commitInfo : commitInfos) {
			// An added or changed match takes precedence. A commit listing the path in both sets
			// is printed once, as "added/modified".
			if (commitInfo.getFileDelta().getAddedOrChangedKeysAsStrings().contains(tracePath)) {
				dumpInfo(commitInfo, "added/modified", writer);
			} else if (commitInfo.getFileDelta().getDeletedKeysAsStrings().contains(tracePath)) {
				dumpInfo(commitInfo, "deleted", writer);
			}
		}
	}

	private List<ExternalAnalysisCommitInfo> loadCommitInfos() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = getServiceInfo().getProjectStorageSystem();
		// The store is opened under the fixed name "external-analysis-results" in the project's
		// storage system.
		IStore analysisResultIndex = SchemaAwareStorageSystem
				.openStoreChecked("external-analysis-results", ExternalAnalysisResultIndex.class,
						projectStorageSystem, true, null);
		return ExternalAnalysisResultIndex.loadCommitInfos(analysisResultIndex);
	}

	private static void dumpInfo(ExternalAnalysisCommitInfo commitInfo, String change, PrintWriter writer) {
		// Each line has the form "commit [partition] change", for example "abc [p1] deleted".
		writer.println(commitInfo.getCommit() + " [" + commitInfo.getPartition() + "] " + change);
	}
}

/*
 * Finds the repository log entry of the last commit that touched one element, whose uniform path
 * is the target after the slash. process reads the optional end commit from t and the
 * excludeExternalUploads flag, then calls findLastChangeForElement. That method reads the element
 * history index as of the end commit and looks up that commit's entry in the repository log index.
 * When external uploads are excluded and the entry came from "external analysis",
 * findCodeCommitInRawStore walks the raw element history to find the first entry from another
 * source. Each lookup that finds nothing yields null, which is serialized as the result.
 */
package org.solmerio.engine.service.repository;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the entry for the last change containing a given element. The value after the slash of the service path
 * is interpreted as a uniform path. Returns null if there is no entry.
 * <p>
 * Returns an entry from the {@link RepositoryLogIndex}.
 *
 */
@ASolmeRioService(id = "repository-log-last-change", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the entry for the last change containing the given file (or null).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryLogEntry", description = "The value after the slash is interpreted as a uniform path.")
@ASolmeRioServiceParameterDocs({
		// process reads t through parseCommit and excludeExternalUploads through
		// getBooleanParameter.
		@ASolmeRioServiceParameterDoc(name = "t", description = "If this is provided, "
				+ "the latest log entry at the given time or earlier is returned. Otherwise, the latest available "
				+ "log entry is returned."),
		@ASolmeRioServiceParameterDoc(name = "excludeExternalUploads", description = "Whether "
				+ "external uploads (e.g. test coverage uploads) "
				+ "should be ignored for the last change date. Default is false", required = false),

})
public class ElementLastChangeService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Only GET is accepted, and the check runs before any parameter is parsed.
		query.checkMethod(EHttpMethod.GET);

		CommitDescriptor endCommit = parseCommit(query.getStringParameter("t"));
		boolean excludeExternalUploads = query.getBooleanParameter("excludeExternalUploads");
		return serializeObjectToHttp(findLastChangeForElement(query.getTarget(), endCommit, excludeExternalUploads),
				query);
	}

	/** Look up a single element path. */
	/* package */ RepositoryLogEntry findLastChangeForElement(String uniformPath,
																CommitDescriptor endCommit,
																boolean excludeExternalUploads) throws StorageException {
		// Opening the index at the end commit's branch and timestamp makes the lookup see the
		// element's history as of that point, not the latest state.
		ElementHistoryIndex elementHistoryIndex = openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));
		// The value stored for a path is its most recent history entry at the chosen point in
		// time.
		ElementHistoryEntry lastEntry = elementHistoryIndex.getValue(uniformPath);
		if (lastEntry == null) {
			return null;
		}

		// The log index is opened with no history option, and it is also passed on so the
		// raw-store path can resolve several commits in one call.
		RepositoryLogIndex repoLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// A commit that has no entry in the log index ends the lookup with null rather than an
		// error.
		RepositoryLogEntry result = repoLogIndex.getEntry(lastEntry.getCommit());
		if (result == null) {
			return null;
		}

		// Only entries whose repository identifier is exactly "external analysis" trigger the
		// fallback; any other entry is returned as is.
		if (excludeExternalUploads && result.getRepositoryIdentifier().equals("external analysis")) {
			return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex);
		}

		return result;
	}

	/**
	 * Get the latest revision of the given element from the raw store that is not an external upload.
	 */
	private RepositoryLogEntry findCodeCommitInRawStore(String uniformPath, CommitDescriptor endCommit,
														RepositoryLogIndex repoLogIndex) throws StorageException {
		// The raw store is opened directly so that the full list of history entries can be read,
		// not only the newest value the index returns.
		IStore rawElementHistoryStore = openStoreInProject("elementhistory",
				ElementHistoryIndex.class);
		SchemaEntry schemaEntry = getProjectStorageSystem().getSchema().getEntry("elementhistory");
		// The history is read up to the end commit, so commits made after it are never considered.
		List<ElementHistoryEntry> elementHistoryList = HistoryUtils.getEntryHistory(uniformPath, endCommit, 0,
				openCommitDescriptorIndex(), rawElementHistoryStore, schemaEntry);
		List<CommitDescriptor> commits = elementHistoryList.stream().map(entry -> entry.getCommit())
				.collect(Collectors.toList());
		// Entries are matched to commits by position, so index i of logEntries belongs to
		// commits.get(i).
		List<RepositoryLogEntry> logEntries = repoLogIndex.getEntries(commits);
		for (int i = 0; i < commits.size(); i++) {
			// A commit without a log entry is logged and skipped, and the search goes on to the
			// next commit.
			if (logEntries.get(i) == null) {
				getLogger().error("No repository log entry found for commit " + commits.get(i));
			} else if (!"external analysis".equals(logEntries.get(i).getRepositoryIdentifier())) {
				return logEntries.get(i);
			}
		}
		// Reached when the history is empty or every entry is external or missing; the caller then
		// serializes null.
		getLogger().error("Did not find last change for " + uniformPath);
		return null;
	}

}

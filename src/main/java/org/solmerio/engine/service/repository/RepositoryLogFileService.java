package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service providing information about files in the repository at a given commit.
 */
@ASolmeRioService(id = "repository-log-file/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns repository log file entries, i.e. the association between "
		+ "files and repository log entries.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RepositoryLogFileHistoryEntry>", description = "If the value after the slash is a "
		+ "number it is interpreted as a timestamp (milliseconds since 1970) and all "
		+ "entries for the log identified by this timestamp are returned. Otherwise, the "
		+ "value is interpreted as a uniform path and all entries affecting this "
		+ "uniform path are returned.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a "
				+ "timestamp giving the time (in milliseconds since 1970) for which the "
				+ "data should be provided. This can optionally be prefixed by the name "
				+ "of the branch, followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogFileService.EXCLUDE_EXTERNAL_UPLOADS_PARAMETER, description = RepositoryLogFileService.EXCLUDE_EXTERNAL_UPLOAD_PARAMTER_DESCRIPTION) })
public class RepositoryLogFileService extends SolmeRioServiceBase {

	/** Name of the query parameter to exclude external uploads. */
	public static final String EXCLUDE_EXTERNAL_UPLOADS_PARAMETER = "excludeExternalUploads";

	/**
	 * Description for the query paramter in external upload services.
	 */
	public static final String EXCLUDE_EXTERNAL_UPLOAD_PARAMTER_DESCRIPTION = "Whether to exclude external uploads (e.g. coverage uploads) from the result.";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {
		// Only GET is accepted; any other method is rejected before a store or index is opened.
		query.checkMethod(EHttpMethod.GET);

		String target = query.getTarget();

		// A target that matches the commit pattern is served from the per-commit log file index;
		// any other target is taken as a uniform path and its history is walked.
		if (SERVICE_COMMIT_PATTERN.matcher(target).matches()) {
			return filterAndSerialize(getRepositoryLogFileHistoryEntriesByCommit(target), query);
		} else {

			IStore rawElementHistoryStore = openStoreInProject(
					"elementhistory", ElementHistoryIndex.class);
			SchemaEntry schemaEntry = getProjectStorageSystem().getSchema()
					.getEntry("elementhistory");

			// Without a "t" parameter, the walk starts at the head of the default branch, with
			// Long.MAX_VALUE as the timestamp.
			CommitDescriptor endCommit = determineEndCommit(query);

			// Architecture artifact paths carry a prefix that is stripped here, so the history is
			// looked up under the plain path.
			if(ArchitectureMetricsUtils.isArchitectureArtifactPath(target)) {
				target = ArchitectureMetricsUtils.removeArchitecturePathPrefix(target);
			} 
			List<ElementHistoryEntry> elementHistoryList = HistoryUtils
					.getEntryHistory(target, endCommit, 0, openCommitDescriptorIndex(),
							rawElementHistoryStore, schemaEntry);

			// After this reversal, createRepositoryLogFileEntries can walk the list from its last
			// index down to 0.
			Collections.reverse(elementHistoryList);

			List<RepositoryLogFileHistoryEntry> entries = createRepositoryLogFileEntries(
					rawElementHistoryStore, 0, target, elementHistoryList, schemaEntry);
			// The entries are built in the order the history is walked, and this reversal restores
			// the opposite order for the response.
			Collections.reverse(entries);
			return filterAndSerialize(entries, query);
		}
	}

	/**
	 * Filter log file history entries according to query parameters and serialize
	 * result.
	 */
	private HttpResult filterAndSerialize(List<RepositoryLogFileHistoryEntry> entries,
			HttpQuery query) throws StorageException {
		// Filtering costs an extra repository log lookup, so it only runs when the parameter is
		// set.
		boolean excludeExternalUploads = query.getBooleanParameter(EXCLUDE_EXTERNAL_UPLOADS_PARAMETER);
		if (excludeExternalUploads) {
			return serializeObjectToHttp(filterExternalUploads(entries), query);
		}
		return serializeObjectToHttp(entries, query);
	}

	/**
	 * Retrieves repository log entries for the entries referenced, and filters them
	 * by their repository identifier. External analysis logs are removed from the
	 * resulting list.
	 */
	private List<RepositoryLogFileHistoryEntry> filterExternalUploads(
			List<RepositoryLogFileHistoryEntry> entries) throws StorageException {
		RepositoryLogIndex repoLogIndex = openProjectIndex(RepositoryLogIndex.class,
				null);
		// The lookup returns one log entry per commit, and the loop relies on it keeping the order
		// and length of the input, so that index i matches entries.get(i).
		List<RepositoryLogEntry> repoLogEntries = repoLogIndex
				.getEntries(CollectionUtils.map(entries, CommitAssociatedObjectBase::getCommit));
		List<RepositoryLogFileHistoryEntry> filteredEntries = new ArrayList<>();
		for (int i = 0; i < repoLogEntries.size(); i++) {
			// Entries whose commit came from the "external analysis" repository are dropped, and
			// all others are kept in their original order.
			if (!repoLogEntries.get(i).getRepositoryIdentifier()
					.equals("external analysis")) {
				filteredEntries.add(entries.get(i));
			}
		}
		return filteredEntries;
	}

	/** Returns all repository log file history entries for the given commit. */
	private List<RepositoryLogFileHistoryEntry> getRepositoryLogFileHistoryEntriesByCommit(
			String commitDescription) throws StorageException, BadRequestException {
		CommitDescriptor commit = parseCommit(commitDescription);

		RepositoryLogFileIndex logFileIndex = IndexUtils
				.openRepositoryLogFileIndex(getProjectStorageSystem());
		List<RepositoryLogFileEntry> entries = logFileIndex
				.getEntriesByCommit(commit);
		// History is read as of the requested branch and timestamp, so the change types reflect
		// that commit and not the current head.
		ElementHistoryIndex historyIndex = openProjectIndex(
				ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(),
						commit.getTimestamp()));
		return RepositoryLogFileUtils.augmentWithHistoryInformation(entries,
				historyIndex);
	}

	/**
	 * Iterates over the elementHistoryList to obtain the list of entries which
	 * affected the file given by its uniformPath. The history is traversed
	 * backwards and origin changes are followed to track file name changes.
	 */
	private List<RepositoryLogFileHistoryEntry> createRepositoryLogFileEntries(
			IStore rawElementHistoryStore, long start, String uniformPath,
			List<ElementHistoryEntry> elementHistoryList, SchemaEntry schemaEntry)
					throws AssertionError, StorageException {
		List<RepositoryLogFileHistoryEntry> entries = new ArrayList<>();
		// The loop index is reassigned inside the switch, so this is not a plain single pass over
		// the list.
		for (int i = elementHistoryList.size() - 1; i >= 0; i--) {
			ElementHistoryEntry elementHistory = elementHistoryList.get(i);

			entries.add(new RepositoryLogFileHistoryEntry(uniformPath, elementHistory));

			switch (elementHistory.getChangeType()) {
			// ADD sets i to 0, and the loop decrement then ends iteration, so nothing older than
			// the file's creation is included.
			case ADD:
				// the file was added here, so the history ends
				i = 0;
				break;
			// A rename or move restarts the walk on the origin path at the origin commit. The
			// entry recorded here still uses the new path.
			case ORIGIN_CHANGE:
				// set the path of the previous file name
				uniformPath = elementHistory.getOriginPath();
				// end of the current history part is found,
				// continue with the history of the origin
				elementHistoryList = HistoryUtils.getEntryHistory(uniformPath,
						elementHistory.getOriginCommit(), start,
						openCommitDescriptorIndex(), rawElementHistoryStore, schemaEntry);
				Collections.reverse(elementHistoryList);

				// i will be decreased by one in the next
				// iteration
				i = elementHistoryList.size();
				break;
			default:
				break;
			}
		}
		return entries;
	}

	/**
	 * Determines the end commit from the "t" parameter, defaulting to the head of
	 * the default branch.
	 */
	private CommitDescriptor determineEndCommit(HttpQuery query)
			throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();
		if (!parameters.containsKey("t")) {
			// Long.MAX_VALUE stands for "latest" on the default branch.
			return new CommitDescriptor(openCommitDescriptorIndex().getDefaultBranchName(), Long.MAX_VALUE);
		}
		// Only the first value of a repeated "t" parameter is used.
		return parseCommit(parameters.get("t")[0]);
	}

}

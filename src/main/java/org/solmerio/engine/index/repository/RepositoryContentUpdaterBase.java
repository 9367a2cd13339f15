package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.iec.StructuredTextElementInfoExtractorPCWORX;
import org.solmerio.engine.index.repository.base.RepositoryContentCacheIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.ConnectionCloser;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for processors that load contents from a repository and process it
 * for use in the query engine.
 * <p>
 * The purpose of this class is to unify loading the repository contents. The
 * repository connection is obtained from
 * {@link RepositoryContentUpdaterBase#createRepositoryConnection()}.
 */
public abstract class RepositoryContentUpdaterBase extends RepositoryChangesProcessorBase {

	/** List of binary contents to persist. Used for batch preparation. */
	private final PairList<String, byte[]> binaryElementValues = new PairList<>();

	/** List of report contents to persist. Used for batch preparation. */
	private final PairList<String, ReportContentIndex.ReportContent> reportContentValues = new PairList<>();

	/** List of token contents to persist. Used for batch preparation. */
	private final PairList<String, BasicTokenElementInfo> tokenElementValues = new PairList<>();

	/** Commit tree index. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/** Transformation for commit branches */
	private final StringTransformation branchTransformation = new StringTransformation();

	/** Repository connection */
	private IRepositoryConnection repositoryConnection;

	/** Binary element index. */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "rw-index")
	public BinaryElementIndex binaryElementIndex;

	/** Report content index. */
	@ASolmeRioFieldParameter(parameter = "report-content", attribute = "rw-index")
	public ReportContentIndex reportContentIndex;

	/** Token index. */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index")
	public BasicTokenElementIndex tokenElementIndex;

	/**
	 * If set to true, we are currently processing a hidden revision and must
	 * update differently
	 */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value")
	public boolean hiddenElementConnector;

	/** The index to update. */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index")
	public RepositoryLogFileIndex logFileIndex;

	/** The project repository changes index (file-based). */
	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "rw-index")
	public ProjectRepositoryChangeIndex projectChangeIndex;

	/** The index to update. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index")
	public RepositoryLogIndex globalLogIndex;

	/** The commit descriptor index to update. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "rw-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Holds the repository content if caching is enabled. */
	@ASolmeRioFieldParameter(parameter = "repository-content-cache", attribute = "rw-global")
	public RepositoryContentCacheIndex contentCache;

	/** Patterns for renaming branches */
	@ASolmeRioParameter(name = "branch-rename", description = "Pattern for branch renaming.")
	public void addBranchRenameRule(@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
			throws SolmeRioException {
		branchTransformation.add(regex, replacement);
	}

	/** The encoding to use (if any). */
	private Charset encoding = Charset.defaultCharset();

	/** Sets the encoding to be used when loading files. */
	@ASolmeRioParameter(name = "encoding", maxOccurrences = 1, description = "Set encoding for files in this scope [default encoding is used if not set].")
	public void setEncoding(
			@ASolmeRioAttribute(name = "name", description = "Name of the encoding") String encodingName)
			throws SolmeRioException {
		encoding = CommonUtils.obtainEncoding(encodingName);
	}

	private Pattern partitionPattern = null;

	/** Sets the regular expression for extracting a partition. */
	@ASolmeRioParameter(name = "partition-pattern", maxOccurrences = 1, minOccurrences = 0)
	public void setPartitionPattern(
			@ASolmeRioAttribute(name = "regex", description = "The regex pattern to extract the partition") String regex) {
		// An empty regex leaves the partition pattern null, which disables partition extraction.
		if (!StringUtils.isEmpty(regex)) {
			partitionPattern = Pattern.compile(regex);
		}
	}

	/** Patterns for renaming authors */
	private final StringTransformation authorTransformation = new StringTransformation();

	/** Adds an author renaming rule */
	@ASolmeRioParameter(name = "author-rename", description = "Pattern for author renaming.")
	public void addAuthorRenameRule(@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
			throws SolmeRioException {
		authorTransformation.add(regex, replacement);
	}

	/** Filtering support */
	@ASolmeRioParameterObject
	public final RepositoryContentUpdaterFilteringSupport filteringSupport = new RepositoryContentUpdaterFilteringSupport();

	/** Mapping support */
	@ASolmeRioParameterObject
	public final RepositoryContentUpdaterMappingSupport mappingSupport = new RepositoryContentUpdaterMappingSupport();

	/** Token element info extractors for special languages */
	private final List<ITokenElementInfoExtractor> tokenElementInfoExtractors = Collections
			.singletonList(new StructuredTextElementInfoExtractorPCWORX());

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processChangedEntries(List<RepositoryChangeEntry> entries, List<RepositoryChangeEntry> allEntries,
			boolean firstRunOfDelta) throws SolmeRioException {
		try {
			repositoryConnection = createRepositoryConnection();
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		}

		// Make sure the connection gets closed when the process is shut down.
		getProcessorInfo().registerShutdownHook(new ConnectionCloser(repositoryConnection, getLogger()), false);

		BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(getLogger(),
				branchTransformation, commitTreeIndex);

		// Extending entries and writing the global log entry happen once per delta; later runs of
		// the same delta skip this so the log entry is not stored twice.
		if (firstRunOfDelta) {
			extendEntriesAndStoreGlobalLogEntry(entries, allEntries, branchRenamingFacade);
		}

		// Returning here skips content loading, persisting and log file updates when there is
		// nothing to process, but the global log entry above may already be stored.
		if (entries.isEmpty()) {
			return;
		}

		loadAndProcessRepositoryContent(entries, branchRenamingFacade);
		// Content is persisted before deletions are removed, so a path that appears in both lists
		// ends up removed.
		persistContent();
		removeDeletedElements(entries);
		// Hidden revisions update the content indexes but do not add per-file log or project
		// change entries.
		if (!hiddenElementConnector) {
			updateRepositoryLogFileIndex(entries);
			updateProjectRepositoryChangeIndex(entries);
		}
	}

	/**
	 * Extends the given entries by the entries of additionally required commit
	 * tree nodes and adds a corresponding {@link RepositoryLogEntry} to
	 * {@link #globalLogIndex}.
	 *
	 * @param entries
	 *            entries of processed commit (may be extended)
	 * @param allEntries
	 *            entries of all commits loaded in this run (may be extended)
	 * @param branchRenamingFacade
	 *            utility for performing and caching transformations on revision
	 *            or branch name
	 */
	private void extendEntriesAndStoreGlobalLogEntry(List<RepositoryChangeEntry> entries,
			List<RepositoryChangeEntry> allEntries, BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws SolmeRioException {
		ICommitTreeNode commitTreeNode = branchRenamingFacade.getNodeByBranchAndAdjustedTimestamp(
				branchRenamingFacade.unrenameBranch(commit.getBranchName()), commit.getTimestamp());
		CommitDescriptor firstParent = ((ParentedCommitDescriptor) commit).getFirstParentCommit();

		// If the first parent commit is not the parent commit of the current
		// commit in the commit tree, additional traversal is necessary. Assume
		// the current commit descriptor to be the target and the nearest
		// non-empty parent to be the source of a complete repository content
		// update. If the parent node and the first parent's commit descriptor
		// differ in time stamp or branch name, we need to do the update to
		// reflect possible repository content changes.
		List<ICommitTreeNode> requiredNodes = RepositoryContentUpdaterUtils.determineRequiredAdditionalNodesToBeScanned(
				(ParentedCommitDescriptor) commit, commitTreeNode, branchRenamingFacade,
				commitDescriptorIndex, true, commit -> true, getLogger());

		try {
			List<RepositoryChangeEntry> additionalEntries = determineAdditionalRepositoryLogEntries(allEntries,
					requiredNodes);
			// Additional entries go into both lists so the content load below sees them and the
			// global log counts include them.
			entries.addAll(additionalEntries);
			allEntries.addAll(additionalEntries);
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		}

		if (firstParent != null) {
			List<? extends ICommitTreeNode> parents = commitTreeNode.getNonEmptyParents(
					x -> true, getLogger());
			// If the nearest non-empty parent in the commit tree is not the first parent commit,
			// the change types from the repository were computed against a different base and are
			// corrected against the current token index; with no non-empty parent at all, the same
			// correction applies.
			if (parents.isEmpty() || !isSameCommit(parents.get(0), firstParent)) {
				// Both lists are patched because additional entries were added to both above and
				// the global log entry is built from allEntries.
				patchChangeTypes(allEntries, tokenElementIndex);
				patchChangeTypes(entries, tokenElementIndex);
			}
		}

		try {
			// The global log entry is stored only on the first run of a delta, after the entry
			// lists were extended and patched, so its add, edit and delete counts reflect the
			// corrected change types.
			storeGlobalLogEntry(allEntries, commitTreeNode);
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Checks if the specified commit trees points to the same commit. */
	private static boolean isSameCommit(ICommitTreeNode commitTreeNode, CommitDescriptor commitDesriptor) {
		// Two commits count as the same when both the adjusted timestamp and the branch name
		// match; the branch name is compared as stored in the commit tree node.
		return commitTreeNode.getAdjustedTimestamp().getAsLong() == commitDesriptor.getTimestamp()
				&& commitTreeNode.getRevision().getBranchName().equals(commitDesriptor.getBranchName());
	}

	/**
	 * Since {@link ParentedCommitDescriptor#getFirstParentCommit()} may not belong
	 * to the same branch every time, we are not certain that the entries we
	 * received are the complete set as changes on other branches/revisions may
	 * not be listed. Thus, we also need to process those branches in List
	 * {@code requiredNodes} separately.
	 */
	private List<RepositoryChangeEntry> determineAdditionalRepositoryLogEntries(List<RepositoryChangeEntry> entries,
			List<ICommitTreeNode> requiredNodes) throws RepositoryException, StorageException {
		Set<String> seenPaths = new HashSet<>(CollectionUtils.map(entries, RepositoryChangeEntry::getRepositoryPath));
		List<RepositoryChangeEntry> result = new ArrayList<>();

		for (ICommitTreeNode requiredNode : requiredNodes) {
			determineAdditionalRepositoryLogEntries(requiredNode, result, seenPaths);
		}
		return result;
	}

	/**
	 * Adds the not yet seen changes of the given node to the result. If the node
	 * has no non-empty parent, all files under the node's revision are added as
	 * add entries. Thus, possibly deletions on commitTreeNode's revision that
	 * happened on other branches are not detected here and depend on the incoming
	 * change set. See {@link #patchChangeTypes} for how these are fixed.
	 */
	private void determineAdditionalRepositoryLogEntries(
			ICommitTreeNode requiredNode, List<RepositoryChangeEntry> result, Set<String> seenPaths)
			throws RepositoryException, StorageException {
		List<? extends ICommitTreeNode> nonEmptyParents = requiredNode.getNonEmptyParents(
				x -> true, getLogger());
		if (nonEmptyParents.isEmpty()) {
			// no parent to compare with, thus we need a complete crawl here
			Set<String> paths = repositoryConnection.crawl(requiredNode.getRevision());
			// seenPaths.add returns false for a path already listed, so each path enters the
			// result at most once across all required nodes and the incoming entries.
			paths.stream().filter(seenPaths::add).forEach(path -> result.add(new RepositoryChangeEntry(path,
					requiredNode.getRevision().getRevision(), ERepositoryChangeType.ADD, commit)));
		} else {
			CommitTreeRevision parentRevision = nonEmptyParents.get(0).getRevision();
			RepositoryChangeSet changeSet = repositoryConnection.getChangeSet(requiredNode.getRevision(),
					parentRevision);
			if (changeSet != null) {
				// Filtering through seenPaths drops paths already covered by the incoming change
				// entries or by an earlier required node, so the first occurrence wins.
				List<String> paths = changeSet.getChangePaths().stream().filter(seenPaths::add)
						.collect(Collectors.toList());
				List<BasicTokenElementInfo> tokenElements = tokenElementIndex.getValues(paths);
				// The token lookup returns one value per requested path in the same order, so
				// index i pairs each path with its stored element; null means the path is not
				// indexed yet.
				for (int i = 0; i < paths.size(); i++) {
					String path = paths.get(i);
					BasicTokenElementInfo element = tokenElements.get(i);
					addChangeEntry(result, requiredNode.getRevision().getRevision(), changeSet, path, element);
				}
			}
		}
	}

	/**
	 * Adds the change entry with patched change type to the result. If the type of
	 * change as found {@link #patchChangeType(RepositoryChangeInfo,
	 * BasicTokenElementInfo)} cannot happen, it is not added to the result.
	 */
	private void addChangeEntry(List<RepositoryChangeEntry> result, String revision,
			RepositoryChangeSet changeSet, String path, BasicTokenElementInfo element) {
		RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);
		ERepositoryChangeType changeType = patchChangeType(changeInfo, element);
		if (changeType != null) {
			result.add(new RepositoryChangeEntry(path, revision, changeType, commit,
					changeInfo.getOriginPath(), changeInfo.getOriginCommit()));
		}
	}

	/**
	 * Change types of unknown repository change entries might be wrong as the scan
	 * is not always incremental. e.g. marked as add but the file has already been
	 * previously scanned (file has been deleted in another branch). If the database
	 * of the branch is untouched, we can rely on comparing it's existence to the
	 * existence of the incoming repositoryChangeEntry to figure out the correct
	 * change type.
	 */
	void patchChangeTypes(List<RepositoryChangeEntry> repositoryChangeEntries, BasicTokenElementIndex tokenElementIndex)
			throws StorageException {
		// The lookup result is matched by position to the entries, so the uniform path list must
		// keep the order of the entries.
		List<BasicTokenElementInfo> tokenElements = tokenElementIndex
				.getValues(repositoryChangeEntries.stream().map(entry -> getUniformPath(entry))
						.collect(Collectors.toList()));

		List<RepositoryChangeEntry> entriesToRemove = new ArrayList<>();
		for (int i = 0; i < repositoryChangeEntries.size(); i++) {
			RepositoryChangeEntry repositoryChangeEntry = repositoryChangeEntries.get(i);
			ERepositoryChangeType patchedChangeType = patchChangeType(repositoryChangeEntry, tokenElements.get(i));
			if (patchedChangeType == null) {
				entriesToRemove.add(repositoryChangeEntry);
			} else {
				repositoryChangeEntry.setChangeType(patchedChangeType);
			}
		}
		// Removal happens after the loop so that index i keeps pointing at the entry that matches
		// tokenElements.get(i) during iteration.
		repositoryChangeEntries.removeAll(entriesToRemove);
	}

	/**
	 * Determines the correct change type based on the given change info and token
	 * element as if this scan is a full scan. Might return null if this change is
	 * impossible if this scan is a full scan.
	 */
	private static ERepositoryChangeType patchChangeType(RepositoryChangeInfo repositoryChangeInfo,
			BasicTokenElementInfo tokenElement) {
		ERepositoryChangeType changeType = repositoryChangeInfo.getChangeType();
		// A delete of a path that was never indexed has nothing to remove, so the entry is dropped
		// by returning null.
		if (tokenElement == null && changeType == ERepositoryChangeType.DELETE) {
			return null;
		} else if (tokenElement == null && changeType == ERepositoryChangeType.EDIT) {
			return ERepositoryChangeType.ADD;
		} else if (tokenElement != null && changeType == ERepositoryChangeType.ADD) {
			return ERepositoryChangeType.EDIT;
		} else {
			return changeType;
		}
	}

	/**
	 * Stores a global repository log entry for the given entries in
	 * {@link #globalLogIndex}.
	 */
	private void storeGlobalLogEntry(List<RepositoryChangeEntry> entries, ICommitTreeNode commitTreeNode)
			throws StorageException, RepositoryException {
		int numAdded = 0;
		int numChanged = 0;
		int numDeleted = 0;
		EnumSet<ECommitType> commitTypes = EnumSet.noneOf(ECommitType.class);

		for (RepositoryChangeEntry entry : entries) {
			// Report files only mark the commit as an external analysis commit and are not counted
			// as added, changed or deleted files.
			if (mappingSupport.isReportPath(entry)) {
				commitTypes.add(ECommitType.EXTERNAL_UPLOAD);
				continue;
			} else {
				commitTypes.add(ECommitType.CODE_COMMIT);
			}

			switch (entry.getChangeType()) {
			case ADD:
				numAdded++;
				break;
			case EDIT:
				numChanged++;
				break;
			case DELETE:
				numDeleted++;
				break;
			default:
				// Any change type other than add, edit and delete fails hard, so a new enum value
				// must be handled here.
				throw new AssertionError("Unknown repository change type: " + entry.getChangeType());
			}
		}

		addGlobalLogEntry(commitTreeNode, numAdded, numChanged, numDeleted, commitTypes);
	}

	/** Adds a global log entry containing some information of the given commit. */
	private void addGlobalLogEntry(ICommitTreeNode commitTreeNode, int numAdded, int numChanged, int numDeleted,
			EnumSet<ECommitType> commitTypes) throws RepositoryException, StorageException {

		String message = "Melnevo import";
		String author = "Melnevo import";
		// A root node with no parent revisions has no commit to read author and message from, so
		// the fixed import text is used for both.
		if (!commitTreeNode.getParentRevisions().isEmpty()) {
			Pair<String, String> authorAndCommitMessage = repositoryConnection
					.getAuthorAndCommitMessage(commitTreeNode.getRevision(), commitTreeNode.getParentRevisions());
			message = authorAndCommitMessage.getSecond();
			// The author rename rules apply only to authors read from the repository, never to the
			// fixed import text.
			author = authorTransformation.apply(authorAndCommitMessage.getFirst());
		}
		globalLogIndex
				.setEntry(new RepositoryLogEntry(commitTreeNode.getRevision().getRevision(), commit,
						RepositoryContentUpdaterUtils.getPrefixedCommitMessage(message, hiddenElementConnector), author,
						numAdded, numChanged, numDeleted, repositoryConnection.getConnectionIdentifier(), commitTypes));
	}

	/** Creates the {@link #repositoryConnection} */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;

	/**
	 * Filters the uninteresting files from the change entries, reads content of all
	 * remaining files and adds them as report, token or binary content to the
	 * lists that are persisted later by {@link #persistContent()}.
	 *
	 * @param entries
	 *            change entries for current commit
	 * @param branchRenamingFacade
	 *            facade allowing to perform and cache transformations on revision
	 *            or branch name
	 * @throws SolmeRioException
	 *             if loading and processing the repository content fails for some
	 *             reason
	 */
	private void loadAndProcessRepositoryContent(List<RepositoryChangeEntry> entries,
			BranchRenamingCommitTreeFacade branchRenamingFacade) throws SolmeRioException {
		List<RepositoryChangeEntry> filteredEntries = RepositoryContentUpdaterUtils.filterModifiedEntries(entries,
				repositoryConnection);
		List<String> paths = CollectionUtils.map(filteredEntries, RepositoryChangeEntry::getRepositoryPath);
		if (paths.isEmpty()) {
			return;
		}

		try {
			List<byte[]> contents = getContentForPaths(paths,
					branchRenamingFacade.unrenameBranch(RepositoryContentUpdaterUtils.createCommitTreeRevision(entries.get(0))));
			// The contents list is indexed like paths, so filteredEntries, paths and contents stay
			// aligned by position.
			for (int i = 0; i < paths.size(); i++) {
				String uniformPath = getUniformPath(filteredEntries.get(i));
				byte[] content = contents.get(i);

				String elementName = UniformPathUtils.getElementName(uniformPath);
				ELanguage language = mappingSupport.determineLanguage(elementName);
				EReportFormat format = mappingSupport.determineReportFormat(filteredEntries.get(i));

				// The report format is checked first, so a report file is stored as report content
				// even if its name maps to a language.
				if (format != null) {
					reportContentValues
							.add(uniformPath, new ReportContentIndex.ReportContent(format, commit.getTimestamp(),
									RepositoryContentUpdaterUtils.getTextContent(content, encoding),
									determinePartition(uniformPath)));
				} else if (language == null || language == ELanguage.SIMULINK) {
					binaryElementValues.add(uniformPath, content);
				} else {
					insertTokenElement(uniformPath, content, language);
				}
			}
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Returns the content of the files at the given paths as a list of byte[],
	 * using the content cache if the connection requests caching.
	 */
	private List<byte[]> getContentForPaths(List<String> paths, CommitTreeRevision revision)
			throws RepositoryException {
		// Without caching, content is read straight from the repository and the cache is neither
		// read nor written.
		if (!repositoryConnection.shouldCacheContent()) {
			return repositoryConnection.getContent(paths, revision);
		}

		Map<String, byte[]> repositoryPathToContentMapping = new HashMap<>();
		List<String> nonCachedPaths = new ArrayList<>();
		try {
			List<byte[]> values = contentCache.getContent(repositoryConnection.getRevisionIdentifier(revision), paths);
			// The cache returns one value per requested path in order, with null for a miss; only
			// the misses are fetched from the repository.
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i) != null) {
					repositoryPathToContentMapping.put(paths.get(i), values.get(i));
				} else {
					nonCachedPaths.add(paths.get(i));
				}
			}

			if (!nonCachedPaths.isEmpty()) {
				retrieveAndCacheContent(nonCachedPaths, revision, repositoryPathToContentMapping);
			}

			// Results are rebuilt in the order of paths so callers can keep pairing by index; for
			// example, with paths a, b, c and only b cached, a and c are fetched and the list is
			// still a, b, c.
			List<byte[]> results = new ArrayList<>(paths.size());
			for (String path : paths) {
				results.add(repositoryPathToContentMapping.get(path));
			}
			return results;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Loads the content of the given paths from the repository, adds it to the
	 * result and stores it in the content cache.
	 */
	private void retrieveAndCacheContent(List<String> nonCachedPaths, CommitTreeRevision revision,
			Map<String, byte[]> result) throws RepositoryException, StorageException {
		List<byte[]> resultsToCache = repositoryConnection.getContent(nonCachedPaths, revision);
		PairList<String, byte[]> contentToCache = new PairList<>(nonCachedPaths.size());
		for (int i = 0; i < nonCachedPaths.size(); i++) {
			result.put(nonCachedPaths.get(i), resultsToCache.get(i));
			contentToCache.add(nonCachedPaths.get(i), resultsToCache.get(i));
		}
		// Fetched content is written to the cache under the revision identifier so later runs on
		// the same revision find it.
		contentCache.cacheContent(contentToCache, repositoryConnection.getRevisionIdentifier(revision));
	}

	/** Determines the partition based on the given path. */
	private String determinePartition(String uniformPath) {
		if (partitionPattern == null) {
			return null;
		}

		Matcher matcher = partitionPattern.matcher(uniformPath);
		// find accepts a match anywhere in the path; no match logs a warning and leaves the
		// partition null.
		if (!matcher.find()) {
			getLogger().warn("Could not match " + uniformPath + " against pattern " + partitionPattern.pattern());
			return null;
		}

		// Without a capturing group the whole match is the partition; otherwise only the first
		// group is used. For example, pattern "src/(\w+)/" on "src/core/A.java" gives "core".
		if (matcher.groupCount() < 1) {
			return matcher.group();
		}

		return matcher.group(1);
	}

	/**
	 * Inserts the file at the given path and it's content as a
	 * {@link BasicTokenElementInfo} into a list for later persistence.
	 */
	private void insertTokenElement(String uniformPath, byte[] content, ELanguage language) throws SolmeRioException {
		ITokenElementInfoExtractor tokenElementInfoExtractor = null;
		for (ITokenElementInfoExtractor extractor : tokenElementInfoExtractors) {
			// The first extractor that accepts the file wins; files no extractor accepts get plain
			// text content with the configured filter deletions.
			if (extractor.canExtractFromSourceFile(language, content, uniformPath, getLogger())) {
				tokenElementInfoExtractor = extractor;
				break;
			}
		}
		if (tokenElementInfoExtractor != null) {
			BasicTokenElementInfo info = tokenElementInfoExtractor.getElementInfo(language, content, uniformPath,
					getLogger());
			tokenElementValues.add(uniformPath, info);
		} else {
			String textContent = RepositoryContentUpdaterUtils.getTextContent(content, encoding);
			List<Deletion> deletions = filteringSupport.determineDeletions(uniformPath, textContent, language,
					getLogger());
			BasicTokenElementInfo info = new BasicTokenElementInfo(uniformPath, language, textContent, deletions,
					RepositoryContentUpdaterUtils.determineDetails(uniformPath, hiddenElementConnector));
			tokenElementValues.add(uniformPath, info);
		}
	}

	/**
	 * Persists the content of updated files.
	 */
	private void persistContent() throws StorageException {
		if (!binaryElementValues.isEmpty()) {
			binaryElementIndex.setValues(binaryElementValues);
		}
		if (!reportContentValues.isEmpty()) {
			reportContentIndex.setValues(reportContentValues);
		}
		if (!tokenElementValues.isEmpty()) {
			tokenElementIndex.setValues(tokenElementValues);
		}
	}

	/**
	 * Removes elements of deleted files from the index.
	 */
	private void removeDeletedElements(List<RepositoryChangeEntry> entries) throws StorageException {
		List<String> deletedPaths = new ArrayList<>();
		for (RepositoryChangeEntry change : entries) {
			// Deletions are only removed for paths the connection still includes; the uniform path
			// is removed from all three indexes since the file could be stored in any of them.
			if (change.getChangeType() == ERepositoryChangeType.DELETE
					&& repositoryConnection.isIncluded(change.getRepositoryPath())) {
				deletedPaths.add(getUniformPath(change));
			}
		}

		if (!deletedPaths.isEmpty()) {
			tokenElementIndex.removeValues(deletedPaths);
			binaryElementIndex.removeValues(deletedPaths);
			reportContentIndex.removeValues(deletedPaths);
		}
	}

	/**
	 * Creates entries in repository log file index
	 */
	private void updateRepositoryLogFileIndex(List<RepositoryChangeEntry> entries) throws StorageException {
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			String uniformPath = getUniformPath(entry);
			// Report files get no per-file log entry.
			if (mappingSupport.isReportPath(entry)) {
				continue;
			}

			boolean deleted = entry.getChangeType() == ERepositoryChangeType.DELETE;

			repositoryLogFileEntries
					.add(new RepositoryLogFileEntry(entry.getCommit(), uniformPath, deleted));
		}

		logFileIndex.insertEntries(repositoryLogFileEntries);
	}

	/** Same as {@link #updateRepositoryLogFileIndex} but for file-based index. */
	private void updateProjectRepositoryChangeIndex(List<RepositoryChangeEntry> entries) throws StorageException {
		List<RepositoryChangeEntry> newEntries = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			String uniformPath = getUniformPath(entry);
			if (mappingSupport.isReportPath(entry)) {
				continue;
			}
			newEntries.add(new RepositoryChangeEntry(uniformPath, getUniformOriginPath(entry), entry));
		}

		projectChangeIndex.addChangedFiles(newEntries);

		// The whole commit tree is loaded and merged after the changed files are added, tagged
		// with this connection's identifier.
		CommitTree commitTree = commitTreeIndex.loadTree();
		projectChangeIndex.mergeCommitTree(commitTree, repositoryConnection.getConnectionIdentifier());
	}
}

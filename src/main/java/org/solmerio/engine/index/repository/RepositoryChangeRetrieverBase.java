package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.ConnectionCloser;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for repositories changes retrievers
 */
public abstract class RepositoryChangeRetrieverBase extends SolmeRioProcessorBase {

  /**
   * Dummy path used when a stored commit does not have any changed paths.
   */
  public static final String EMPTY_CHANGES_DUMMY_PATH = "###empty###";

  /** Input commit, or {@code null} if none exists. */
  @ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true)
  public CommitDescriptor inputCommit;

  /** Index of the repository changes. */
  @ASolmeRioFieldParameter(parameter = "single-repositorychanges", attribute = "rw-index")
  public RepositoryChangeIndex localChangeIndex;

  /** Commit tree index. */
  @ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index")
  public CommitTreeIndex commitTreeIndex;

  /** Index of all timestamp adjustments. */
  @ASolmeRioFieldParameter(parameter = "timestamp-adjustments", attribute = "rw-index")
  public TimestampAdjustmentIndex timestampAdjustmentIndex;

  /** Keeps track of the first code commits. */
  @ASolmeRioFieldParameter(parameter = "first-code-commit", attribute = "rw-index")
  public FirstCodeCommitIndex firstCodeCommitIndex;

  /** Index mapping revisions to timestamps. */
  @ASolmeRioFieldParameter(parameter = "revisions", attribute = "rw-index", description = "The index for mapping revisions to timestamps.")
  public RepositoryRevisionIndex revisionIndex;

  /** Caches the seen revisions and the timestamp */
  private final PairList<RevisionAndRepository, CommitDescriptor> seenRevisions = new PairList<>();
  /** The {@link RepositoryChangeEntry}s to add */
  private final List<RepositoryChangeEntry> changeEntriesToAdd = new ArrayList<>();

  /** Flag for hidden element connectors. */
  @ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value")
  public boolean hiddenElementConnector;

  /**
   * If this is enabled empty commits are kept.
   */
  @ASolmeRioFieldParameter(parameter = "keep-empty-commits", attribute = "value", optional = true)
  public boolean keepEmptyCommits = false;

  /** Branch transformations. */
  private final StringTransformation branchTransformation = new StringTransformation();

  /** Branch-renaming facade. */
  private BranchRenamingCommitTreeFacade branchRenamingFacade;

  /** Connection to the repository. */
  private IRepositoryConnection repositoryConnection;

  /** Adds a renaming rule for branches. */
  @ASolmeRioParameter(name = "branch-rename", description = "Pattern for branch renaming.")
  public void addBranchRenameRule(
      @ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String pattern,
      @ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
          throws SolmeRioException {
    branchTransformation.add(pattern, replacement);
  }

  /** {@inheritDoc} */
  @Override
  public CommitDescriptor process() throws SolmeRioException {
    // Keep the original value because findAndProcessNextCommitNode clears inputCommit after
    // skipping an empty commit. Every reset below must use the commit that was actually scheduled.
    CommitDescriptor originalInputCommit = inputCommit;
    getLogger().debug("Scheduled with input commit " + inputCommit);
    
    // first, create the repository connection, because its creation may fail
    try {
      // If this fails, no shutdown hook is registered and nothing is collected; the commit tree is
      // reset right away.
      repositoryConnection = createRepositoryConnection();
    } catch (RepositoryException e) {
      getLogger().error("Could not create repository connection: " + e.getMessage(), e);
      getLogger()
          .error("Repository connection not available (probably a problem during initialization). Resetting commit tree commit " + originalInputCommit);
      return resetCommitTreeWithOutputCommit(originalInputCommit);
    }
    // Registered only after creation succeeded, so the closer always receives a real connection.
    getProcessorInfo().registerShutdownHook(new ConnectionCloser(repositoryConnection, getLogger()), false);
    

    try {
      branchRenamingFacade = new BranchRenamingCommitTreeFacade(getLogger(), branchTransformation, commitTreeIndex);

      // Without an input commit only scheduling hints are produced and no changes are read.
      RichCommitDescriptor outputCommit = findAndProcessNextCommitNode(originalInputCommit == null);

      // Persists the seen revisions and the collected file changes
      revisionIndex.addValues(seenRevisions);
      // Reached only without an exception. On the rollback and repository-error paths below,
      // neither the seen revisions nor the change entries from this run are written.
      localChangeIndex.addChangedFiles(changeEntriesToAdd);

      return outputCommit;

    } catch (RepositoryNeedsRollbackException e) {
      // The rollback exception is passed on so it is combined with any rollback exception raised
      // by the reset itself.
      return resetCommitTreeWithOutputCommit(originalInputCommit, e);
    } catch (RepositoryException e) {
      getLogger().error(e.getMessage(), e);
      return resetCommitTreeWithOutputCommit(originalInputCommit);
    }
  }

  /** Creates the repository connection */
  protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;

  /**
   * Resets the commit tree and returns a rollback requesting commit descriptor if
   * a {@link RepositoryNeedsRollbackException} was thrown.
   * 
   * @return {@code null} iff no exception was thrown, otherwise rollback
   *         requesting commit descriptor.
   */
  private CommitDescriptor resetCommitTreeWithOutputCommit(CommitDescriptor originalInputCommit,
      RepositoryNeedsRollbackException... repositoryNeedsRollbackExceptions) throws StorageException {

    // Copied into an ArrayList because Arrays.asList has a fixed size and the reset's exception
    // may be added below.
    List<RepositoryNeedsRollbackException> allRollbackExceptions = new ArrayList<>(
        Arrays.asList(repositoryNeedsRollbackExceptions));
    try {
      RepositoryChangeRetrieverUtils.resetCommitTree(originalInputCommit, commitTreeIndex, getLogger());
    } catch (RepositoryNeedsRollbackException e) {
      allRollbackExceptions.add(e);
    }

    // Null only when neither the caller nor the reset raised a rollback exception.
    if (allRollbackExceptions.isEmpty()) {
      return null;
    }

    RollbackRequestedCommitDescriptor rollbackRequestCommit = RollbackRequestedCommitDescriptor
        .createForExceptions(allRollbackExceptions);
    getLogger().warn(rollbackRequestCommit.getRollbackReason());
    return rollbackRequestCommit;
  }

  /**
   * Update the given {@link CommitTreeIndex} by adding all new revisions from the
   * {@link #repositoryConnection} to the commit tree.
   * 
   * @param hintsOnly
   *          only update hints without reading changes.
   * @return a {@link CommitDescriptor} for the next processed commit with
   *         changes, or a hints-only descriptor if no such commit exists. If
   *         there are no hints either, {@code null} is returned.
   * @throws StorageException
   *           if updating the commit tree failed.
   */
  private RichCommitDescriptor findAndProcessNextCommitNode(boolean hintsOnly)
      throws RepositoryException, StorageException {
    if (hintsOnly) {
      branchRenamingFacade.resetLastExpandedTimestamp();
    }

    // loop until a commit with changes is found or no commit is left
    while (true) {
      // inputCommit only constrains the first iteration; it is cleared after an empty commit.
      CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(branchRenamingFacade,
          inputCommit,
          commitTree -> repositoryConnection.expandCommitTree(commitTree), timestampAdjustmentIndex,
          n -> true, getLogger());
      // In hints-only mode an extracted node is never processed, even when one exists.
      if (hintsOnly || (commitTreeNode == null)) {
        return createHintsOnlyCommitResult();
      }
      // False means the commit was marked EMPTY. The loop then moves on to the next node; the
      // commit's revision has already been recorded.
      if (processAndStoreCommit(commitTreeNode)) {
        RichCommitDescriptor resultCommit = RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(commitTreeNode,
            branchRenamingFacade, timestampAdjustmentIndex,
            commitTree -> repositoryConnection.expandCommitTree(commitTree), n -> true, n -> n, getLogger());
        
        // if the code commit was newly inserted, external data triggers are scheduled as well
        if (firstCodeCommitIndex.insertCodeCommit(resultCommit, getLogger())) {
          resultCommit.setScheduleExternalDataTriggers(true);
        }
        
        return resultCommit;
      }
      inputCommit = null;

    }
  }

  /**
   * Create a {@link RichCommitDescriptor} that contains no changes and only hints
   * on future processable commits.
   * 
   * @throws StorageException
   *           if updating commit timestamps failed.
   * 
   */
  private RichCommitDescriptor createHintsOnlyCommitResult() throws StorageException {
    // Create scheduling hints that can be used to schedule this engine in
    // the future even when no change info is available
    List<CommitDescriptor> schedulingHints = new ArrayList<>();
    List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();

    // as the names of the arguments are not self-explaining
    // SchedulingHint should remain the first list.
    branchRenamingFacade.extractAndUpdateSchedulableCommits(n -> true, n -> n, schedulingHints, schedulingPreAnnouncements, getLogger());
    // Persisted before the null check, so facade updates survive even when no hints result.
    branchRenamingFacade.persist();

    // Null only if both lists are empty; one non-empty list is enough for a hints-only descriptor.
    if (schedulingHints.isEmpty() && schedulingPreAnnouncements.isEmpty()) {
      return null;
    }

    return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
  }

  /**
   * Processes a commit by collecting its changed files and marking it in the
   * commit tree. Returns whether changes have been added.
   */
  private boolean processAndStoreCommit(CommitTreeNode commitTreeNode)
      throws RepositoryException {

    // Recorded before the change check, so revisions of commits skipped as empty are stored too.
    addToSeenRevisions(commitTreeNode);

    // A commit without non-empty parents is treated as root commit and
    // crawled completely
    List<CommitTreeNode> nonEmptyParents = commitTreeNode.getNonEmptyParents(n -> true, getLogger());

    boolean hadChanges;
    // A root commit always counts as changed. An empty crawl still yields the dummy entry.
    if (nonEmptyParents.isEmpty()) {
      crawlRootCommit(commitTreeNode);
      hadChanges = true;

    } else {
 
      CommitTreeNode previousRevisionNode = nonEmptyParents.get(0);

      // The changes are computed relative to the first non-empty parent.
     
      hadChanges = processChanges(commitTreeNode, previousRevisionNode);
    }

    // Mark this in the commit tree, so that we will not change this
    // again
    if (hadChanges) {
      // PROCESSED or EMPTY is set on every path, so the commit is not extracted again.
      commitTreeNode.setState(ECommitTreeNodeState.PROCESSED);
    } else {
      commitTreeNode.setState(ECommitTreeNodeState.EMPTY);
    }

    return hadChanges;
  }

  /**
   * Scans a revision for changes and collects them. Returns whether the commit
   * was stored.
   */
  private boolean processChanges(CommitTreeNode commitTreeNode,
      CommitTreeNode previousRevisionNode)
      throws RepositoryException {

    CommitTreeRevision revision = commitTreeNode.getRevision();
    getLogger().info("Scanning for changes at revision " + revision +
        " in " + repositoryConnection.getLocationDescription());

    // Calculate the changeSet
    RepositoryChangeSet changeSet = repositoryConnection.getChangeSet(branchRenamingFacade.unrenameBranch(revision),
        branchRenamingFacade.unrenameBranch(previousRevisionNode.getRevision()));

    // A null change set is always skipped. An empty one is kept only if shouldKeepEmptyCommit
    // allows it, and then it becomes the dummy entry.
    if ((changeSet == null) || (changeSet.isEmpty() && !shouldKeepEmptyCommit(commitTreeNode))) {
      return false;
    }

    // The stored commit uses the adjusted timestamp and the commit-tree branch name, while the
    // connection was queried with the unrenamed branch.
    CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
        commitTreeNode.getAdjustedTimestamp().getAsLong());

    // Use the commit descriptor for all changes
    changeSet.setCommit(commit);

    // Convert the changes to the entries holding them
    List<RepositoryChangeEntry> entries = new ArrayList<RepositoryChangeEntry>();
    for (String changePath : changeSet.getChangePaths()) {
      RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(changePath);
      RepositoryChangeEntry entry = new RepositoryChangeEntry(changePath, revision.getRevision(), commit,
          changeInfo);
      entries.add(entry);
    }

    ensureEntriesNotEmptyAndAdd(revision, commit, entries);
    return true;
  }

  /** Fill the mapping of the initial elements. */
  private void crawlRootCommit(CommitTreeNode commitTreeNode) throws RepositoryException {
    CommitTreeRevision revision = commitTreeNode.getRevision();
    getLogger().info("Performing full crawl on revision " + revision + " in repository "
        + repositoryConnection.getConnectionIdentifier());

    CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
        commitTreeNode.getAdjustedTimestamp().getAsLong());

    // Convert the changes to the entries holding them
    Set<String> commitPaths = repositoryConnection.crawl(branchRenamingFacade.unrenameBranch(revision));
    // Collected into a set, so equal entries collapse before being added.
    Set<RepositoryChangeEntry> entries = commitPaths.stream()
        .map(path -> new RepositoryChangeEntry(path, revision.getRevision(), ERepositoryChangeType.ADD, commit, null,
            null))
        .collect(Collectors.toSet());

    ensureEntriesNotEmptyAndAdd(revision, commit, new ArrayList<>(entries));
  }

  /**
   * Returns whether the current commit should be kept on scanner-level, even if
   * it does not have any changes in this scanner. This is the case if empty
   * commits are kept in general or if the commit has a parent on another branch.
   */
  private boolean shouldKeepEmptyCommit(CommitTreeNode commitTreeNode) {
    // A commit with a parent on another branch is kept even when this scanner sees no changes.
    return keepEmptyCommits || commitTreeNode.hasParentOnOtherBranch();
  }

  /**
   * Make sure entries list is not empty. Otherwise fill in empty changes. This is
   * to avoid losing a revision and therefore, corrupting the {@link #seenRevisions
   * index}
   */
  private void ensureEntriesNotEmptyAndAdd(CommitTreeRevision revision, CommitDescriptor commit,
      List<RepositoryChangeEntry> entries) {
    // Example: a kept empty commit produces one ADD entry with the path "###empty###". Its
    // rollback entry then still lets the commit be found and rolled back.
    if (entries.isEmpty()) {
      entries.add(new RepositoryChangeEntry(
          EMPTY_CHANGES_DUMMY_PATH, revision.getRevision(), ERepositoryChangeType.ADD, commit));
    }
    changeEntriesToAdd.addAll(entries);
  }

  /**
   * Stores a seen revision and its timestamp in {@link #seenRevisions} to be added
   * later.
   */
  private void addToSeenRevisions(CommitTreeNode commitTreeNode) {
    String seenRevision = commitTreeNode.getRevision().getRevision();
    String seenRepository = repositoryConnection.getConnectionIdentifier();
    CommitDescriptor seenTimestamp = commitTreeNode.getAdjustedCommitDescriptor();
    // Keyed by revision string and connection identifier; the value carries the adjusted commit
    // descriptor.
    seenRevisions.add(new RevisionAndRepository(seenRevision, seenRepository), seenTimestamp);
  }
}

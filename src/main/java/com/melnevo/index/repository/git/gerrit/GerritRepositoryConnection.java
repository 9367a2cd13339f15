package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;

@SuppressWarnings({"JavadocMethod", "JavadocVariable"})
public class GerritRepositoryConnection extends GitRepositoryConnection {

    /** Prefix of the virtual branch names of Gerrit changes. */
    public static final String GERRIT_BRANCH_PREFIX = "gerrit-change-";

    /**
     * Pattern to get Change-Id from commit.
     */
    private static final Pattern CHANGE_ID_PATTERN = Pattern.compile("Change-Id:\\s+(\\w[0-9a-fA-F]+)\\b");

    /** The number of batches in which refs are fetched. */
    private final int numberOfRefBatches;

    /** Map of gerrit information about commits by their hash. */
    private final Map<String, GerritCommitInformation> idToNodeInfo = new HashMap<>();

    private final Map<String, List<CommitGraphNode>> branchNameToCommitGraphNodes = new HashMap<>();

    private final URI gerritUrl;
    private final String userName;
    private final String password;
    private final ERestClientAuthenticationMode authenticationMode;
    private final int readTimeoutSeconds;
    private final List<String> cookieStringList;

    private final String gerritProjectName;

    private static final String LAST_GERRIT_UPDATE_KEY_NAME = "last-gerrit-update";
    private static final String MELNEVO_GIT_SECTION_NAME = "melnevo";

    /** Field for storing all revisions. */
    private Map<String, CommitGraphNode> nodesByName = null;

    private Long potentialLastUpdateTimestamp = null;

    private Long minimumCreationTimestamp = null;

    public GerritRepositoryConnection(String connectionIdentifier, String defaultBranchName,
                                      IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision,
                                      String endDateOrRevision, boolean branchingEnabled,
                                      IncludeExcludeRegexSupport branchPatternSupport, URI repositoryUrl,
                                      String userName, String password, String workingDirectory, String projectId,
                                      String gerritProjectName, GitRepositoryInfoIndex gitInfoIndex, boolean includeSubModules,
                                      int subModuleRecursionDepth, int numberOfRefBatches,
                                      Optional<GitPrivateKeyOption> privateKeyOption,
                                      ERestClientAuthenticationMode authenticationMode, int readTimeoutSeconds,
                                      List<String> cookieStringList,
                                      String minimumCreationDateOrRevision, ILogger logger)
            throws RepositoryException, URISyntaxException {
        // Git fetches from the Gerrit base URL with the project name appended, while the
        // unmodified base URL is kept for REST calls.
        super(connectionIdentifier, defaultBranchName, codePatternSupport, startDateOrRevision, endDateOrRevision,
                branchingEnabled, branchPatternSupport,
                new URI(StringUtils.ensureEndsWith(repositoryUrl.toString(), "/") + gerritProjectName), userName,
                password, workingDirectory, projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth,
                privateKeyOption, logger);
        this.numberOfRefBatches = numberOfRefBatches;
        gerritUrl = repositoryUrl;
        this.userName = userName;
        this.password = password;
        this.authenticationMode = authenticationMode;
        this.readTimeoutSeconds = readTimeoutSeconds;
        this.cookieStringList = cookieStringList;
        this.gerritProjectName = gerritProjectName;
        if (!StringUtils.isEmpty(minimumCreationDateOrRevision)) {
            // Resolved relative to the start timestamp, so a revision given here becomes its
            // commit time.
            minimumCreationTimestamp = getTimestampForDateOrRevision(minimumCreationDateOrRevision, startTimestamp);
        }
    }

    @Override
    protected Set<RefSpec> getRefSpecs() throws RepositoryException {
        LocalDateTime start = LocalDateTime.now();
        GerritRestClient gerritRestClient = createGerritRestClient();
        long scanStartTimestamp = getLastGerritUpdateTimestamp(startTimestamp);
        // Caps the scan at the configured end timestamp, so it never asks for changes from the
        // future.
        long scanEndTimestamp = Math.min(System.currentTimeMillis(), endTimestamp);

        Set<RefSpec> refSpecsToPull;
        try {
            // Gerrit REST calls take the bare project name, without the "a/" prefix used for
            // authenticated git URLs.
            String apiReadyProjectName = StringUtils.stripPrefix(gerritProjectName, "a/");
            List<ChangeInfo> changesToPull;

            // Equal timestamps mean no last-update value is stored in the git config yet, so this
            // is the first import.
            if (minimumCreationTimestamp != null && startTimestamp == scanStartTimestamp) {
                // Found no last update timestamp, importing for the first time from a minimum date, so get all
                // unmerged changes instead of changes between two date snapshots.
                changesToPull = gerritRestClient.getOpenChanges(apiReadyProjectName);
            } else {
                changesToPull = gerritRestClient.getChangesBetween(apiReadyProjectName, scanStartTimestamp, scanEndTimestamp);
            }

            // Keeps only changes created strictly after the minimum; a change created at exactly
            // that instant is dropped. The creation date is read as UTC.
            if (minimumCreationTimestamp != null) {
                var startLocalDate = DateUtils.createZonedDateTimeForTimestamp(minimumCreationTimestamp);
                changesToPull = CollectionUtils.filter(changesToPull, changeInfo -> ZonedDateTime.of(changeInfo.getCreatedDate(), ZoneOffset.UTC).isAfter(startLocalDate));
            }
            refSpecsToPull = calculateRefSpecs(changesToPull);
        } catch (IOException exception) {
            throw new RepositoryException("Problem extracting refs for project: " + gerritProjectName, exception);
        }

        logger.info("Searching for refs to fetch from Gerrit took: " + ChronoUnit.MILLIS.between(start, LocalDateTime.now()) + "ms");

        // Not persisted here; it is written to the git config only after a successful
        // synchronization, so a failed sync rescans the same window next time.
        potentialLastUpdateTimestamp = scanEndTimestamp;
        return refSpecsToPull;
    }

    @Override
    protected void onSynchronizeSuccessful() throws RepositoryException {
        super.onSynchronizeSuccessful();
        try {
            StoredConfig config = repository.getRepository().getConfig();
            // The value is null if getRefSpecs did not run during this synchronization; its
            // handling then rests on StoredConfig.setLong with a null Long.
            config.setLong(MELNEVO_GIT_SECTION_NAME, null,
                    LAST_GERRIT_UPDATE_KEY_NAME, potentialLastUpdateTimestamp);
            config.save();
        } catch (IOException exception) {
            throw new RepositoryException("Problem persisting config.", exception);
        }
    }

    /** Determines the ref specs of the given changes that have not been fetched yet. */
    private Set<RefSpec> calculateRefSpecs(List<ChangeInfo> changesToPull) throws IOException {
        Set<RefSpec> refSpecsToPull = new HashSet<>();
        for (ChangeInfo changeInfo : changesToPull) {
            // Pads the change number to at least two digits and keeps the last two as the ref
            // bucket, so change 7 gives "07" and change 12345 gives "45", leading to
            // refs/changes/45/12345/.
            String bucketNumber = String.format("%02d", changeInfo.number);
            bucketNumber = bucketNumber.substring(bucketNumber.length() - 2);
            String refBaseString = "refs/changes/" + bucketNumber
                    + "/" + changeInfo.number + "/";
            String refString = refBaseString + "*";
            // Only one arbitrary revision is taken from the map, so the "latest" ref checked below
            // is latest only when the change info lists just its current revision.
            Optional<RevisionInfo> revisionInfo = changeInfo.revisions.values().stream().findAny();
            if (!revisionInfo.isPresent()) {
                continue;
            }

            String latestRefString = refBaseString + revisionInfo.get().number;
            Ref latestRef = repository.getRepository().exactRef(latestRefString);
            // If that patch set's ref already exists locally, the whole change is skipped,
            // including any older patch sets not yet fetched.
            if (latestRef != null) {
                // earlier synchronizations already fetched
                continue;
            }
            // The leading "+" forces the update, so a rewritten change ref replaces the local one
            // rather than failing the fetch.
            refSpecsToPull.add(new RefSpec("+" + refString + ":" + refString));
        }
        return refSpecsToPull;
    }

    @Override
    protected int getNumberOfRefBatches() {
        return numberOfRefBatches;
    }

    // Order matters: the graph cleanup needs the hash-to-change map, labelling must happen before
    // linearizing, and virtual merges need the linearized Gerrit nodes.
    @Override
    protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
        this.nodesByName = nodesByName;

        fillIdToNodeInfoMap();
        removeInconsistentNodesFromGraph();
        buildAndLabelReviewBranches();
        linearizeReviewBranches();
        createVirtualMergeCommits();
    }

    /**
     * Fills the map from commit hash to {@link GerritCommitInformation} from the change refs of the repository.
     */
    private void fillIdToNodeInfoMap() throws RepositoryException {
        idToNodeInfo.clear();
        for (Ref changeRef : GerritUtils.retrieveParsedChangeReferences(repository.getChangeRefs(), logger)) {
            // Change ref names look like refs/changes/NN/CHANGE/PATCHSET, so index 3 is the change
            // number and index 4 the patch set.
            String[] parts = changeRef.getName().split("/");

            String branchName = GERRIT_BRANCH_PREFIX + parts[3];
            String commitHash = changeRef.getObjectId().getName();
            int patchSetNumber = Integer.parseInt(parts[4]);

            // The first change ref seen for a commit wins, so which branch claims a shared commit
            // depends on ref order.
            if (idToNodeInfo.containsKey(commitHash)) {
                logger.warn("Found multiple review branches for " + commitHash + ". New: " + branchName + ", Existing: "
                        + idToNodeInfo.get(commitHash).changeSetBranchName + ". Skipping new one.");
                continue;
            }
            idToNodeInfo.put(commitHash, new GerritCommitInformation(branchName, patchSetNumber));
        }
    }

    /**
     * Returns all virtual branch names for Gerrit changes that are part of the repository.
     */
    public List<String> getVirtualBranches() throws RepositoryException {
        List<String> branches = new ArrayList<>();
        for (Ref changeRef : GerritUtils.retrieveParsedChangeReferences(repository.getChangeRefs(), logger)) {
            String[] parts = changeRef.getName().split("/");
            branches.add(GERRIT_BRANCH_PREFIX + parts[3]);
        }
        return branches;
    }

    /**
     * Gerrit performs rewrites on the Git tree when some changes are committed at the same time. It transfers all
     * unrelated changes to virtual branches and deletes the association between commit and branch. Here, we check for
     * commits associated to <code>_anonymous_</code> which should be gerrit changes and are NOT part of a virtual
     * branch.
     */
    private void removeInconsistentNodesFromGraph() {
        Set<CommitGraphNode> nodesToRemove = new HashSet<>();
        for (Map.Entry<String, CommitGraphNode> entry : nodesByName.entrySet()) {
            CommitGraphNode node = entry.getValue();

            String branchName = node.getBranchName();
            if (idToNodeInfo.containsKey(node.getName())) {
                branchName = idToNodeInfo.get(node.getName()).changeSetBranchName;
            }

            // Nodes mapped to a review branch are treated as labelled even if git gave them no
            // branch. Only unlabelled or anonymous commits with a Change-Id are removed.
            if (StringUtils.isEmpty(branchName) || branchName.startsWith("_anonymous_")) {
                if (isGerritCommit(node)) {
                    removeNodeFromAndAdjustParentsAndSuccessors(node);
                    nodesToRemove.add(node);
                }
            }
        }
        // Removal from the map is deferred so the map is not changed while it is being iterated.
        for (CommitGraphNode gitCommitGraphNode : nodesToRemove) {
            nodesByName.remove(gitCommitGraphNode.getName());
        }
    }

    /**
     * Removes a node that is an ancestor for one or many nodes by replacing the node in the list of parents of the
     * successors with the parents of the node.
     */
    private static void removeNodeFromAndAdjustParentsAndSuccessors(CommitGraphNode node) {
        for (CommitGraphNode successor : node.getSuccessors()) {
            successor.replaceParent(node, node.getParents());
        }
        for (CommitGraphNode parent : node.getParents()) {
            parent.replaceSuccessor(node, node.getSuccessors());
        }
    }

    /**
     * Iterates over all nodes in the graph and marks them with their gerrit virtual branch name if they have one. This
     * includes nodes that are not yet merged into master and might never be. No other nodes are painted a color,
     * meaning the branch name is <code>null</code>. Note that the getBranch() method would still return other values,
     * but as those will be from the underlying git repository (from Gerrits point of view, these are effectively
     * <code>null</code>.
     */
    private void buildAndLabelReviewBranches() {
        branchNameToCommitGraphNodes.clear();
        for (CommitGraphNode node : nodesByName.values()) {
            String commitHash = extractCommitHash(node);
            if (!idToNodeInfo.containsKey(commitHash)) {
                // no review branch
                continue;
            }

            String reviewBranchName = idToNodeInfo.get(commitHash).changeSetBranchName;

            // A node that already has a branch name keeps it and is not added to any review branch
            // list.
            if (!node.hasBranchNameSet()) {
                node.setBranchName(reviewBranchName);
                branchNameToCommitGraphNodes.computeIfAbsent(reviewBranchName, x -> new ArrayList<>()).add(node);
            }
        }
    }

    /**
     * Changes OctoPus Merges and all of the same-branch coloring into a linear chain of commits.
     */
    private void linearizeReviewBranches() {
        branchNameToCommitGraphNodes.values().forEach(this::linearizeReviewBranch);
    }

    /**
     * Rebuilds all of the same-branch nodes to a linear chain of commits.
     */
    private void linearizeReviewBranch(List<CommitGraphNode> nodesToLinearize) {
        // Sorting by patch set number makes each patch set the first parent of the next one,
        // forming a linear chain 1, 2, 3 and so on.
        nodesToLinearize.sort(Comparator.comparingInt(node -> idToNodeInfo.get(node.getName()).patchSetNumber));
        Optional<GerritCommitGraphNode> lastEncounteredNode = Optional.empty();

        for (CommitGraphNode gitCommitGraphNode : nodesToLinearize) {
            GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.replaceWithGerritNode(gitCommitGraphNode);
            // The map entry is replaced with the Gerrit node, so later lookups by hash see the new
            // node and not the one in the list.
            nodesByName.put(extractCommitHash(gitCommitGraphNode), gerritCommitGraphNode);
            lastEncounteredNode.ifPresent(gerritCommitGraphNode::addAsFirstParent);
            lastEncounteredNode = Optional.of(gerritCommitGraphNode);
        }
        // The list still holds the original nodes, so each one is mapped back to its replacement
        // before parents are compared.
        removeSharedParentsOnReviewBranch(CollectionUtils.map(nodesToLinearize,
                node -> nodesByName.get(extractCommitHash(node))));
    }

    /**
     * Removes duplicated parents in review branch commits to avoid duplication in the main chain.
     */
    private static void removeSharedParentsOnReviewBranch(List<CommitGraphNode> orderedNodesToLinearize) {
        // Walks from the newest patch set down, dropping the parents it shares with the previous
        // patch set, so a common base stays only on the earliest one.
        for (int i = orderedNodesToLinearize.size() - 1; i > 0; i--) {
            CommitGraphNode currentNode = orderedNodesToLinearize.get(i);
            CommitGraphNode parentNode = orderedNodesToLinearize.get(i - 1);
            CollectionUtils.intersectionSet(currentNode.getParents(), parentNode.getParents()).forEach(sharedParentNode -> {
                currentNode.removeParent(sharedParentNode);
            });
        }
    }

    /**
     * Create virtual merge commits for Gerrit commits in the history.
     */
    private void createVirtualMergeCommits() {
        for (Map.Entry<String, CommitGraphNode> entry : nodesByName.entrySet()) {
            CommitGraphNode node = entry.getValue();
            // Only single-parent commits with a Change-Id that are not on a review branch are
            // turned into merges.
            if (!shouldCreateVirtualMerge(node, node.getBranchName())) {
                continue;
            }

            GerritCommitInformation gerritCommitInformation = idToNodeInfo.get(entry.getKey());
            if (gerritCommitInformation == null) {
                // idToNodeInfo is outdated and might not know some changes
                continue;
            }
            String branchName = gerritCommitInformation.changeSetBranchName;

            List<CommitGraphNode> reviewBranchNodes = branchNameToCommitGraphNodes.get(branchName);
            // for each hash of branch create virtual merge commit
            if (!CollectionUtils.isNullOrEmpty(reviewBranchNodes)) {
                createVirtualMergeCommitOnNode(node, reviewBranchNodes);
            }
        }
    }

    /**
     * Create virtual merge commit only for Gerrit branches that are abandoned or unmerged (gerrit-change), but not for
     * merged branches.
     */
    private static boolean shouldCreateVirtualMerge(CommitGraphNode node, String branchName) {
        return !StringUtils.isEmpty(branchName) &&
                isGerritCommit(node) &&
                node.getParents().size() == 1 &&
                !isGerritBranch(branchName);
    }

    /**
     * Creates a virtual merge commit on the given node, presumably a commit on the master branch, that merges a review
     * branch.
     */
    private void createVirtualMergeCommitOnNode(CommitGraphNode node, List<CommitGraphNode> reviewBranchNodes) {
        GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.replaceWithGerritNode(node);
        nodesByName.put(extractCommitHash(node), gerritCommitGraphNode);

        // The previous patch set is number minus one, and the list is zero-based, hence minus two.
        // Patch set 1 has no earlier patch set to merge.
        int previousNodeIndex = idToNodeInfo.get(node.getName()).patchSetNumber - 2;
        if (previousNodeIndex < 0) {
            logger.warn("Did not find a potential parent for " + node.getName());
            return;
        }

        // check if it exists in patchSetIds
        if (previousNodeIndex >= reviewBranchNodes.size()) {
            previousNodeIndex = reviewBranchNodes.size() - 1;
        }

        // The cast holds because linearizeReviewBranch replaced every review branch node in the
        // map with a Gerrit node.
        GerritCommitGraphNode latestGerritReviewCommit = (GerritCommitGraphNode) nodesByName
                .get(extractCommitHash(reviewBranchNodes.get(previousNodeIndex)));
        latestGerritReviewCommit.addSuccessor(gerritCommitGraphNode);
        gerritCommitGraphNode.addNewParent(latestGerritReviewCommit);
    }

    /**
     * Whether this is a commit created by gerrit. This is checked by looking for the Change-Id.
     */
    private static boolean isGerritCommit(CommitGraphNode node) {
        return extractChangeId(node.getCommitMessage()).isPresent();
    }

    /** Gerrit requires the name of a commit for processing. */
    public static String extractCommitHash(CommitGraphNode gitCommitGraphNode) {
        return gitCommitGraphNode.getName();
    }

    /** Extract the gerrit Change-Id from the given message, if present. */
    public static Optional<String> extractChangeId(String commitMessage) {
        // Each change would have a unique Change-Id on commit.
        // The format of the identifier:
        // Change-Id is an I, followed by 40 hex digits.
        // The identifier 0xDECAFBAD would appear as Change-Id: I000000000000000000000000000decafbad
        Matcher matcher = CHANGE_ID_PATTERN.matcher(commitMessage);
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }
        return Optional.empty();
    }

    /**
     * Whether this is a branch created by gerrit. This includes only branches that are abandoned or unmerged
     * (gerrit-change), but not for merged branches.
     */
    public static boolean isGerritBranch(String branchName) {
        return branchName.startsWith(GERRIT_BRANCH_PREFIX);
    }

    /**
     * When building the graph, we need to know how which virtual gerrit branch this commit belongs to, and which patch
     * set number it is.
     */
    private static class GerritCommitInformation {

        public final int patchSetNumber;
        public final String changeSetBranchName;

        public GerritCommitInformation(String changeSetBranchName, int patchSetNumber) {
            this.changeSetBranchName = changeSetBranchName;
            this.patchSetNumber = patchSetNumber;
        }
    }

    /**
     * Create the {@link GerritRestClient} corresponding to the repository.
     */
    private GerritRestClient createGerritRestClient() throws RepositoryException {
        try {
            return new GerritRestClient(gerritUrl.toString(), userName, password, cookieStringList,
                    readTimeoutSeconds, authenticationMode, getLogger());
        } catch (URISyntaxException e) {
            throw new RepositoryException(
                    "Could not create gerrit rest connection to " + gerritUrl.toString() + " for user " + userName,
                    e);
        }
    }

    private long getLastGerritUpdateTimestamp(long startTimestamp) {
        return repository.getRepository()
                .getConfig()
                .getLong(MELNEVO_GIT_SECTION_NAME, LAST_GERRIT_UPDATE_KEY_NAME, startTimestamp);
    }

}

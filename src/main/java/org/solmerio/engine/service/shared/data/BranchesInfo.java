package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Encapsulates the information about all of the branches of a project.
 */
public class BranchesInfo {
    private static final Logger LOGGER = LogManager.getLogger(BranchesInfo.class);

    @JsonProperty("liveBranches")
    private final List<String> liveBranches = new ArrayList<>();

    @JsonProperty("deletedBranches")
    private final List<String> deletedBranches = new ArrayList<>();

    @JsonProperty("anonymousBranches")
    private final List<String> anonymousBranches = new ArrayList<>();

    @JsonProperty("virtualBranches")
    private final List<String> virtualBranches = new ArrayList<>();

    /** The name of the default branch of the project, {@code null} if unknown. */
    @JsonProperty("defaultBranchName")
    private String defaultBranchName;

    /**
     * Running total of every name passed to the add methods. It is never recomputed, so duplicates
     * and overlaps are counted each time.
     */
    @JsonProperty("currentBranchesCount")
    private int currentBranchesCount = 0;

    /** Display names (aliases) of branches, by branch name, e.g. for the user's precommit branch. */
    @JsonProperty("branchAliases")
    private final Map<String, String> branchAliases = new HashMap<>();

    /** Constructor for an info without branches. */
    public BranchesInfo() {
        // branches are added with the add methods
    }

    /** Constructor with the default branch, the live branches and the deleted (all other) branches. */
    public BranchesInfo(String defaultBranchName, Collection<String> liveBranches, Collection<String> deletedBranches) {
        this.defaultBranchName = defaultBranchName;
        addLiveBranches(liveBranches);
        addDeletedBranches(deletedBranches);
    }

    /** Adds a display name (alias) for the branch. */
    public void addBranchAlias(String branchName, String alias) {
        branchAliases.put(branchName, alias);
    }

    /**
     * Appends without removing duplicates, and the count grows by the full collection size. Adding
     * ["a", "a"] raises it by 2. Overlaps with other categories are logged but still kept.
     */
    public void addLiveBranches(Collection<String> liveBranches) {
        this.liveBranches.addAll(liveBranches);
        currentBranchesCount += liveBranches.size();
        verifyNoOverlaps();
    }

    public void addDeletedBranches(Collection<String> deletedBranches) {
        this.deletedBranches.addAll(deletedBranches);
        currentBranchesCount += deletedBranches.size();
        verifyNoOverlaps();
    }

    public void addAnonymousBranches(Collection<String> anonymousBranches) {
        this.anonymousBranches.addAll(anonymousBranches);
        currentBranchesCount += anonymousBranches.size();
        verifyNoOverlaps();
    }

    public void addVirtualBranches(Collection<String> virtualBranches) {
        this.virtualBranches.addAll(virtualBranches);
        currentBranchesCount += virtualBranches.size();
        verifyNoOverlaps();
    }

    /**
     * Checks all six category pairs after each add and only logs. The method never throws, so
     * callers cannot detect an overlap from the return.
     */
    private void verifyNoOverlaps() {
        if (!CollectionUtils.intersectionSet(deletedBranches, liveBranches).isEmpty()) {
            LOGGER.error("Deleted branches has an overlap with live branches");
        }
        if (!CollectionUtils.intersectionSet(anonymousBranches, liveBranches).isEmpty()) {
            LOGGER.error("Anonymous branches has an overlap with live branches");
        }
        if (!CollectionUtils.intersectionSet(anonymousBranches, deletedBranches).isEmpty()) {
            LOGGER.error("Anonymous branches has an overlap with deleted branches");
        }
        if (!CollectionUtils.intersectionSet(virtualBranches, liveBranches).isEmpty()) {
            LOGGER.error("Virtual branches has an overlap with live branches");
        }
        if (!CollectionUtils.intersectionSet(virtualBranches, deletedBranches).isEmpty()) {
            LOGGER.error("Virtual branches has an overlap with deleted branches");
        }
        if (!CollectionUtils.intersectionSet(virtualBranches, anonymousBranches).isEmpty()) {
            LOGGER.error("Virtual branches has an overlap with anonymous branches");
        }
    }

    /**
     * Returns a copy, so later adds or sortBranches do not change a list a caller already holds.
     */
    public List<String> getLiveBranches() {
        return ImmutableList.copyOf(liveBranches);
    }

    public List<String> getDeletedBranches() {
        return ImmutableList.copyOf(deletedBranches);
    }

    public List<String> getAnonymousBranches() {
        return ImmutableList.copyOf(anonymousBranches);
    }

    public List<String> getVirtualBranches() {
        return ImmutableList.copyOf(virtualBranches);
    }

    /** Returns the name of the default branch of the project, {@code null} if unknown. */
    public String getDefaultBranchName() {
        return defaultBranchName;
    }

    /** Returns the names of the branches of all categories (live, deleted, anonymous and virtual). */
    public List<String> getAllBranchNames() {
        return ImmutableList.<String>builder().addAll(liveBranches).addAll(deletedBranches)
                .addAll(anonymousBranches).addAll(virtualBranches).build();
    }

    public int getCurrentBranchesCount() {
        return currentBranchesCount;
    }

    /**
     * Sorts each category in place and independently. The count and the getter copies taken
     * earlier are unaffected.
     */
    public void sortBranches() {
        liveBranches.sort(NumbersAwareStringComparator.INSTANCE);
        deletedBranches.sort(NumbersAwareStringComparator.INSTANCE);
        anonymousBranches.sort(NumbersAwareStringComparator.INSTANCE);
        virtualBranches.sort(NumbersAwareStringComparator.INSTANCE);
    }
}

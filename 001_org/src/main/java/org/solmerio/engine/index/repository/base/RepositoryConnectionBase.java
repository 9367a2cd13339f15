package org.solmerio.engine.index.repository.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for repository connections */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/** whether branching (i.e. inclusion of branches) is enabled */
	protected final boolean branchingEnabled;

	/** Code pattern matching support. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport;

	/** Branch pattern matching support. */
	protected final IncludeExcludeRegexSupport branchPatternSupport;

	/**
	 * The date or revision to start from, or {@code null} if no fixed start date
	 * is used.
	 */
	protected final String startDateOrRevision;

	/**
	 * The date or revision to end with (inclusive), or {@code null} if no fixed
	 * end is used.
	 */
	protected final String endDateOrRevision;

	/** Unique identifier for the connected repository */
	protected final String connectionIdentifier;

	/** The name of the default branch. */
	protected final String defaultBranchName;

    /**
     * Instantiate the repository connection.
     * 
     * @param identifier
     *            Unique identifier for the repository that will be connected.
     * @param defaultBrachName
     *            the name of the default branch
     * @param codePatternSupport
     *            Code pattern matching support.
     * @param startDateOrRevision
     *            The date or revision string describing the revision from which to
     *            import (or {@code null} if complete history is to be built).
     * @param endDateOrRevision
     *            The date or revision string describing the HEAD revision to stop
     *            investigating (or {@code null} if the HEAD of the repository is to
     *            be used).
     * @param branchingEnabled
     *            whether branching is enabled
     * @param branchPatternSupport
     *            Additional support for includes/excludes branches
     */
	protected RepositoryConnectionBase(String identifier, String defaultBrachName,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport) {

		// Both checks run before any field is assigned, so a connection with an empty identifier
		// or default branch name is never constructed.
		CCSMAssert.isFalse(StringUtils.isEmpty(identifier), "connection identifier must not be empty");
		CCSMAssert.isFalse(StringUtils.isEmpty(defaultBrachName), "default branch name must not be empty");

		this.defaultBranchName = defaultBrachName;
		this.connectionIdentifier = identifier;
		this.codePatternSupport = codePatternSupport;
		this.startDateOrRevision = startDateOrRevision;
		this.endDateOrRevision = endDateOrRevision;
		this.branchingEnabled = branchingEnabled;
		this.branchPatternSupport = branchPatternSupport;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isIncluded(String path) {
		// The language is derived from the file extension alone, so two paths with the same
		// extension always get the same license decision.
		ELanguage language = ELanguage.fromPath(path);
		// A path needs both a matching code pattern and a licensed language; the license check
		// runs only when the pattern already matches.
		return codePatternSupport.isIncluded(path) && LicenseManager.getInstance().isLicensed(language);
	}

	/** {@inheritDoc} */
	@Override
	public final boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		// The expansion result is kept and returned only after the live branches are refreshed, so
		// callers see live branches that include the nodes just added.
		boolean fullyExpanded = expandCommitTreeNodes(commitTree);
		updateLiveBranches(commitTree);
		return fullyExpanded;
	}

	/** Subclass hook for implementing the main logic of {@link #expandCommitTree} */
	protected abstract boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException;

	/** Sets the live branches of the tree to the branches of all its nodes. */
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		// Collecting into a set collapses duplicates, so a branch with many nodes appears once in
		// the live branch names.
		commitTree.setLiveBranchNames(commitTree.getAllNodes().stream()
				.map((ICommitTreeNode node) -> node.getRevision().getBranchName()).collect(Collectors.toSet()));
	}

	/**
	 * Converts the given date or repository-specific revision string to a
	 * timestamp. If {@code dateOrRevision} is empty or cannot be converted,
	 * {@code defaultValue} is used as timestamp.
	 */
	protected long getTimestampForDateOrRevision(String dateOrRevision, long defaultValue)
			throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultValue, commitDateOrRevision -> ConnectorUtils.getTimestampForDate(commitDateOrRevision));
	}

	/**
	 * Same as {@link #getTimestampForDateOrRevision}, but converts the
	 * {@code dateOrRevision} to be inclusive if it is a date.
	 */
	protected long getTimestampForEndDateOrRevision(String dateOrRevision, long defaultValue)
			throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultValue, commitDateOrRevision -> ConnectorUtils.getTimestampForEndDate(commitDateOrRevision));

	}
        
	private long getTimestamp(String dateOrRevision, long defaultValue, Function<String,Optional<Long>> dateToTimestampConverter)
			throws RepositoryException {
		// An empty string returns the default without calling the date converter or the revision
		// lookup.
		if (StringUtils.isEmpty(dateOrRevision)) {
			return defaultValue;
		}

		// Date parsing is tried first, so a string that parses as a date is never looked up as a
		// revision.
		Optional<Long> optionalDate = dateToTimestampConverter.apply(dateOrRevision);
		if(optionalDate.isPresent()) {
			return optionalDate.get();
		}
		// If the revision lookup also gives nothing, which is always the case without an override,
		// the default is returned.
		return convertRevisionToTimestamp(dateOrRevision).orElse(defaultValue);
	}

	/**
	 * Converts the given repository-specific revision (node identifier) to a
	 * timestamp.
	 * <p>
	 * Some SCM systems do not support determining the timestamp for a given
	 * revision.
	 */
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// Returning empty makes the timestamp lookups fall back to their default value; subclasses
		// that can resolve revisions override this.
		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws RepositoryException {
		// default is to do nothing
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision)
			throws RepositoryException {
		// The result holds one entry per path, in the same order as the paths, so callers can
		// match them by position.
		List<byte[]> result = new ArrayList<>(paths.size());
		for (String path : paths) {
			result.add(getContent(path, revision));
		}
		return result;
	}
	
	/**
	 * Subclass hook for implementing the logic of {@link #getContent(List, CommitTreeRevision)}.
	 */
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// Without an override, any non-empty path list fails here; an empty list returns an empty
		// result without reaching this.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/**
	 * Whether the given branch is considered included or not. If branching is
	 * disabled, only the default branch is included.
	 */
	public boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		// Objects.equals lets a null branch name be compared without an exception.
		boolean isDefaultBranch = Objects.equals(getDefaultBranchName(), branchName);
		if (!branchingEnabled) {
			// With branching disabled, the include and exclude patterns are ignored.
			return isDefaultBranch;
		}
		if (isDefaultBranch) {
			// The default branch needs no include match; only an explicit exclude removes it. It
			// therefore stays included even when no include patterns are set.
			return !branchPatternSupport.isExplicitlyExcluded(branchName);
		}
		// Non-default branches must match the branch include patterns.
		return isBranchNameIncluded(branchName);
	}

	/**
	 * Whether a non-default branch is included by the branch patterns. Used by
	 * {@link #isBranchNameIncludedOrDefaultBranch(String)}.
	 */
	protected boolean isBranchNameIncluded(String branchName) {
		return branchPatternSupport.isIncluded(branchName);
	}
}

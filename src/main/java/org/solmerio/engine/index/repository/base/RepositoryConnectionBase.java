package org.solmerio.engine.index.repository.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for repository implementations. This base class may be used to
 * implement common functionality.
 */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/** The default branch name for this repository */
	protected final String defaultBranchName;

	/** Pattern support for code files. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport;

	/** A dateString or commit hash before which no commits are processed. */
	protected final String startDateOrRevision;

	/*
	 * A dateString or commit hash after which no commits are processed. Can exist
	 * in addition to start.
	 */
	protected final String endDateOrRevision;

	/** Unique identifier for the source system */
	protected final String connectionIdentifier;

	/**
	 * Determines whether branches are processed in a repository connection or not
	 * (mainline-only flag)
	 */
	protected final boolean branchingEnabled;

	/**
	 * Pattern support for branch names. It is designed to work like
	 * {@link #codePatternSupport} but for branch names.
	 */
	protected final IncludeExcludeRegexSupport branchPatternSupport;

	/** Create new repository connection base */
	protected RepositoryConnectionBase(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport) {
		// Both the identifier and the default branch name are required; a null or empty value
		// fails here rather than later, when branches are matched or connections are told apart.
		CCSMAssert.isFalse(StringUtils.isEmpty(connectionIdentifier), "connection identifier must not be empty");
		CCSMAssert.isFalse(StringUtils.isEmpty(defaultBranchName), "default branch name must not be empty");

		this.defaultBranchName = defaultBranchName;
		this.connectionIdentifier = connectionIdentifier;
		this.codePatternSupport = codePatternSupport;
		this.startDateOrRevision = startDateOrRevision;
		this.endDateOrRevision = endDateOrRevision;
		this.branchingEnabled = branchingEnabled;
		this.branchPatternSupport = branchPatternSupport;
	}

	@Override
	public boolean isIncluded(String path) {

		// The language comes from the file extension alone, so a path is dropped if its language
		// is not licensed, even when the code patterns match it.
		ELanguage language = ELanguage.fromPath(path);

		// A path must pass both the include/exclude patterns and the license check; either one
		// failing excludes it.
		return codePatternSupport.isIncluded(path) && LicenseManager.getInstance().isLicensed(language);
	}

	@Override
	public final boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		// The nodes are expanded first so that the live branch names computed next reflect every
		// node added in this step. Swapping the two calls would leave the live set one expansion
		// behind.
		boolean fullyExpanded = expandCommitTreeNodes(commitTree);
		updateLiveBranches(commitTree);
		return fullyExpanded;
	}

	/** Expand the commit tree. This is implemented by each subclass. */
	protected abstract boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException;

	/**
	 * Ensure the {@link ICommitTree#getLiveBranchNames()} is up to date. After
	 * expanding the tree the method recomputes the set of live branch names from
	 * the branch names of all nodes in the tree.
	 */
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		// The live set is rebuilt from scratch on each call, so a branch with no remaining node in
		// the tree drops out. Duplicate branch names collapse into one entry.
		Set<String> liveBranchNames = commitTree.getAllNodes().stream().map(node -> node.getRevision().getBranchName())
				.collect(Collectors.toSet());

		commitTree.setLiveBranchNames(liveBranchNames);
	}

	/**
	 * Turn a date as string or revision into a timestamp telling when the revision
	 * was created. Use this method to turn the start date attribute and the start
	 * head commit attribute into a timestamp, prioritizing the date attribute. If
	 * any of the attributes is empty, the default value is used.
	 */
	protected long getTimestampForDateOrRevision(String dateOrRevision, long defaultValue)
			throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultValue, commitDateOrRevision -> {
			return ConnectorUtils.getTimestampForDate(commitDateOrRevision);
		});
	}

	/**
	 * Similar to {@link #getTimestampForDateOrRevision(String, long)} but turns an
	 * end date or end revision into a matching timestamp.
	 */
	protected long getTimestampForEndDateOrRevision(String dateOrRevision, long defaultValue)
			throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultValue, commitDateOrRevision -> {
			return ConnectorUtils.getTimestampForEndDate(commitDateOrRevision);
		});
	}

	/** Extracted common logic for the `getTimestampXYZ` methods. */
	private long getTimestamp(String dateOrRevision, long defaultValue,
			Function<String, Optional<Long>> dateToTimestampConverter) throws RepositoryException {
		// A null or empty value means "not configured" and yields the default without calling the
		// converter or asking the repository.
		if (StringUtils.isEmpty(dateOrRevision)) {
			return defaultValue;
		}

		// The value is read as a date first. Only if that fails is it treated as a revision, so a
		// string that parses as a date never reaches the revision lookup.
		Optional<Long> optionalDate = dateToTimestampConverter.apply(dateOrRevision);

		if (optionalDate.isPresent()) {
			return optionalDate.get();
		}

		// A value that is neither a parseable date nor a revision the subclass can resolve falls
		// back to the default instead of raising an error.
		return convertRevisionToTimestamp(dateOrRevision).orElse(defaultValue);
	}

	/**
	 * Converts a given revision to a unix timestamp in milliseconds UTC. The
	 * returned value is the unix timestamp at which the revision was committed. If
	 * the conversion is not supported or not possible, an empty Optional will be
	 * returned. This method should always be able to handle repository specific
	 * revision IDs.
	 */
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// This returns no timestamp, so unless a subclass overrides it, revision values always
		// fall back to the default.
		return Optional.empty();
	}

	@Override
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	@Override
	public void close() throws RepositoryException {
		// override if required
	}

	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		// The results keep the order of the paths, one entry per path, with duplicates fetched
		// again. An empty list yields an empty result.
		List<byte[]> result = new ArrayList<>(paths.size());
		for (String path : paths) {
			result.add(getContent(path, revision));
		}
		return result;
	}

	/** Returns the content of a single file. */
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// A subclass must override either this or the list variant, or fetching content throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/**
	 * This returns true if the given branch name is included, handling disabled
	 * branching for the default branch.
	 */
	protected boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		// Objects.equals is used so that a null branch name simply compares as not equal.
		boolean isDefaultBranch = Objects.equals(this.getDefaultBranchName(), branchName);
		// With branching disabled, only the default branch is processed and the branch patterns
		// are ignored entirely.
		if (!branchingEnabled) {
			return isDefaultBranch;
		}

		// The default branch is processed unless it is explicitly excluded, even if
		// the include patterns would not match it.
		if (isDefaultBranch) {
			return !branchPatternSupport.isExplicitlyExcluded(branchName);
		}

		return isBranchNameIncluded(branchName);
	}

	/** This returns true if the given branch name is included. */
	protected boolean isBranchNameIncluded(String branchName) {
		return branchPatternSupport.isIncluded(branchName);
	}
}

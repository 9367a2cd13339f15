package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.options.AOption;

/**
 * Command-line tool for minimizing external analysis results backups.
 * 
 * Commits can be skipped by branch, partition and timestamp, elements can be
 * filtered by ANT patterns, and findings of given categories can be removed.
 * The parent of each copied commit is set to the last copied commit of its
 * branch.
 */
public class ExternalAnalysisResultsBackupMinimizer extends ExternalUploadMinimizerBase {

	/** Schema entry for external analysis. */
	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/**
	 * Commits at these exact timestamps are skipped, independent of the start/end range.
	 */
	private final Set<Long> ignoredTimestamps = new HashSet<>();
	private final Set<String> ignoredPartitions = new HashSet<>();
	private final Set<String> ignoredBranches = new HashSet<>();
	/**
	 * Findings of these categories are removed from every copied element.
	 */
	private final Set<String> categories = new HashSet<>();

	/** Filter for elements that should be included in the minimized backup. */
	private final IncludeExcludeAntPatternSupport includeExclude = new IncludeExcludeAntPatternSupport();

	/** The timestamp to start from. */
	private long startTimestamp = 0;

	/** {@inheritDoc} */
	@Override
	protected String getChangedStoreName() {
		// The fixed name means this tool always minimizes the store with this name.
		return "external-analysis-results";
	}

	/** {@inheritDoc} */
	@Override
	protected void minimizeStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			String branch = entry.getKey();
			if (ignoredBranches.contains(branch)) {
				System.out.println("    Skipping ignored branch: " + branch);
				continue;
			}
			List<ParentedCommitDescriptor> commits = entry.getValue();
			int count = 0;
			ParentedCommitDescriptor lastAddedCommitDescriptor = null;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				System.out.println("  Commit " + ++count + " of " + commits.size() + " (branch: " + branch + ")");

				// Commit info is read from the input at this commit's own branch and timestamp so
				// the skip filter can look at its partition and timestamp.
				ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp())
								.createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));
				ExternalAnalysisCommitInfo commit = index.getCommitInfo();

				if (!isIncluded(commit)) {
					System.out.println("    Skipping ignored commit: " + commit.getCommit());
					continue;
				}
				// Because earlier commits may have been skipped, the parent is pointed at the last
				// commit actually copied on this branch, so the output history never refers to a
				// commit that is absent.
				commitDescriptor = fixParentCommits(lastAddedCommitDescriptor, commitDescriptor);

				printlnCommit("in:  ", commit);
				// The last-added marker moves only after the filter passes, so skipped commits
				// never become parents.
				lastAddedCommitDescriptor = commitDescriptor;
				printlnCommit("out: ", ExternalAnalysisResultIndexUtils.copyCommit(commitDescriptor, inputStore,
						outputStore, includeExclude, categories));
			}
		}
	}

	/**
	 * Fix the parent commits of the given commit descriptor, so that the parent
	 * commit is the last added commit (and not any other previous commit). If
	 * no commit was added before, the parent commits are removed.
	 * 
	 * Commits with no parent commit in the original export, however, will still
	 * have no parent commit in the minimized version.
	 */
	private static ParentedCommitDescriptor fixParentCommits(ParentedCommitDescriptor lastAddedCommitDescriptor,
			ParentedCommitDescriptor commitDescriptor) throws AssertionError {
		CommitDescriptor parentCommit = commitDescriptor.getFirstParentCommit();
		CCSMAssert.isTrue(commitDescriptor.getParentCommits().size() <= 1,
				"did not expect more than one parent in an external commit.");
		// A parent already equal to the last copied commit needs no change. A root commit keeps no
		// parent even when earlier commits were copied.
		if (parentCommit != null && !parentCommit.equals(lastAddedCommitDescriptor)) {
			if (lastAddedCommitDescriptor == null) {
				// No commit of this branch has been copied yet, so the original parent would not
				// exist in the output and is dropped.
				return new ParentedCommitDescriptor(commitDescriptor, Collections.<CommitDescriptor> emptyList());
			} else {
				return new ParentedCommitDescriptor(commitDescriptor, Arrays.asList(lastAddedCommitDescriptor));
			}
		}
		return commitDescriptor;
	}

	/** Print progress information about the commit */
	private static void printlnCommit(String prefix, ExternalAnalysisCommitInfo commit) {
		System.out.println("    " + prefix + commit.getTimestamp() + " (" + new Date(commit.getTimestamp()) + "): "
				+ commit.getPartition() + ", +" + commit.getFileDelta().getAddedOrChangedKeys().size() + ", -"
				+ commit.getFileDelta().getDeletedKeys().size());
	}

	/**
	 * Returns whether the given commit should be included or not. This depends
	 * on the ignored partitions, the ignored timestamps and the range between
	 * start and end timestamp (both inclusive).
	 */
	private boolean isIncluded(ExternalAnalysisCommitInfo commit) {
		if (ignoredPartitions.contains(commit.getPartition())) {
			return false;
		}
		long timestamp = commit.getTimestamp();
		// Both bounds are inclusive; with the default start of 0 every timestamp up to
		// endTimestamp passes.
		return !ignoredTimestamps.contains(timestamp) && timestamp >= startTimestamp && timestamp <= endTimestamp;
	}

	/** Set the timestamp to start from. */
	@AOption(shortName = 's', longName = "start", description = "The timestamp to start from.")
	public void setStartTimestamp(long timestamp) {
		// Zero doubles as "unset", so passing 0 explicitly can be followed by a second assignment.
		exitIfFalse(startTimestamp == 0, "May only set start timestamp once!");
		startTimestamp = timestamp;
	}

	/** Adds a timestamp to be ignored. */
	@AOption(shortName = 'i', longName = "ignore", description = "Adds a timestamp to be ignored.")
	public void addIgnoredTimestamp(long timestamp) {
		ignoredTimestamps.add(timestamp);
	}

	/** Adds a branch to be ignored. */
	@AOption(shortName = 'b', longName = "branch", description = "Adds a branch to be ignored.")
	public void addIgnoredBranch(String branch) {
		ignoredBranches.add(branch);
	}

	/** Adds a partition to be ignored. */
	@AOption(shortName = 'p', longName = "partition", description = "Adds a partition to be ignored.")
	public void addIgnoredPartition(String partition) {
		ignoredPartitions.add(partition);
	}

	/** Adds a path include ANT pattern. */
	@AOption(shortName = 'n', longName = "include", description = "Adds a path include ANT pattern.")
	public void addIncludeAntPattern(String pattern) {
		includeExclude.addIncludePattern(pattern);
	}

	/** Adds a path exclude ANT pattern. */
	@AOption(shortName = 'x', longName = "exclude", description = "Adds a path exclude ANT pattern.")
	public void addExcludeAndPattern(String pattern) {
		includeExclude.addExcludePattern(pattern);
	}

	/** Adds a category for which to remove all findings. */
	@AOption(shortName = 'r', longName = "remove", description = "Adds a category for which to remove findings, e.g., FxCop.")
	public void addCategory(String category) {
		categories.add(category);
	}

}

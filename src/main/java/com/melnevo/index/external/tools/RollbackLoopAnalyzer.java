package com.melnevo.index.external.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Analyzes an event log export from Melnevo and identifies loops that can
 * occur during rollback.
 *
 * This looks for commits that are rolled back to more than once. A single
 * rollback does not indicate a loop, so only commits that occur repeatedly are
 * reported.
 */
public class RollbackLoopAnalyzer extends CommandLineBase<Exception> {

	/**
	 * Matches a list of commits in the format <code>[commit, ...]</code>, where
	 * each commit is <code>branch@timestamp</code>.
	 */
	private static final Pattern COMMITS_PATTERN = Pattern.compile("\\[(?<commits>.+?)\\]");

	/**
	 * Matches a commit list introduced by " to ", such as " to [main@1, main@2]"; tried first on
	 * every line.
	 */
	private static final Pattern TO_COMMITS_PATTERN = Pattern.compile(" to " + COMMITS_PATTERN.pattern());

	/**
	 * Matches lines that end in "Rollback requested to:" and whose commit list is on the next
	 * line.
	 */
	private static final Pattern ROLLBACK_REQUESTED_TO_PATTERN = Pattern.compile("Rollback requested to:$");

	/**
	 * Fallback for a single commit after " to " that is followed by whitespace, so a commit at the
	 * very end of a line is not matched.
	 */
	private static final Pattern TO_COMMIT_PATTERN = Pattern.compile(" to\\s+(?<commit>[^\\s@]+@[+-]?\\d+)\\s");

	/** The maximum number of commit descriptors to print. */
	private int maxCommitsToPrint = 5;

	/** The event log export file to search through */
	private Path eventLogExportFilePath;

	/** Entry point. */
	public static void main(String[] args) throws Exception {
		execute(RollbackLoopAnalyzer::new, args);
	}

	@Option(longName = "file-path", shortName = 'f',
			description = "The path to the event log export file.")
	public void setEventLogExportFilePath(String path) {
		this.eventLogExportFilePath = Paths.get(path);
		if (Files.notExists(eventLogExportFilePath)) {
			throw new IllegalArgumentException("Could not find the event log export file: " + eventLogExportFilePath);
		}
	}

	@Option(longName = "max-commits", shortName = 'c',
			description = "The maximum number of commits that are printed as output. Default: 5")
	public void setMaxCommits(int maxCommits) {
		if (maxCommits <= 0) {
			throw new IllegalArgumentException("max-commits must be positive: " + maxCommits);
		}
		maxCommitsToPrint = maxCommits;
	}

	@Override
	protected void run() throws Exception {
		exitIfTrue(eventLogExportFilePath == null, "You need to provide a log file to analyze!");

		ListMap<CommitDescriptor, String> commitsToLines = computeCommitsToLinesMap();

		retainRepeatedCommits(commitsToLines);

		ArrayList<CommitDescriptor> sortedCommits = CollectionUtils.sort(commitsToLines.getKeys());
		printInfo("Oldest loop commits: ");
		// Keys are sorted ascending, so the first entries are printed; maxCommitsToPrint is always
		// positive, and min keeps a shorter list from overflowing subList.
		for (CommitDescriptor commitDescriptor : sortedCommits.subList(0, Math.min(maxCommitsToPrint, sortedCommits.size()))) {
			printInfo(String.valueOf(commitDescriptor));
			for (String line : commitsToLines.getCollectionOrEmpty(commitDescriptor)) {
				printInfo("\t- " + line);
			}
		}
	}

	/** Retains only commits that occur in more than one line. */
	private static void retainRepeatedCommits(ListMap<CommitDescriptor, String> commitsToLines) {
		Iterator<Map.Entry<CommitDescriptor, List<String>>> iterator = commitsToLines.iterator();
		while (iterator.hasNext()) {
			Map.Entry<CommitDescriptor, List<String>> entry = iterator.next();
			// A commit seen in only one line was rolled back to once, which does not indicate a
			// loop.
			if (entry.getValue().size() < 2) {
				iterator.remove();
			}
		}
	}

	/**
	 * Iterates over the event log file and extracts commits mapped to the lines
	 * they occurred in.
	 */
	private ListMap<CommitDescriptor, String> computeCommitsToLinesMap() throws IOException {
		ListMap<CommitDescriptor, String> commitsToLines = new ListMap<>();

		List<String> lines = Files.readAllLines(eventLogExportFilePath);

		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);

			Pattern pattern = TO_COMMITS_PATTERN;
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				// Each commit in the bracket list is mapped to this same line.
				commitsToLines.addAll(extractCommits(line, matcher));
			} else {
				pattern = ROLLBACK_REQUESTED_TO_PATTERN;
				matcher = pattern.matcher(line);
				// the commits of this line are listed on the following line
				if (matcher.find() && i + 1 < lines.size()) {
					pattern = COMMITS_PATTERN;
					matcher = pattern.matcher(lines.get(i + 1));
					if (matcher.find()) {
						// The lines are keyed by the "Rollback requested" line, not by the
						// following line that holds the commits.
						commitsToLines.addAll(extractCommits(line, matcher));
						// Skips the single-commit fallback, which would otherwise map the same
						// line again.
						continue;
					}
				}

				pattern = TO_COMMIT_PATTERN;
				matcher = pattern.matcher(line);
				if (matcher.find()) {
					String commitString = matcher.group("commit");
					commitsToLines.add(parseCommit(commitString), line);
				}
			}
		}
		return commitsToLines;
	}

	private static CommitDescriptor parseCommit(String commitString) {
		// Expects "branch@timestamp"; input without "@" or with a non-numeric timestamp throws,
		// which aborts the run.
		String[] split = commitString.split("@");
		return new CommitDescriptor(split[0], Long.parseLong(split[1]));
	}

	private static ListMap<CommitDescriptor, String> extractCommits(String line, Matcher matcher) {
		ListMap<CommitDescriptor, String> commitsToLines = new ListMap<>();
		String commitsString = matcher.group("commits");
		// Splitting on commas with surrounding whitespace turns "a@1 , b@2" into "a@1" and "b@2".
		String[] commits = commitsString.split("\\s*,\\s*");
		List<CommitDescriptor> commitDescriptors = CollectionUtils.map(commits, RollbackLoopAnalyzer::parseCommit);
		commitDescriptors.forEach(commit -> commitsToLines.add(commit, line));
		return commitsToLines;
	}

}

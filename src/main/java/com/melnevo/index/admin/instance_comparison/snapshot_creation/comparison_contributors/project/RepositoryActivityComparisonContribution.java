/*
 * Turns an ordered list of repository log entries into map entries keyed by position: Commit 0,
 * Commit 1 and so on. Each entry holds a multi-line text with the revision, commit, author,
 * message and file counts. The comparison therefore pairs commits by their position in the list,
 * not by revision.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * {@link ProjectComparisonContributionBase} implementation that compares VCS
 * updates.
 */
public class RepositoryActivityComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1;

	private final List<RepositoryLogEntry> repositoryLogEntries;

	/** Constructor. */
	public RepositoryActivityComparisonContribution(String contributor, String project,
			List<RepositoryLogEntry> repositoryLogEntries) {
		super(contributor, project);
		// Copying the list keeps later changes to the caller's list from changing the keys or
		// values.
		this.repositoryLogEntries = new ArrayList<>(repositoryLogEntries);
	}

	@Override
	public Map<String, String> getValues() {
		HashMap<String, String> result = new HashMap<>();
		for (int i = 0; i < repositoryLogEntries.size(); i++) {
			// Keys depend only on list order. For example, three entries give Commit 0 to Commit
			// 2, and the same index is compared on both sides.
			result.put("Commit " + i, formatLogEntry(repositoryLogEntries.get(i)));
		}
		return result;
	}

	/**
	 * Each field sits on its own newline-terminated line, so a single differing field, such as the
	 * author, makes the whole value differ.
	 */
	private static String formatLogEntry(RepositoryLogEntry log) {
		StringBuilder sb = new StringBuilder();
		sb.append("Revision: ").append(log.getRevision()).append("\n");
		sb.append("Commit: ").append(log.getCommit()).append("\n");
		sb.append("Author: ").append(log.getAuthor()).append("\n");
		sb.append("Message: ").append(log.getMessage()).append("\n");
		sb.append("Added: ").append(log.getNumAddedFiles()).append("\n");
		sb.append("Changed: ").append(log.getNumChangedFiles()).append("\n");
		sb.append("Deleted: ").append(log.getNumDeletedFiles()).append("\n");
		return sb.toString();
	}
}

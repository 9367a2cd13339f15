package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for processors that synchronize from a log entry index to another commit mapping index. */
public abstract class RepositoryCommitMappingSynchronizerBase extends RepositoryLogDeltaProcessorBase {

	/** Get the mapping index for this synchronizer. */
	protected abstract RepositoryCommitMappingIndexBase getIndex();

	/** Regular expression pattern to extract IDs from commit messages. */
	protected abstract Pattern getPattern();

	/** {@inheritDoc} */
	@Override
	public void processDelta(List<CommitDescriptor> commits, List<RepositoryLogEntry> logEntries)
			throws SolmeRioException {
		Pattern pattern = getPattern();

		// An empty pattern switches the mapping off, so nothing is written to the index.
		if (pattern.toString().isEmpty()) {
			return;
		}

		SetMap<CommitDescriptor, String> commitsToIds = mapCommitsToIssueIds(logEntries, pattern);
		processMapping(commitsToIds);
	}

	/** Maps a commit to all id's which it associated with. */
	protected SetMap<CommitDescriptor, String> mapCommitsToIssueIds(Collection<RepositoryLogEntry> logEntries,
			Pattern pattern) throws SolmeRioException {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		if (pattern.pattern().isEmpty()) {
			return commitsToIds;
		}

		for (RepositoryLogEntry entry : logEntries) {
			String message = entry.getMessage();

			if (StringUtils.isEmpty(message)) {
				continue;
			}

			Matcher matcher = pattern.matcher(message);
			// A pattern without capturing groups cannot yield IDs, so it is rejected rather than
			// silently mapping nothing.
			if (matcher.groupCount() == 0) {
				throw new SolmeRioException("Pattern has no capturing group!");
			}

			// Every match in the message counts, so a message naming several IDs links the commit
			// to all of them.
			while (matcher.find()) {
				for (String capturedGroup : getCapturedGroups(matcher)) {
					// IDs are renamed before storage, so the index holds only transformed IDs.
					commitsToIds.add(entry.getCommit(), transform(capturedGroup));
				}
			}
		}

		return commitsToIds;
	}

	/** Returns all non-null captured groups of 1 - group count in matcher. */
	private static List<String> getCapturedGroups(Matcher matcher) {
		List<String> capturedGroups = new ArrayList<>();
		for (int i = 1; i <= matcher.groupCount(); i++) {
			String id = matcher.group(i);
			// Optional groups that did not take part in the match are null and are skipped.
			if (id != null) {
				capturedGroups.add(id);
			}
		}
		return capturedGroups;
	}

	/** Process the mapping. */
	protected void processMapping(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException {
		getIndex().addValues(commitsToIds);
	}

	/** Transform the id (extension point). */
	protected String transform(String id) {
		return id;
	}
}

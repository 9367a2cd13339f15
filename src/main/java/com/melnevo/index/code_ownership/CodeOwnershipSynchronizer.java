package com.melnevo.index.code_ownership;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Records in the {@link CodeOwnershipIndex}, for each file that a commit changes, the commit's author (from the
 * repository log), its time and whether it is a merge commit (from the commit descriptors). A deleted file loses its
 * entry.
 */
@ASolmeRioProcessor(description = "Records the author of a commit for each file the commit changes in the code ownership index.")
public class CodeOwnershipSynchronizer extends SolmeRioProcessorBase {

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The index of the authors per file. */
	@ASolmeRioFieldParameter(parameter = CodeOwnershipIndex.INDEX_NAME, attribute = "rw-index", description = "The index of the authors per file.")
	public CodeOwnershipIndex codeOwnershipIndex;

	/** The commit log, for the author of the commit. */
	@ASolmeRioFieldParameter(parameter = RepositoryLogIndex.INDEX_NAME, attribute = "r-index", description = "The repository log.")
	public RepositoryLogIndex repositoryLogIndex;

	/** The commits with their parents, telling merge commits. */
	@ASolmeRioFieldParameter(parameter = CommitDescriptorIndex.NAME, attribute = "r-index", description = "The commits with their parents.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The changed files of the commits. */
	private ProjectRepositoryChangeIndex changeIndex;

	/** The changes of {@link #changeIndex} in the current commit. */
	private KeyDelta changeDelta;

	/** Sets the source for the repository changes. */
	@ASolmeRioParameter(name = ProjectRepositoryChangeIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "Sets the source for the repository changes.")
	public void setRepositoryChangesInput(
			@ASolmeRioAttribute(name = "r-index", description = "The index used for the repository changes.") ProjectRepositoryChangeIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta of the repository changes.") KeyDelta delta) {
		changeIndex = index;
		changeDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		RepositoryLogEntry logEntry = repositoryLogIndex.getEntry(commit);
		if (pathAndRevisions.isEmpty() || logEntry == null) {
			return null;
		}
		boolean isMergeCommit = commitDescriptorIndex.getCommit(commit).isMergeCommit();

		List<String> changedPaths = new ArrayList<>();
		List<String> deletedPaths = new ArrayList<>();
		for (RepositoryChangeEntry entry : changeIndex.getEntries(pathAndRevisions, false)) {
			if (entry.getChangeType() == ERepositoryChangeType.DELETE) {
				deletedPaths.add(entry.getRepositoryPath());
			} else if (!changedPaths.contains(entry.getRepositoryPath())) {
				changedPaths.add(entry.getRepositoryPath());
			}
		}

		List<CodeOwnershipData> storedData = codeOwnershipIndex.getValues(changedPaths);
		PairList<String, CodeOwnershipData> values = new PairList<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			CodeOwnershipData data = storedData.get(i);
			if (data == null) {
				data = new CodeOwnershipData();
			}
			data.addCommit(logEntry.getAuthor(), commit.getTimestamp(), isMergeCommit);
			values.add(changedPaths.get(i), data);
		}
		codeOwnershipIndex.setValues(values);
		codeOwnershipIndex.removeValues(deletedPaths);
		return null;
	}
}

/*
 * Removes the findings of deleted content keys from the findings index. The content delta supplies
 * the deleted keys, and each key of the architecture reference index is used as a partition name
 * in the findings index. The reference index is only read here, even though it is declared as a
 * read-write index.
 */
package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;

/**
 * Deletes the architecture findings of deleted code files from all
 * architecture partitions listed in the {@link ArchitectureReferenceIndex}.
 */
@ASolmeRioProcessor(description = "Deletes architecture orphan findings for deleted code files")
public class ArchitectureFindingsCleaner extends SolmeRioProcessorBase {

	/** Content changeset. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", description = "The content delta.")
	public KeyDelta contentDelta;

	/** Findings to modify. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index to write to.")
	public FindingsIndex findingsIndex;

	/** Index with list of architecture references. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex architectureReferenceIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {

		// Only deletions matter here; added or changed content in the delta is ignored.
		List<String> deletedContentKeys = contentDelta.getDeletedKeysAsStrings();
		// Returning early skips reading every reference key when nothing was deleted, for example
		// for a delta that only holds changed files.
		if (deletedContentKeys.isEmpty()) {
			return null;
		}

		// Every architecture reference key is treated as a findings partition, so a deleted file's
		// findings are removed from each of them.
		List<String> partitions = architectureReferenceIndex.getAllKeys();
		for (String partition : partitions) {
			// The same list of deleted keys is passed to each partition, so three references and
			// two deleted files give three calls, each with both keys.
			findingsIndex.removeFindings(partition, deletedContentKeys);
		}

		return null;
	}

}

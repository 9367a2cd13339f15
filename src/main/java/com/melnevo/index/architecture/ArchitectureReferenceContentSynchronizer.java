/*
 * Processor that reacts to the content delta of the revision being processed. It keeps only keys
 * ending in ".architecture". For deleted architectures it removes their findings, including those
 * in the "architecture-orphans" group, and their entries in the assessment and reference indexes.
 * For added or changed architectures it records the commit timestamp in the reference index.
 * Removals and writes are skipped when there is nothing to do.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes an {@link ArchitectureReferenceIndex} based on the content changes of architecture files in the
 * revision currently processed.
 *
 * @see ArchitectureReferenceDependenciesSynchronizer
 */
@ASolmeRioProcessor(description = "Synchronizes the ArchitectureReferenceIndex based on content changes of architecture files.")
public class ArchitectureReferenceContentSynchronizer extends SolmeRioProcessorBase {

	/** The index to synchronize to. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex architectureIndex;

	/** The index holding the assessments. */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "rw-index", optional = false, description
			= "The index holding the assessments")
	public ArchitectureAssessmentIndex assessmentIndex;

	/**
	 * The findings index to access.
	 */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index holding "
			+ "the violations.")
	public FindingsIndex findingsIndex;

	/**
	 * The analysis state index to delete analyses-in-progress from.
	 */
	@ASolmeRioFieldParameter(parameter = "architecture-upload-state", attribute = "rw-index", description = "The analysis" +
			" state index to delete analyses-in-progress from.")
	public ArchitectureUploadAnalysisStateIndex analysisStateIndex;

	/** The delta. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", description = "The delta.")
	public KeyDelta changes;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/**
	 * Always returns null. All results are written to the indexes.
	 */
	@Override
	public Object process() throws SolmeRioException {
		List<String> deletedArchitectures = filterKeys(changes.getDeletedKeysAsStrings());
		if (!deletedArchitectures.isEmpty()) {
			// Findings are removed twice: once without a group name, and once for the
			// "architecture-orphans" group.
			findingsIndex.removeFindings(deletedArchitectures);
			findingsIndex.removeFindings("architecture-orphans", deletedArchitectures);
			assessmentIndex.removeValues(deletedArchitectures);
			architectureIndex.removeValues(deletedArchitectures);
		}

		// Every kept key is paired with the same commit timestamp. For example, a change to
		// "x.architecture" at timestamp T stores (x.architecture, T).
		PairList<String, Long> values = new PairList<>();

		for (String key : filterKeys(changes.getAddedOrChangedKeysAsStrings())) {
			values.add(key, commit.getTimestamp());
		}

		// Nothing is written when no architecture file was added or changed.
		if (!values.isEmpty()) {
			architectureIndex.setValues(values);
		}

		return null;
	}

	/**
	 * Keeps only keys with the suffix ".architecture". For example, "a/b.architecture" is kept and
	 * "a/B.java" is dropped.
	 */
	private static List<String> filterKeys(List<String> keys) {
		return StringUtils.filterBySuffix(".architecture", keys);
	}

}

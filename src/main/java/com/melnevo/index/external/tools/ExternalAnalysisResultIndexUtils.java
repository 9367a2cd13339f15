package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for manipulating external analysis results indexes.
 */
public class ExternalAnalysisResultIndexUtils {

	/** Schema entry for external analysis. */
	/* package */static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/**
	 * Copies a {@link ExternalAnalysisResultIndex} version from the
	 * inputStore to a version of it in the outputStore.
	 * 
	 * This copies all elements and values of the commit from the input index to
	 * the output.
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore) throws StorageException {
		// With an empty include/exclude filter and no categories, the four-argument overload
		// copies every element and keeps every finding.
		return copyCommit(commitDescriptor, inputStore, outputStore, new IncludeExcludeAntPatternSupport(),
				new HashSet<String>());
	}

	/**
	 * Copies a {@link ExternalAnalysisResultIndex} version from the
	 * inputStore to a version of it in the outputStore.
	 * 
	 * This only copies those elements and values that are included by
	 * includeExclude and removes all findings for any given category name in
	 * categories.
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore, IncludeExcludeAntPatternSupport includeExclude, Set<String> categories)
					throws StorageException {
		ExternalAnalysisResultIndex inputIndex = createInputIndex(commitDescriptor, inputStore);

		ExternalAnalysisCommitInfo commit = inputIndex.getCommitInfo();
		// The index is read at the descriptor's branch and timestamp, so the stored commit info
		// must describe that same commit; a mismatch would write results under the wrong commit.
		CCSMAssert.isTrue(commit.getCommit().equals(commitDescriptor),
				"Expected stored commit info to have exact same commit as the one used for access!");

		String partition = commit.getPartition();
		// Paths are filtered before reading results so that the result list lines up
		// index-for-index with the path list; storeElementResults depends on that order.
		List<String> paths = CollectionUtils.filter(inputIndex.getAllElementPaths(partition), includeExclude::isIncluded);
		List<ExternalAnalysisResults> elementResults = inputIndex.getAnalysisResults(partition, paths);

		// Writes go through a recording store so that the key changes of this copy can later be
		// turned into the commit's file delta.
		RecordingStore recordingStore = createRecordingOutputStore(commitDescriptor, outputStore);
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(recordingStore);
		storeElementResults(partition, paths, elementResults, resultIndex, categories);

		ExternalAnalysisCommitInfo outputCommit = writeCommit(commit, recordingStore, resultIndex);
		return outputCommit;
	}

	/** Create the index from the passed store for the given commit. */
	private static ExternalAnalysisResultIndex createInputIndex(CommitDescriptor commitDescriptor, IStore inputStore)
			throws StorageException {
		IStore historizedInputStore = HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
				commitDescriptor.getTimestamp())
				.createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		return new ExternalAnalysisResultIndex(historizedInputStore);
	}

	/** Create a recording store for the given commit and its first parent commit. */
	private static RecordingStore createRecordingOutputStore(ParentedCommitDescriptor commitDescriptor,
			IStore outputStore) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadWriteTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		// Only the first parent is passed on; without this call a root commit falls back to
		// whatever parent the history access option chooses by default.
		if (!commitDescriptor.getParentCommits().isEmpty()) {
			CommitDescriptor parentCommit = commitDescriptor.getParentCommits().get(0);
			historyAccessOption.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}
		IStore historizedOutputStore = historyAccessOption
				.createStore(outputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		return new RecordingStore(historizedOutputStore);
	}

	/** Store element results in the given index. */
	private static void storeElementResults(String partition, List<String> allPaths,
			List<ExternalAnalysisResults> elementResults, ExternalAnalysisResultIndex resultIndex,
			Set<String> categories) throws StorageException {
		// Paths the output already holds at head but that were filtered out of this commit are
		// removed, so a commit that drops a path shows up as a deletion in its delta.
		Set<String> pathsToRemove = new HashSet<>(resultIndex.getAllElementPaths(partition));
		pathsToRemove.removeAll(allPaths);

		PairList<String, ExternalAnalysisResults> pathToResultValues = new PairList<>();
		// The loop relies on elementResults having the same length and order as allPaths.
		for (int i = 0; i < allPaths.size(); i++) {
			ExternalAnalysisResults elementResult = elementResults.get(i);
			// The timestamp is normalized before any filtering so identical findings from
			// different uploads compare equal and do not appear as changes in the delta.
			elementResult.executeOnType(ExternalAnalysisResultFindings.class,
					ExternalAnalysisResultIndexUtils::removeAnalysisTimestamp);
			elementResult.executeOnType(ExternalAnalysisResultFindings.class,
					(findings) -> removeFindingsOfCategory(findings, categories));
			// Findings entries left empty by category removal are dropped, and an element with no
			// remaining results is not stored at all, so its path counts as deleted.
			elementResult.removeIfType(ExternalAnalysisResultFindings.class, (findings) -> findings.getData().isEmpty());
			if (!elementResult.isEmpty()) {
				pathToResultValues.add(allPaths.get(i), elementResult);
			} else {
				pathsToRemove.add(allPaths.get(i));
			}
		}
		resultIndex.removeElementResults(partition, new ArrayList<>(pathsToRemove));
		resultIndex.setAnalysisResults(partition, pathToResultValues);
	}

	/** Remove analysis findings for the given category. */
	private static void removeFindingsOfCategory(ExternalAnalysisResultFindings findings, Set<String> categories) {
		findings.getData().removeIf(finding -> categories.contains(finding.getCategoryName()));
	}

	/** Write commit info. */
	private static ExternalAnalysisCommitInfo writeCommit(ExternalAnalysisCommitInfo commit,
			RecordingStore recordingStore, ExternalAnalysisResultIndex resultIndex) throws StorageException {
		// The recorded keys carry the partition prefix, which is stripped so the delta holds plain
		// element paths.
		KeyDelta delta = IntegrateImportedAnalysisResultsTrigger.stripPartitionPrefix(recordingStore.obtainDelta(),
				commit.getPartition());

		ExternalAnalysisCommitInfo outputCommit = new ExternalAnalysisCommitInfo(commit, delta);
		// The commit info is written last, after all element results, so its delta reflects every
		// recorded change; writing it earlier would leave changes out.
		resultIndex.setCommitInfo(outputCommit);
		return outputCommit;
	}

	/** Replaces the analysis timestamp of the findings by a constant value. */
	private static void removeAnalysisTimestamp(ExternalAnalysisResultFindings externalAnalysisResult) {
		for (IndexFinding finding : externalAnalysisResult.getData()) {
			// The constant 1 stands in for the real timestamp, so a copied finding does not differ
			// from the head version only by time.
			finding.setAnalysisTimestamp(1L);
		}
	}

}

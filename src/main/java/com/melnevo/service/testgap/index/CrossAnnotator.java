package com.melnevo.service.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Searches the cross-annotated external data for given methods
 */
public class CrossAnnotator {
	/**
	 * When this list is empty, every lookup short-circuits to "not executed", and predecessor
	 * history is never loaded.
	 */
	private final List<ExecutedMethodIndex> executionIndexes;
	private final SchemaAwareStorageSystem projectStorageSystem;
	/**
	 * This predicate decides whether an ancestor's execution may count for the assessed method. A
	 * false result cuts that whole branch of the predecessor chain.
	 */
	private final BiPredicate<MethodInfo, MethodInfo> shouldBeConsideredForCrossAnnotationPredicate;

	private CrossAnnotator(List<ExecutedMethodIndex> executionIndexes,
						   SchemaAwareStorageSystem projectStorageSystem,
						   BiPredicate<MethodInfo, MethodInfo> shouldBeConsideredForCrossAnnotationPredicate) {
		this.executionIndexes = executionIndexes;
		this.projectStorageSystem = projectStorageSystem;
		this.shouldBeConsideredForCrossAnnotationPredicate = shouldBeConsideredForCrossAnnotationPredicate;
	}

	/**
	 * Returns true if this method was executed in any of the cross-annotated partitions or if the methods, that changed
	 * this method (deleted/moved), were executed according to the cross annotations.
	 */
	public boolean isExecutedByCrossAnnotation(AssociatedMethodInfo methodInfo) throws StorageException {
		// The early return matters because computing predecessors reads from storage and may walk
		// a long history.
		if (executionIndexes.isEmpty()) {
			// Always return false if there are no cross-annotation indexes configured to avoid
			// fetching the predecessor data.
			return false;
		}

		AssociatedMethodInfo methodInfoForCrossAnnotation = createMethodInfoForCrossAnnotation(projectStorageSystem,
				methodInfo);
		return isExecuted(executionIndexes, methodInfoForCrossAnnotation);
	}

	/**
	 * Returns the {@link ExecutedMethodIndex}s in which this method, or the methods that changed this method
	 * (delete/move), were marked as being executed.
	 */
	public List<ExecutedMethodIndex> getCrossAnnotationExecutedIndexesFor(AssociatedMethodInfo methodInfo) throws StorageException {
		List<ExecutedMethodIndex> results = new ArrayList<>();
		if (executionIndexes.isEmpty()) {
			return results;
		}

		AssociatedMethodInfo methodInfoForCrossAnnotation = createMethodInfoForCrossAnnotation(projectStorageSystem,
				methodInfo);
		for (ExecutedMethodIndex index : executionIndexes) {
			if (index.isMethodExecuted(methodInfoForCrossAnnotation)) {
				results.add(index);
			}
		}
		return results;
	}


	/**
	 * Gathers the keys of the method and of its accepted predecessors into a set, so that a key
	 * reached along several paths is stored only once.
	 */
	private AssociatedMethodInfo createMethodInfoForCrossAnnotation(SchemaAwareStorageSystem projectStorageSystem,
																	AssociatedMethodInfo methodInfo) throws StorageException {
		Set<String> crossAnnotationKeys = new HashSet<>();
		recursivelyAddRelevantCrossAnnotationsFromPredecessors(crossAnnotationKeys, methodInfo, methodInfo,
				projectStorageSystem);

		return methodInfo.cloneWithCrossAnnotationKeys(crossAnnotationKeys);
	}

	/**
	 * Returns true if the method for the given MethodInfo was executed in any executed method indexes.
	 */
	private static boolean isExecuted(List<ExecutedMethodIndex> executionIndexes, AssociatedMethodInfo methodInfo) throws StorageException {
		for (ExecutedMethodIndex index : executionIndexes) {
			if (index.isMethodExecuted(methodInfo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The walk depth-first stops at a null ancestor or at one the predicate rejects. The assessed
	 * method itself also passes through the predicate first. Nothing marks visited ancestors, so a
	 * shared predecessor is walked again on every path that reaches it.
	 */
	private void recursivelyAddRelevantCrossAnnotationsFromPredecessors(Set<String> crossAnnotationKeys,
																		AssociatedMethodInfo assessedMethod,
																		AssociatedMethodInfo ancestor,
																		SchemaAwareStorageSystem projectStorage)
			throws StorageException {
		if (ancestor == null) {
			return;
		}

		if (!shouldBeConsideredForCrossAnnotationPredicate.test(assessedMethod, ancestor)) {
			return;
		}

		// An ancestor's own key is added under its old uniform path. This lets execution recorded
		// before a move or rename still match.
		crossAnnotationKeys.add(ExecutedMethodIndex.makeMethodEntryKey(ancestor.getUniformPath(), ancestor));
		crossAnnotationKeys.addAll(ancestor.getCrossAnnotationKeys());

		List<AssociatedMethodInfo> predecessors = ancestor.calculatePredecessors(projectStorage);
		for (AssociatedMethodInfo predecessor : predecessors) {
			recursivelyAddRelevantCrossAnnotationsFromPredecessors(crossAnnotationKeys, assessedMethod,
					predecessor, projectStorage);
		}
	}

	/**
	 * Creates a cross-annotator for the given method indexes and storage system when a request with an issue id is made.
	 */
	public static CrossAnnotator createForIssueRequest(List<ExecutedMethodIndex> executionIndexes,
													   SchemaAwareStorageSystem projectStorageSystem,
													   long lastCommitToIssueTimestamp) {
		// For issues, only predecessors last updated at or after the given timestamp count. Older
		// history is outside the issue.
		return new CrossAnnotator(executionIndexes, projectStorageSystem, (assessedMethod, predecessor) -> {
			return predecessor.getLastInfoUpdateCommit().getTimestamp() >= lastCommitToIssueTimestamp;
		});
	}

	/**
	 * Creates a cross-annotator for the given method indexes and storage system when a normal request is made.
	 */
	public static CrossAnnotator createForNonIssueRequest(List<ExecutedMethodIndex> executionIndexes,
														  SchemaAwareStorageSystem projectStorageSystem) {
		// A predecessor counts only if it was updated no earlier than the assessed method.
		// Execution of older states is ignored.
		return new CrossAnnotator(executionIndexes, projectStorageSystem, (assessedMethod, predecessor) -> {
			return predecessor.getLastInfoUpdateCommit().getTimestamp() >= assessedMethod
					.getLastInfoUpdateCommit().getTimestamp();
		});
	}
}

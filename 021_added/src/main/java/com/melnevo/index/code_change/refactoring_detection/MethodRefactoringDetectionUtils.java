package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.PairList;

/** Utility methods for method refactoring detection. */
public final class MethodRefactoringDetectionUtils {

	private MethodRefactoringDetectionUtils() {
		// utility class
	}

	/**
	 * Splits the edits of the given delta of child entities (old to new) into modified and added or removed
	 * statements. The edits are grouped into hunks (edits without unchanged entities between them); within a hunk, the
	 * removed and inserted entities are paired in order as modified statements (old, new), and the surplus ones are
	 * added or removed statements, marked {@code true} for a removed (old) and {@code false} for an added (new) entity.
	 */
	public static void filterAddedAndModifiedLinesFromDelta(Diff.Delta<ShallowEntity> delta,
			PairList<ShallowEntity, Boolean> addedStatements, PairList<ShallowEntity, ShallowEntity> modifiedStatements) {
		List<ShallowEntity> removed = new ArrayList<>();
		List<ShallowEntity> inserted = new ArrayList<>();
		// positions after the last edit in the old (a) and new (b) sequence
		int oldIndex = 0;
		int newIndex = 0;
		for (int i = 0; i < delta.getSize(); i++) {
			int position = delta.getPosition(i);
			int unchangedBefore;
			if (position < 0) {
				unchangedBefore = -position - 1 - oldIndex;
			} else {
				unchangedBefore = position - 1 - newIndex;
			}
			if (unchangedBefore > 0) {
				flushHunk(removed, inserted, addedStatements, modifiedStatements);
				oldIndex += unchangedBefore;
				newIndex += unchangedBefore;
			}
			if (position < 0) {
				removed.add(delta.getT(i));
				oldIndex = -position;
			} else {
				inserted.add(delta.getT(i));
				newIndex = position;
			}
		}
		flushHunk(removed, inserted, addedStatements, modifiedStatements);
	}

	/** Adds the entities of a hunk to the results and clears the hunk. */
	private static void flushHunk(List<ShallowEntity> removed, List<ShallowEntity> inserted,
			PairList<ShallowEntity, Boolean> addedStatements, PairList<ShallowEntity, ShallowEntity> modifiedStatements) {
		int pairs = Math.min(removed.size(), inserted.size());
		for (int i = 0; i < pairs; i++) {
			modifiedStatements.add(removed.get(i), inserted.get(i));
		}
		for (int i = pairs; i < removed.size(); i++) {
			addedStatements.add(removed.get(i), true);
		}
		for (int i = pairs; i < inserted.size(); i++) {
			addedStatements.add(inserted.get(i), false);
		}
		removed.clear();
		inserted.clear();
	}
}

package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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
	 * removed and inserted entities of the same kind are paired in order as modified statements (old, new), and the
	 * others are added or removed statements, marked {@code true} for a removed (old) and {@code false} for an added
	 * (new) entity.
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

	/**
	 * Adds the entities of a hunk to the results and clears the hunk. Removed and inserted entities of the same type
	 * and subtype are paired in order as modified statements; all others are added or removed statements.
	 */
	private static void flushHunk(List<ShallowEntity> removed, List<ShallowEntity> inserted,
			PairList<ShallowEntity, Boolean> addedStatements, PairList<ShallowEntity, ShallowEntity> modifiedStatements) {
		boolean[] insertedPaired = new boolean[inserted.size()];
		int nextInserted = 0;
		for (ShallowEntity removedEntity : removed) {
			int match = findSameKind(removedEntity, inserted, nextInserted);
			if (match < 0) {
				addedStatements.add(removedEntity, true);
			} else {
				modifiedStatements.add(removedEntity, inserted.get(match));
				insertedPaired[match] = true;
				nextInserted = match + 1;
			}
		}
		for (int i = 0; i < inserted.size(); i++) {
			if (!insertedPaired[i]) {
				addedStatements.add(inserted.get(i), false);
			}
		}
		removed.clear();
		inserted.clear();
	}

	/** Returns the index of the first entity from the start index with the same type and subtype, or -1. */
	private static int findSameKind(ShallowEntity entity, List<ShallowEntity> candidates, int startIndex) {
		for (int i = startIndex; i < candidates.size(); i++) {
			ShallowEntity candidate = candidates.get(i);
			if (candidate.getType() == entity.getType() && Objects.equals(candidate.getSubtype(), entity.getSubtype())) {
				return i;
			}
		}
		return -1;
	}
}

package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class of differs. A differ cuts both elements into {@link TextChunk}s,
 * finds a longest common subsequence of the chunks (by their comparison text,
 * with Myers' algorithm) and describes each maximal run of chunks outside of it
 * as a changed block in a {@link DiffDescription}: its lines as line region and
 * its chunks as change regions.
 *
 * @param <E>
 *            the type of the compared elements
 */
public abstract class DifferBase<E> {

	/** Computes the diff of the two elements. */
	public DiffDescription performDiff(E left, E right) {
		DiffDescription description = new DiffDescription(getDiffName());
		List<TextChunk> leftChunks = getChunks(left, true);
		List<TextChunk> rightChunks = getChunks(right, false);
		if (getElementText(left).equals(getElementText(right)) && sameTexts(leftChunks, rightChunks)) {
			return postProcessDiffDescription(description);
		}

		List<int[]> matches = computeMatches(leftChunks, rightChunks);

		int leftIndex = 0;
		int rightIndex = 0;
		for (int[] match : matches) {
			addChangedBlock(description, leftChunks, leftIndex, match[0], rightChunks, rightIndex, match[1]);
			leftIndex = match[0] + 1;
			rightIndex = match[1] + 1;
		}
		addChangedBlock(description, leftChunks, leftIndex, leftChunks.size(), rightChunks, rightIndex,
				rightChunks.size());
		return postProcessDiffDescription(description);
	}

	/**
	 * Adds the block of left chunks [leftStart, leftEnd) and right chunks
	 * [rightStart, rightEnd) as change if it is not empty on both sides.
	 */
	private static void addChangedBlock(DiffDescription description, List<TextChunk> leftChunks, int leftStart,
			int leftEnd, List<TextChunk> rightChunks, int rightStart, int rightEnd) {
		if (leftStart == leftEnd && rightStart == rightEnd) {
			return;
		}
		int[] leftLines = lines(leftChunks, leftStart, leftEnd);
		int[] rightLines = lines(rightChunks, rightStart, rightEnd);
		description.addLineRegion(leftLines[0], leftLines[1], rightLines[0], rightLines[1]);
		for (int i = leftStart; i < leftEnd; i++) {
			description.addLeftChangeRegion(leftChunks.get(i).getStartOffset(), leftChunks.get(i).getEndOffset());
		}
		for (int i = rightStart; i < rightEnd; i++) {
			description.addRightChangeRegion(rightChunks.get(i).getStartOffset(), rightChunks.get(i).getEndOffset());
		}
	}

	/**
	 * Returns start and end line of the chunks [start, end). An empty range lies
	 * at the end line of the chunk before it (line 1 if there is none).
	 */
	private static int[] lines(List<TextChunk> chunks, int start, int end) {
		if (start == end) {
			int line = 1;
			if (start > 0) {
				line = chunks.get(start - 1).getEndLine();
			}
			return new int[] { line, line };
		}
		return new int[] { chunks.get(start).getStartLine(), chunks.get(end - 1).getEndLine() };
	}

	/**
	 * Returns the index pairs (left, right) of a longest common subsequence of
	 * the chunks' comparison texts, in increasing order (Myers' O(ND)
	 * algorithm).
	 */
	private static List<int[]> computeMatches(List<TextChunk> left, List<TextChunk> right) {
		int n = left.size();
		int m = right.size();
		int max = n + m;
		int offset = max + 1;
		int[] v = new int[2 * max + 3];
		List<int[]> trace = new ArrayList<>();
		int finalD = -1;
		for (int d = 0; d <= max && finalD < 0; d++) {
			// remember the furthest x of diagonals -d..d before this step
			int[] snapshot = new int[2 * d + 3];
			for (int k = -d - 1; k <= d + 1; k++) {
				snapshot[k + d + 1] = v[k + offset];
			}
			trace.add(snapshot);
			for (int k = -d; k <= d; k += 2) {
				int x;
				if (k == -d || (k != d && v[k - 1 + offset] < v[k + 1 + offset])) {
					x = v[k + 1 + offset];
				} else {
					x = v[k - 1 + offset] + 1;
				}
				int y = x - k;
				while (x < n && y < m && sameText(left.get(x), right.get(y))) {
					x++;
					y++;
				}
				v[k + offset] = x;
				if (x >= n && y >= m) {
					finalD = d;
					break;
				}
			}
		}

		// walk back through the trace, collecting the diagonal moves (matches)
		List<int[]> matches = new ArrayList<>();
		int x = n;
		int y = m;
		for (int d = finalD; d > 0; d--) {
			int[] previous = trace.get(d);
			int k = x - y;
			int previousK;
			if (k == -d || (k != d && previous[k - 1 + d + 1] < previous[k + 1 + d + 1])) {
				previousK = k + 1;
			} else {
				previousK = k - 1;
			}
			int previousX = previous[previousK + d + 1];
			int previousY = previousX - previousK;
			while (x > previousX && y > previousY) {
				x--;
				y--;
				matches.add(new int[] { x, y });
			}
			x = previousX;
			y = previousY;
		}
		while (x > 0 && y > 0) {
			x--;
			y--;
			matches.add(new int[] { x, y });
		}
		Collections.reverse(matches);
		return matches;
	}

	/** Returns whether both chunks have the same comparison text. */
	private static boolean sameText(TextChunk left, TextChunk right) {
		return left.getComparisonText().equals(right.getComparisonText());
	}

	/** Returns whether both chunk lists have pairwise the same comparison texts. */
	private static boolean sameTexts(List<TextChunk> left, List<TextChunk> right) {
		if (left.size() != right.size()) {
			return false;
		}
		for (int i = 0; i < left.size(); i++) {
			if (!sameText(left.get(i), right.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Returns the chunks of the element (left or right side of the diff). */
	protected abstract List<TextChunk> getChunks(E element, boolean isLeft);

	/** Returns the text of the element. */
	protected abstract String getElementText(E element);

	/** Returns the name of the diffs created by this differ. */
	protected abstract String getDiffName();

	/** Hook to change the description after diffing; returns it unchanged by default. */
	protected DiffDescription postProcessDiffDescription(DiffDescription diffDescription) {
		return diffDescription;
	}
}

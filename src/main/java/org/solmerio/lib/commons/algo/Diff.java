package org.solmerio.lib.commons.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.equals.IEquator;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Computes the difference of two sequences as a shortest edit script of deletions and insertions (Myers' algorithm).
 */
public final class Diff {

	/** Not instantiable. */
	private Diff() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * An edit script transforming a sequence a into a sequence b. Each position denotes one edit: a positive position
	 * p is the insertion of b[p-1], a negative position p the deletion of a[-p-1]. The edits are ordered from the
	 * start to the end of the sequences.
	 *
	 * @param <T>
	 *            the type of the sequence elements
	 */
	public static final class Delta<T> {

		/** The edit positions. */
		private final int[] positions;

		/** The element of each edit: the inserted element of b or the deleted element of a. */
		private final List<T> elements;

		/** Constructor. */
		private Delta(int[] positions, List<T> elements) {
			this.positions = positions;
			this.elements = elements;
		}

		/** Returns the number of edits. */
		public int getSize() {
			return positions.length;
		}

		/** Returns the position of the edit with the given index (see {@link Delta}). */
		public int getPosition(int index) {
			return positions[index];
		}

		/** Returns the element of the edit with the given index: the inserted element of b or the deleted one of a. */
		public T getT(int index) {
			return elements.get(index);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return Arrays.toString(positions);
		}
	}

	/** Computes the shortest edit script from a to b, comparing elements with {@link Object#equals(Object)}. */
	public static <T> Delta<T> computeDelta(T[] a, T[] b) {
		return computeDelta(Arrays.asList(a), Arrays.asList(b));
	}

	/** Computes the shortest edit script from a to b, comparing elements with {@link Object#equals(Object)}. */
	public static <T> Delta<T> computeDelta(List<T> a, List<T> b) {
		return computeDelta(a, b, Integer.MAX_VALUE);
	}

	/** Computes the shortest edit script from a to b, comparing elements with the given equator. */
	public static <T> Delta<T> computeDelta(List<T> a, List<T> b, IEquator<? super T> equator) {
		return computeDelta(a, b, Integer.MAX_VALUE, equator);
	}

	/**
	 * Computes the shortest edit script from a to b, comparing elements with {@link Object#equals(Object)}. See
	 * {@link #computeDelta(List, List, int, IEquator)} for the maximal size.
	 */
	public static <T> Delta<T> computeDelta(List<T> a, List<T> b, int maxSize) {
		return computeDelta(a, b, maxSize, Objects::equals);
	}

	/**
	 * Computes the shortest edit script from a to b, comparing elements with the given equator. If the shortest
	 * script has more than maxSize edits, its computation is stopped and the script deleting all of a and inserting
	 * all of b is returned instead, whose size then also exceeds maxSize.
	 */
	public static <T> Delta<T> computeDelta(List<T> a, List<T> b, int maxSize, IEquator<? super T> equator) {
		int n = a.size();
		int m = b.size();
		int max = n + m;
		int offset = max + 1;
		int[] v = new int[2 * max + 3];
		// trace.get(d) holds v[-d..d] as it was before step d
		List<int[]> trace = new ArrayList<>();
		for (int d = 0; d <= max; d++) {
			if (d > maxSize) {
				return replaceAll(a, b);
			}
			trace.add(Arrays.copyOfRange(v, offset - d, offset + d + 1));
			for (int k = -d; k <= d; k += 2) {
				int x;
				if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) {
					x = v[offset + k + 1];
				} else {
					x = v[offset + k - 1] + 1;
				}
				int y = x - k;
				while (x < n && y < m && equator.equals(a.get(x), b.get(y))) {
					x++;
					y++;
				}
				v[offset + k] = x;
				if (x >= n && y >= m) {
					return backtrack(trace, a, b, d);
				}
			}
		}
		throw new AssertionError("The edit distance is at most " + max);
	}

	/** Returns the script deleting all elements of a and inserting all elements of b. */
	private static <T> Delta<T> replaceAll(List<T> a, List<T> b) {
		int n = a.size();
		int m = b.size();
		int[] positions = new int[n + m];
		List<T> elements = new ArrayList<>(n + m);
		for (int i = 0; i < n; i++) {
			positions[i] = -(i + 1);
			elements.add(a.get(i));
		}
		for (int j = 0; j < m; j++) {
			positions[n + j] = j + 1;
			elements.add(b.get(j));
		}
		return new Delta<>(positions, elements);
	}

	/** Derives the edit script of length d from the traced states, ending at the ends of a and b. */
	private static <T> Delta<T> backtrack(List<int[]> trace, List<T> a, List<T> b, int d) {
		List<Integer> positions = new ArrayList<>(d);
		List<T> elements = new ArrayList<>(d);
		int x = a.size();
		int y = b.size();
		for (int step = d; step > 0; step--) {
			int[] previous = trace.get(step);
			// previous holds v[-step..step] before this step, i.e. the state after step - 1
			int k = x - y;
			int previousK;
			if (k == -step || (k != step && value(previous, step, k - 1) < value(previous, step, k + 1))) {
				previousK = k + 1;
			} else {
				previousK = k - 1;
			}
			int previousX = value(previous, step, previousK);
			int previousY = previousX - previousK;
			if (previousK == k + 1) {
				// downward move: insertion of b[previousY]
				positions.add(previousY + 1);
				elements.add(b.get(previousY));
			} else {
				// rightward move: deletion of a[previousX]
				positions.add(-(previousX + 1));
				elements.add(a.get(previousX));
			}
			x = previousX;
			y = previousY;
		}
		Collections.reverse(positions);
		Collections.reverse(elements);
		return new Delta<>(positions.stream().mapToInt(Integer::intValue).toArray(), elements);
	}

	/** Returns v[k] from a traced slice holding v[-d..d]. */
	private static int value(int[] slice, int d, int k) {
		return slice[k + d];
	}
}

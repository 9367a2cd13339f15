package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A memory efficient set of (non-negative) line numbers, backed by a bit set. Iteration is in ascending order.
 */
public class CompactLines implements Iterable<Integer>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Bit i is set if line i is contained. */
	private final BitSet lines = new BitSet();

	/** Adds the given line. */
	public void add(int line) {
		lines.set(line);
	}

	/** Adds all lines from start to end (both inclusive); nothing if end is smaller than start. */
	public void addRange(int startLine, int endLine) {
		if (endLine >= startLine) {
			lines.set(startLine, endLine + 1);
		}
	}

	/** Returns whether the given line is contained. */
	public boolean contains(int line) {
		return line >= 0 && lines.get(line);
	}

	/** Returns the number of contained lines. */
	public int size() {
		return lines.cardinality();
	}

	/** Returns whether no line is contained. */
	public boolean isEmpty() {
		return lines.isEmpty();
	}

	/** Iterates the contained lines in ascending order. */
	@Override
	public Iterator<Integer> iterator() {
		return new Iterator<>() {

			/** The next line to return, or -1 if there is none. */
			private int nextLine = lines.nextSetBit(0);

			@Override
			public boolean hasNext() {
				return nextLine >= 0;
			}

			@Override
			public Integer next() {
				if (nextLine < 0) {
					throw new NoSuchElementException();
				}
				int line = nextLine;
				nextLine = line == Integer.MAX_VALUE ? -1 : lines.nextSetBit(line + 1);
				return line;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof CompactLines other && lines.equals(other.lines));
	}

	@Override
	public int hashCode() {
		return lines.hashCode();
	}

	@Override
	public String toString() {
		return lines.toString();
	}
}

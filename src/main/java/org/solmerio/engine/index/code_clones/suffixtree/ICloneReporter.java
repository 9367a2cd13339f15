package org.solmerio.engine.index.code_clones.suffixtree;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.Clone;

/**
 * An interface for a clone reporter that is called during the processing of the
 * suffix tree of all token texts.
 */
public interface ICloneReporter {

	/**
	 * Report a new clone class, if and only if the token length is long enough
	 * and there are enough occurrences. Otherwise this clone should be ignored.
	 * 
	 * @param tokenLength
	 *            The token length of the clone class
	 * @param normalizedLength
	 *            The normalized length of the tokens of this clone class
	 * @return whether the current clone class of interest
	 */
	public abstract boolean startCloneClass(int tokenLength,
			int normalizedLength);

	/**
	 * Adds a new clone to the current clone class. Adding positions to the
	 * current clone class might have side effects, we might not be able to
	 * accept certain positions for several reasons. Thus, the position is
	 * written into an "accepted region", which is returned by this method.
	 * 
	 * @param startIndex
	 *            global token index of the start position of the clone
	 * @param endIndexExcluding
	 *            global token index of the end position of the clone
	 *            (excluding!!)
	 * @throws SolmeRioException
	 */
	public abstract Clone addClone(int startIndex, int endIndexExcluding) throws SolmeRioException;

	/**
	 * Reports a complete clone class.
	 */
	public abstract boolean completeCloneClass() throws SolmeRioException;

}

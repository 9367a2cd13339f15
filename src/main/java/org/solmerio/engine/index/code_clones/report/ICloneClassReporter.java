package org.solmerio.engine.index.code_clones.report;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.CloneClass;

/**
 * Interface for the reporter of clone detection elements
 */
public interface ICloneClassReporter {

	/**
	 * Report a new clone class, if and only if the token length is long enough
	 * and there are enough occurrences. Otherwise this clone should be ignored.
	 * 
	 * @param normalizedLength
	 *            The normalized length of the tokens of this clone class
	 * @param numberOfClones
	 *            The number of clones of this class
	 * @return whether the current clone class of interest
	 */
	boolean shouldReport(int normalizedLength, int numberOfClones);

	/**
	 * Reports a complete clone class.
	 */
	void report(CloneClass cloneClass) throws SolmeRioException;
}

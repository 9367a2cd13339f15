package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Base class for checks that iterates over all the tokens of a file and creates a finding for 
 * every invalid token.
 */
public abstract class TokenFilterCheckBase extends CheckImplementationBase {

	/** Filtered tokens of the file */
	protected List<IToken> tokens;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Assigned before any isValidToken call, so subclasses may read it while validating.
		tokens = context.getTokens(ECodeViewOption.FILTERED);
		
		for (IToken token : tokens) {
			if (!isValidToken(token)) {
				createFinding(token);
			}
		}
	}

	/** Should return true if the token is a valid token */
	protected abstract boolean isValidToken(IToken token);

	/**
	 * getFindingMessage is called only for tokens that failed isValidToken, which subclasses may
	 * rely on.
	 */
	private void createFinding(IToken token) throws CheckException {
		createFinding(getFindingMessage(token), token);
	}

	/** Should return the finding message */
	protected abstract String getFindingMessage(IToken token);

}

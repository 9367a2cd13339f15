package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class of checks that report thrown exceptions of certain classes: each
 * statement {@code throw new X(...)} (also VB {@code Throw New X(...)}) within
 * a method that is not skipped is reported if
 * {@link #createFindingForException(String)} holds for {@code X}.
 */
public abstract class ThrowExceptionCheckBase extends EntityCheckBase {

	/** Returns the finding message for the tokens of the throw statement. */
	protected abstract String getFindingMessage(List<IToken> tokens);

	/** Returns whether the throws within the method are ignored. */
	public abstract boolean skipMethod(ShallowEntity method);

	/** Returns whether a throw of the exception class (simple name) is reported. */
	public abstract boolean createFindingForException(String className);

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//METHOD//STATEMENT";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		if (tokens.size() < 3 || tokens.get(0).getType() != ETokenType.THROW
				|| !tokens.get(1).getText().equalsIgnoreCase("new")) {
			return;
		}
		ShallowEntity method = entity.getParent();
		while (method != null && method.getType() != EShallowEntityType.METHOD) {
			method = method.getParent();
		}
		if (method != null && skipMethod(method)) {
			return;
		}
		// the class name is the last identifier of the (possibly qualified) name
		String className = null;
		for (int i = 2; i < tokens.size() && tokens.get(i).getType() != ETokenType.LPAREN; i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER) {
				className = tokens.get(i).getText();
			}
		}
		if (className != null && createFindingForException(className)) {
			createFinding(getFindingMessage(tokens), tokens);
		}
	}
}

package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class for checks which process call statements.
 *
 */
public abstract class CallStatementCheckBase extends EntityCheckBase {

	/** Tokens of call statement. */
	private UnmodifiableList<IToken> callStatementTokens = CollectionUtils.emptyList();

	/** Current call statement. */
	private ShallowEntity callStatement;

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Every CALL statement is selected here, and subclasses narrow the set through the type of
		// the second token.
		return "//STATEMENT[subtype('call')]";
	}

	/**
	 * Checks whether the passed token is type of statement which should be
	 * processed.
	 */
	protected abstract boolean isTargetedCallStatement(ETokenType typeOfsecondToken);

	/** {@inheritDoc} */
	@Override
	protected final void processEntity(ShallowEntity entity) throws CheckException {
		// The state is stored per entity so that the subclass hooks can read the current statement
		// without parameters, which makes instances stateful between calls.
		callStatement = entity;
		callStatementTokens = entity.ownStartTokens();

		// With fewer than two tokens there is no second token to classify.
		if (callStatementTokens.size() < 2) {
			// invalid call statement
			return;
		}

		ETokenType typeOfsecondToken = callStatementTokens.get(1).getType();
		if (isTargetedCallStatement(typeOfsecondToken) == false) {
			return;
		}

		processCallStatement();
	}

	/** Analyses call statement for suspicious call. */
	protected abstract void processCallStatement() throws CheckException;

	/** @see callStatement */
	protected ShallowEntity getCallStatement() {
		return callStatement;
	}

	/** @see callStatementTokens */
	protected UnmodifiableList<IToken> getCallStatmentTokens() {
		return callStatementTokens;
	}

}

package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A write to a variable made by a {@link ControlFlowNode}: a declaration, an assignment or a
 * parameter. Holds the tokens of the written value if the statement gives them.
 */
public class VariableWrite {

	/** The name of the written variable. */
	private final String changedVariable;

	/** The tokens of the written value (empty if unknown or none). */
	private final List<IToken> valueTokens;

	/**
	 * Whether the variable only receives its default (or an outside) value, as for parameters and
	 * declarations without initializer.
	 */
	private boolean defaultInitialization;

	/** Whether the written value is a null value. */
	private boolean nullAssignment;

	/** Constructor for a write without known value. */
	public VariableWrite(String changedVariable) {
		this(changedVariable, new ArrayList<>());
	}

	/** Constructor. */
	public VariableWrite(String changedVariable, List<IToken> valueTokens) {
		this.changedVariable = changedVariable;
		this.valueTokens = new ArrayList<>(valueTokens);
	}

	/** Returns the name of the written variable. */
	public String getChangedVariable() {
		return changedVariable;
	}

	/** Returns the tokens of the written value (empty if unknown). */
	public UnmodifiableList<IToken> getValueTokens() {
		return CollectionUtils.asUnmodifiable(valueTokens);
	}

	/** Returns whether the variable only receives its default or an outside value (e.g. a parameter). */
	public boolean isDefaultInitialization() {
		return defaultInitialization;
	}

	/** Sets whether the variable only receives its default or an outside value. */
	public void setDefaultInitialization(boolean defaultInitialization) {
		this.defaultInitialization = defaultInitialization;
	}

	/** Returns whether the written value is a null value. */
	public boolean isNullAssignment() {
		return nullAssignment;
	}

	/** Sets whether the written value is a null value. */
	public void setNullAssignment(boolean nullAssignment) {
		this.nullAssignment = nullAssignment;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof VariableWrite)) {
			return false;
		}
		VariableWrite write = (VariableWrite) other;
		return changedVariable.equals(write.changedVariable) && defaultInitialization == write.defaultInitialization
				&& nullAssignment == write.nullAssignment
				&& TokenStreamTextUtils.getTokenTexts(valueTokens).equals(TokenStreamTextUtils.getTokenTexts(write.valueTokens));
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(changedVariable, defaultInitialization, nullAssignment);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (valueTokens.isEmpty()) {
			return changedVariable;
		}
		return changedVariable + " = " + TokenStreamTextUtils.concatTokenTexts(valueTokens, " ");
	}
}

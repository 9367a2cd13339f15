package eu.galriro.check.java;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Check for avoiding to ignore method results of immutable types
 */
public abstract class AvoidIgnoringImmutablesMethodsResultsCheckBase extends CheckImplementationBase {

	/**
	 * Filled anew on each execute, so state never carries over between files.
	 */
	private Set<String> relevantVariableNames;

	@Override
	public void execute() throws CheckException {
		collectRelevantVariables();
		// With no attributes or local variables at all, no statement can be relevant, so traversal
		// is skipped.
		if (relevantVariableNames.isEmpty()) {
			return;
		}
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(Collections.singleton(context.getRootEntity(getCodeViewOption())),
						EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// A statement is processed only when its name equals the name of some collected
			// variable.
			if (relevantVariableNames.contains(statement.getName())) {
				processEntity(statement);
			}
		}
	}

	/**
	 * Collects the names of all attributes and local variables.
	 */
	private void collectRelevantVariables() throws CheckException {
		relevantVariableNames = new HashSet<>();
		for (ShallowEntity entity : select("//ATTRIBUTE")) {
			relevantVariableNames.add(entity.getName());
		}
		List<ShallowEntity> relevantLocalVariables = select("//STATEMENT[subtype('local variable')]");
		for (ShallowEntity entity : relevantLocalVariables) {
			relevantVariableNames.add(entity.getName());
		}
	}

	/**
	 * Process a {@link ShallowEntity}:<br>
	 * <ul>
	 * <li>If the {@link ShallowEntity} is a variable assignment, the
	 * {@link ShallowEntity} will be ignored</li>
	 * <li>If a relevant method is called and the current variable is of one of
	 * the checked immutable types then create finding</li>
	 * </ul>
	 */
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();
		for (int i = 0; i < entityTokens.size(); i++) {
			// Every check needs the token after the current one, so the last token ends the scan.
			if (i + 1 >= entityTokens.size()) {
				return;
			}
			// A pattern "x = ... ." with x a known variable means the result is assigned, so the
			// whole statement is skipped; from index 3 the tokens three and two back exist.
			if (i >= 3) {
				ETokenType indexTwoEarlierTokenType = entityTokens.get(i - 2).getType();
				String indexThreeEarlierTokenText = entityTokens.get(i - 3).getText();
				if (indexTwoEarlierTokenType == ETokenType.EQ && isRelevantVariable(indexThreeEarlierTokenText)) {
					return;
				}
			}
			IToken currentToken = entityTokens.get(i);
			IToken nextToken = entityTokens.get(i + 1);
			if (currentToken.getType() == ETokenType.DOT && isRelevantMethod(nextToken.getText())
					&& isCheckedImmutable(entity)) {
				// A finding is created for each matching dot, so one statement can yield several.
				createFindingOnFirstLine(getFindingMessage(), entity);
			}
		}
	}

	private boolean isCheckedImmutable(ShallowEntity entity) throws CheckException {
		ScopedTypeLookup entitiesTypeResolution = context.getTypeResolution(ECodeViewOption.FILTERED)
				.getTypeLookup(entity);
		TypedVariable typedVariable = entitiesTypeResolution.getTypeInfo(entity.getName());
		if (typedVariable == null) {
			return false;
		}
		return getImmutableTypeNames().contains(typedVariable.getTypeName());
	}

	private boolean isRelevantMethod(String name) {
		return getImmutablesMethodsNames().contains(name);
	}

	private boolean isRelevantVariable(String name) {
		return relevantVariableNames.contains(name);
	}

	/**
	 * Provide a set of method names of that immutable to check for them
	 */
	protected abstract Set<String> getImmutablesMethodsNames();

	/**
	 * Provide the names of different immutables that should be checked
	 */
	protected abstract Set<String> getImmutableTypeNames();

	/**
	 * Get the finding message
	 */
	protected abstract String getFindingMessage();
}

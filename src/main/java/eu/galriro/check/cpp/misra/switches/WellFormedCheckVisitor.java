package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.EnumSet;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Shallow entity visitor to analyze a shallow entity recursively.
 * 
 */
public class WellFormedCheckVisitor implements IShallowEntityVisitor {
	/** The current node type, indicates the last accepted state of the automaton. */
	ESwitchNodeTypes actualNodeType;

	/** Possible states of the automaton. */
	enum ESwitchNodeTypes {
		/**
		 * ERROR is absorbing: once reached, visit returns false and no further transitions happen.
		 */
		SWITCH_STATEMENT, FIRST_CASE_LABEL_CLAUSE_LIST, SWITCH_CLAUSE, EXIT_STATEMENT, CASE_LABEL_CLAUSE_LIST, FINAL_DEFAULT_CLAUSE_LIST, FINAL_SWITCH_CLAUSE, FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT, ERROR
	}

	/** The Error message that occurred in automaton */
	private String errorMessage = "`switch` statement is incomplete";

	/** The current entity. */
	private ShallowEntity currentEntity;

	/**
	 * Whether the last hit statement in a case-block is a return-statement or
	 * not.
	 */
	private boolean lastStatementHitInCaseOrDefaultBlockIsReturn = false;

	/** {@inheritDoc} */
	@Override
	public boolean visit(ShallowEntity entity) {

		// Stops descending after the first error so errorMessage and currentEntity keep the
		// failing location.
		if (hasError()) {
			return false;
		}

		// Loop bodies are skipped entirely, so a break inside a loop is never taken as a switch
		// exit.
		if (SubTypeNames.LOOP_SUB_TYPE_NAMES.contains(entity.getSubtype())) {
			// loops are not of interest
			return false;
		}

		currentEntity = entity;

		// Check for entities that can indicate correct termination of case
		// clause
		if (isSwitch(entity)) {
			// Entering a nested switch resets the automaton to its start, so the outer state is
			// lost.
			actualNodeType = ESwitchNodeTypes.SWITCH_STATEMENT;

		} else if (isCase(entity)) {
			handleCase();
			lastStatementHitInCaseOrDefaultBlockIsReturn = false;

		} else if (isDefault(entity)) {
			handleDefault();
			lastStatementHitInCaseOrDefaultBlockIsReturn = false;

		} else if (CppLanguageFeatureParser.isCaseOrDefaultExitStatement(entity) && !isInLambda(entity)
				&& isSwitch(entity.getParent())) {
			// break statements and exit expressions should only be used to
			// leave a
			// switch, continue and exit within the default and break at the
			// end
			// within last case clause or outside should be categorized
			// as MISRA error

			handleExitStatement();
		} else if (!entity.getSubtype().equals("anonymous block")) {
			// 'anonymous block' due to hit lambda

			// other statements
			String shallowEntityName = entity.getName();

			// unusual case where a return/... statement is located
			// between other statements in a case block
			if (shallowEntityName != null) {
				// A trailing return is remembered so a following label or the end of the switch
				// can accept it as an exit.
				lastStatementHitInCaseOrDefaultBlockIsReturn = shallowEntityName.equals("return");
			} else {
				lastStatementHitInCaseOrDefaultBlockIsReturn = false;
			}

			handleStatements();
		}

		// Only entities with children are descended into.
		return entity.hasChildren();
	}

	/** {@inheritDoc} */
	@Override
	public void endVisit(ShallowEntity entity) {
		if (isSwitch(entity)) {
			// A final clause ending in return is accepted as a properly terminated switch.
			if (actualNodeType == ESwitchNodeTypes.FINAL_SWITCH_CLAUSE
					&& lastStatementHitInCaseOrDefaultBlockIsReturn) {

				// if the last hit statement in the given code
				// is return then handle it as regular exit statement
				actualNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT;
			}
		}
	}

	/** Stimulates a case */
	private void handleCase() {
		String findingMessage = "Expecting an exit statement before `case` clause";
		switch (actualNodeType) {
		case SWITCH_STATEMENT:
			actualNodeType = ESwitchNodeTypes.FIRST_CASE_LABEL_CLAUSE_LIST;
			break;
		case EXIT_STATEMENT:
			actualNodeType = ESwitchNodeTypes.CASE_LABEL_CLAUSE_LIST;
			break;
		case FIRST_CASE_LABEL_CLAUSE_LIST:
		case CASE_LABEL_CLAUSE_LIST:
			// additional case labels
			break;
		case SWITCH_CLAUSE:
			// A plain statement named return ends the clause like an exit statement; otherwise the
			// clause falls through.
			if (lastStatementHitInCaseOrDefaultBlockIsReturn) {
				lastStatementHitInCaseOrDefaultBlockIsReturn = false;
				actualNodeType = ESwitchNodeTypes.CASE_LABEL_CLAUSE_LIST;
			} else {
				error(findingMessage);
			}
			break;
		default:
			error(findingMessage);
			break;
		}
	}

	/** Stimulates a default statement */
	private void handleDefault() {
		String findingMessage = "Expecting an exit statement before `default` clause";
		switch (actualNodeType) {
		case EXIT_STATEMENT:
		case CASE_LABEL_CLAUSE_LIST:
			// After default, only the final clause states are reachable, so any later case ends in
			// error.
			actualNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_LIST;
			break;
		case SWITCH_CLAUSE:
			if (lastStatementHitInCaseOrDefaultBlockIsReturn) {
				lastStatementHitInCaseOrDefaultBlockIsReturn = false;
				// This moves to CASE_LABEL_CLAUSE_LIST, not the final default state, so a case may
				// still follow this default.
				actualNodeType = ESwitchNodeTypes.CASE_LABEL_CLAUSE_LIST;
			} else {
				error(findingMessage);
			}
			break;
		default:
			error(findingMessage);
			break;
		}

	}

	/** Stimulates an exit statement */
	private void handleExitStatement() {
		switch (actualNodeType) {
		case FIRST_CASE_LABEL_CLAUSE_LIST:
		case CASE_LABEL_CLAUSE_LIST:
		case SWITCH_CLAUSE:
			// Entering EXIT_STATEMENT directly from a label list permits clauses with only an
			// exit, such as "case 1: break;".
			actualNodeType = ESwitchNodeTypes.EXIT_STATEMENT;
			break;
		case FINAL_DEFAULT_CLAUSE_LIST:
		case FINAL_SWITCH_CLAUSE:
			actualNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT;
			break;
		default:
			// Reached e.g. for a second exit right after another, or an exit before any label.
			error("Unnecessary `exit` statement");
			break;
		}
	}

	/** Stimulates any statement between case/default and exit statement */
	private void handleStatements() {
		switch (actualNodeType) {
		case FIRST_CASE_LABEL_CLAUSE_LIST:
		case CASE_LABEL_CLAUSE_LIST:
			actualNodeType = ESwitchNodeTypes.SWITCH_CLAUSE;
			break;
		case SWITCH_CLAUSE:
		case FINAL_SWITCH_CLAUSE:
			// nothing to do
			break;
		case FINAL_DEFAULT_CLAUSE_LIST:
			actualNodeType = ESwitchNodeTypes.FINAL_SWITCH_CLAUSE;
			break;
		default:
			// Reached for statements directly after an exit or before the first label.
			error("Expecting an exit statement at end of `case` or `default` clause");
			break;

		}
	}

	/** Records the error message and moves the automaton to the error state */
	private void error(String message) {
		CCSMAssert.isNotEmpty(message, "The error message must be defined");
		errorMessage = message;
		actualNodeType = ESwitchNodeTypes.ERROR;
	}

	/** Returns true if the entity is a switch statement */
	private static boolean isSwitch(ShallowEntity entity) {
		return (entity.getType() == EShallowEntityType.STATEMENT)
				&& entity.getSubtype().equals("switch");
	}

	/** Returns true if the entity is a default label */
	private static boolean isDefault(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("default");
	}

	/** Returns true if the entity is a case label */
	private static boolean isCase(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("case");
	}

	/** Returns true if entity is in a C++ lambda expression */
	private static boolean isInLambda(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		return parent.getType().equals(EShallowEntityType.METHOD)
				&& entity.getParent().getSubtype().equals("lambda expression");
	}

	/** Returns whether is in expecting state */
	boolean isInExitState() {
		// EXIT_STATEMENT is accepted, so a switch without a default still passes if its last
		// clause exits.
		return EnumSet.of(ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT, ESwitchNodeTypes.EXIT_STATEMENT)
				.contains(actualNodeType);
	}

	/** Returns whether has error */
	private boolean hasError() {
		return actualNodeType == ESwitchNodeTypes.ERROR;
	}

	/** Returns the current error message */
	protected String getErrorMessage() {
		return errorMessage;
	}

	/** Returns the last node on which the error was detected */
	protected ShallowEntity getCurrentEntity() {
		return currentEntity;
	}
}

/*
 * Checks each local or global variable's array initializer against three rules. It first builds an
 * array context and parses it into an array automaton. Variables with no array context are skipped
 * without a finding. If parsing fails, a single "not valid" finding covers the whole entity.
 * Otherwise the partial-initialization, duplicate-element and enclosing-brace checks each run in
 * turn. The first two report on the entity's start and end lines, while brace findings span only
 * the tokens of the offending subobject.
 */
package eu.galriro.check.cpp.misra.arrays;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.CheckRulesets;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Implements MISRA rules 9.2, 9.3 and 9.4.
 * <ul>
 * <li>The use of enclosing braces is expected for every subobject.
 * <li>Partial initialization of arrays is not allowed.
 * <li>Any element of arrays should only be initialized once.
 * </ul>
 * 
 * Constraint-3: Only check variables and skip parameters
 * 
 * @see ArrayAutomaton for used automaton and the full syntax rules
 * 
 */
@Check(description = ArrayInitializationCheck.DESCRIPTION, groupName = "Bad practice", name = "Use of enclosing braces, partial array initialization, multiple initialization of array elements", defaultEnablement = EFindingEnablement.RED, languages = { ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
@CheckRulesets(value = { @CheckRuleset(ruleId = "9.2", ruleset = ERuleset.MISRA), @CheckRuleset(ruleId = "9.3", ruleset = ERuleset.MISRA), @CheckRuleset(ruleId = "9.4", ruleset = ERuleset.MISRA) })
public class ArrayInitializationCheck extends EntityCheckBase {

	/** The description of this check. */
	protected static final String DESCRIPTION = "" +
			"1.\n" +
			"\tThe use of enclosing braces is expected for every subobject.\n" +
			"2.\n" +
			"\t\tPartial initialization of arrays is not allowed.\n" +
			"3.\n" +
			"\t\tAny element of arrays should only be initialized once.\n" +
			"\n" +
			"Example 1:\n" +
			"``` cpp\n" +
			"uint16_t arr1[2][2]={{0},[1][0]=0,1}; //not acceptable\n" +
			"\n" +
			"uint16_t arr2[2][2]={{0,1},{2,3}}; //acceptable\n" +
			"uint16_t arr3[2][2]={{0},[1][1]=1,[1][0]=0}; //acceptable\n" +
			"```\n" +
			"\n" +
			"Example 2: \n" +
			"``` cpp\n" +
			"uint16_t arr1[2][2]={{0,1}}; //not acceptable\n" +
			"uint16_t arr1[2][2]={{0,1},[1][0]=2}; //not acceptable\n" +
			"\n" +
			"uint16_t arr3[2][2]={{0,1},{0}}; //acceptable\n" +
			"uint16_t arr4[2][2]={[1][1]=1,[1][0]=0}; //acceptable\n" +
			"```\n" +
			"\n" +
			"Example 3: \n" +
			"``` cpp\n" +
			"uint16_t arr4[2][2]={[0][0]=1,[0][0]=2}; //not acceptable\n" +
			"\n" +
			"uint16_t arr4[2][2]={[0][0]=1,[1][1]=2}; //acceptable\n" +
			"```";

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// check all array declarations - both local and global variables
		// constraint-3: only check for variables
		return "//*[subtype('local variable') | subtype('global variable')]";
	}

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		// Array contexts and automata read their tokens from the filtered preprocessed view, not
		// from the raw source text.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// lookup and parse context and abort if no array found
		Optional<ArrayContext> arrayContext = ArrayContext.createArrayContext(entity);
		// An empty context means no array was found for this variable, so nothing is reported and
		// no parsing is tried.
		if (!arrayContext.isPresent()) {
			return;
		}

		// check the array definition
		checkArray(arrayContext.get(), entity);
	}

	private void checkArray(ArrayContext arrayContext, ShallowEntity entity) throws CheckException {
		// An empty result means the initializer could not be parsed. In that case none of the
		// three rule checks run.
		Optional<ArrayAutomaton> parsedAutomation = ArrayAutomaton.parse(arrayContext);
		if (parsedAutomation.isPresent()) {
			ArrayAutomaton automaton = parsedAutomation.get();
			// The three checks are independent, so one declaration can yield a
			// partial-initialization finding, a duplicate finding and several brace findings
			// together.
			checkPartialInitialization(automaton, entity);
			checkMultipleInitialization(automaton, entity);
			checkEnclosingBraces(automaton, arrayContext);
		} else {
			createFinding("Array definition `" + entity.getName() + "` is not valid", entity.getStartLine(), entity.getEndLine());
		}

	}

	private void checkPartialInitialization(ArrayAutomaton automaton, ShallowEntity entity) throws CheckException {
		if (automaton.isFullyInitialized()) {
			return;
		}

		createFinding("Array `" + entity.getName() + "` should not be partially initialized", entity.getStartLine(), entity.getEndLine());
	}

	private void checkMultipleInitialization(ArrayAutomaton automaton, ShallowEntity entity) throws CheckException {
		if (!automaton.anyMultipleInitialization()) {
			return;
		}

		// Each entry is the index path of one element that is initialized more than once, with one
		// int per array dimension.
		List<int[]> indexes = automaton.getMultipleInitializations();
		// Arrays.toString gives "[1, 0]" for {1, 0}, and replacing ", " with "][" turns it into
		// "[1][0]", which is then wrapped in backticks.
		List<String> indexTexts = indexes.stream()
				.map(index -> "`" + Arrays.toString(index).replace(", ", "][") + "`")
				.collect(Collectors.toList());

		String inferredMessageInfo = "Element";

		// All duplicates share one finding. Two indexes yield "Elements `[0][0]`, `[1][1]` should
		// only be initialized once".
		if (indexes.size() > 1) {
			inferredMessageInfo = inferredMessageInfo + "s";
		}

		// e.g. Elements `[0][0]`, `[1][1]`
		inferredMessageInfo = inferredMessageInfo + " " + String.join(", ", indexTexts);

		createFinding(inferredMessageInfo + " should only be initialized once", entity.getStartLine(), entity.getEndLine());
	}

	private void checkEnclosingBraces(ArrayAutomaton automaton, ArrayContext arrayContext) throws CheckException {
		// One finding is made per start token the automaton reports. An empty list produces no
		// brace findings.
		for (IToken token : automaton.getCompoundFindings()) {
			createCompoundFinding(arrayContext, token);
		}
	}

	/** Creates a compound finding for consistent messages between the different checks. */
	private void createCompoundFinding(ArrayContext arrayContext, IToken startToken) throws CheckException {
		// These are the tokens of the subobject beginning at startToken. They are used both for
		// the message text and for the finding's range.
		List<IToken> compoundTokens = arrayContext.getCompoundTokens(startToken);

		// The subobject's token texts are joined and wrapped in braces and backticks, showing the
		// braced form the rule expects.
		String inferredMessage = "`{" + TokenStreamTextUtils.concatTokenTexts(compoundTokens) + "}`";

		// The range ends at the last compound token, so this relies on getCompoundTokens returning
		// at least one token.
		createFinding("The use of enclosing braces is expected for " + inferredMessage,
				startToken, compoundTokens.get(compoundTokens.size() - 1));
	}

}

package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

@Check(name = "Every `#else`, `#elif` and `#endif` has to be in the same file with related `#if`, `#ifdef`, `#ifndef`"
, description = PreprocessorDirectiveEndCheck.DESCRIPTION + "."
, defaultEnablement = EFindingEnablement.RED, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE
, groupName = "Bad practice" )
@CheckRuleset(ruleId = "20.14", ruleset = ERuleset.MISRA)
public class PreprocessorDirectiveEndCheck extends CheckImplementationBase {

	/**
	 * Also used in the annotation, so it must stay a compile-time constant.
	 */
	public static final String DESCRIPTION = "Every `#else`, `#elif` and `#endif` has to be in the same file with related `#if`, `#ifdef`, `#ifndef`";

	@Override
	public void execute() throws CheckException {
		checkDirectives(getDirectiveTokens());
	}

	/** Gets all preprocessor directive tokens in the file */
	private List<IToken> getDirectiveTokens() throws CheckException {
		return context.getTokens(ECodeViewOption.FILTERED).stream()
				.filter(token -> token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE)
				.collect(Collectors.toList());
	}

	/** Finds dangling preprocessor directives in a list of directive tokens */
	private void checkDirectives(List<IToken> directives) throws CheckException {
		// stores tokens alongside their types
		PairList<IToken, EDirectiveType> directivesAndTypes = directives.stream()
				.map(token -> Pair.createPair(token,
						EDirectiveType.getDirectiveType(PreprocessorDirectiveUtils.getDirectiveCommand(token).orElse(null))))
				.collect(PairList.toPairList());

		// Holds open `#if`-family directives and their branches in file order. An entry with a
		// null token is a placeholder opening for a branch that had none.
		Stack<Pair<IToken, EDirectiveType>> stack = new Stack<>();
		for (Pair<IToken, EDirectiveType> directiveAndType: directivesAndTypes)
			handleDanglingDirectives(directiveAndType, stack);
		handleUnclosedDirectives(stack);
	}

	/**
	 * Manages the stack, taking into account if the directive is opening/closing
	 * then creates findings if necessary
	 */
	private void handleDanglingDirectives(Pair<IToken, EDirectiveType> directiveAndType, Stack<Pair<IToken, EDirectiveType>> stack) throws CheckException {
		// Directives of type OTHER neither open nor close anything and are ignored.
		switch (directiveAndType.getSecond()) {
			case CLOSING:
				// an unclosed opening directive is a #if without an #endif
				while(!stack.isEmpty() && stack.peek().getSecond() != EDirectiveType.OPENING)
					stack.pop();	// pops branching preprocessor directives because these would not
									// count as an unclosed opening directive only on their own

				if(stack.empty()){
					// An `#endif` with nothing open is reported; the stack stays empty.
					createFinding(directiveAndType.getFirst());
					break;
				}

				stack.pop();
				break;

			case BRANCHING:
				// A branch with no open `#if` or branch before it is reported once and gets a
				// placeholder opening, so the `#endif` that later closes it is not reported again.
				if(stack.isEmpty() || !OPENING_BRANCHING.contains(stack.peek().getSecond())){
					stack.push(Pair.createPair(null, EDirectiveType.OPENING));
					createFinding(directiveAndType.getFirst());
				}
				// falls through to OPENING to push directive onto the stack
			case OPENING:
				stack.push(directiveAndType);
				break;

			default:
		}
	}

	/** Pops all opening/branching directive tokens and creates a finding for them, since they are not closed */
	private void handleUnclosedDirectives(Stack<Pair<IToken, EDirectiveType>> stack) throws CheckException {
		while(!stack.isEmpty()){
			Pair<IToken, EDirectiveType> entry = stack.pop();
			// A branch directly above a placeholder was already reported when it was seen, so both
			// are dropped without a second finding.
			if(!stack.isEmpty() && stack.peek().getFirst() == null){
				stack.pop();
				continue;
			}
			// Every other entry left is a real opening or branch without `#endif` and is reported.
			createFinding(entry.getFirst());
		}
	}

	/**
	 * Only gets tokens whose type came from a present command and is not OTHER, so the command
	 * lookup always has a value.
	 */
	private void createFinding(IToken token) throws CheckException {
		// checks by type if the finding corresponds to a missing closing or missing opening
		// directive
		EDirectiveType type = EDirectiveType.getDirectiveType(
				PreprocessorDirectiveUtils.getDirectiveCommand(token).get());
		switch(type){
			case CLOSING:
			case BRANCHING:
				createFinding("There is no `#if`, `#ifdef` or `#ifndef` found for `" + token.getText() + "`"
						, token);
				break;
			case OPENING:
				createFinding("There is no `#endif` found for `" + token.getText() + "`"
						, token);
				break;
		}
	}

	private static final EnumSet<EDirectiveType> OPENING_BRANCHING = EnumSet.of(EDirectiveType.OPENING,
			EDirectiveType.BRANCHING);

	private enum EDirectiveType {
		/**
		 * Keywords are compared exactly, so any other command, or a missing one passed as null,
		 * yields OTHER.
		 */
		OPENING("#if", "#ifdef", "#ifndef"), BRANCHING("#else", "#elif"), CLOSING("#endif"), OTHER;

		private final Set<String> keywords;

		EDirectiveType(String... keywords) {
			this.keywords = CollectionUtils.asHashSet(keywords);
		}

		static EDirectiveType getDirectiveType(String keyword){
			for(EDirectiveType type: EDirectiveType.values())
				if(type.keywords.contains(keyword))
					return type;
			return OTHER;
		}
	}

}

/*
 * Adapts the generic method rule to C++ method entities in three ways. First, when the method
 * contains a computed jump of the form `goto *name`, it registers the method's label entities
 * before the base rule builds the body, so jumps can target them. Second, for constructors it adds
 * a node for the member initializer list after the parameter node. Third, it finds the parameter
 * tokens in signatures that may carry an attribute, be operator overloads or conversions, contain
 * templates, decltype, trailing returns or initializer lists, or be lambdas. Each parameter search
 * narrows an end index and picks a left parenthesis, then hands it to getParameterTokens.
 */
package org.solmerio.engine.controlflowgraph.heuristics.cpp.rules;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.MethodRuleBase;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

public class CPPMethodRule extends MethodRuleBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Opening and closing bracket kinds used by findFirstTopLevel, so that a colon or arrow nested
	 * inside parentheses, braces, square or angle brackets is not taken as the top-level one, e.g.
	 * the colon in a default argument `(int x = a ? b : c)`.
	 */
	private static final List<ETokenType> OPENING_TYPES = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE,
			ETokenType.LBRACK, ETokenType.LT);
	private static final List<ETokenType> CLOSING_TYPES = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE,
			ETokenType.RBRACK, ETokenType.GT);

	@Override
	public IControlFlowRule.Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity methodEntity = entities.get(0);
		// Registration has to happen before super.transform, because GotoRule, when it reaches a
		// computed goto, asks the label manager for all labels in the current function and would
		// get none if they were registered later.
		if (TokenStreamUtils.containsSequence(methodEntity.includedTokens(), new ETokenType[] { ETokenType.GOTO, ETokenType.MULT, ETokenType.IDENTIFIER })) {
			extractAndRegisterAllTargetLabels(entities, context);
		}
		return super.transform(entities, context, creator);
	}

	private static void extractAndRegisterAllTargetLabels(List<ShallowEntity> entities, DataFlowContext context) {
		List<ShallowEntity> labelEntities = ShallowEntityTraversalUtils.selectEntities(entities,
				(entity) -> "label".equals(entity.getSubtype()));
		for (ShallowEntity labelEntity : labelEntities) {
			// A label entity's name is its first own start token, e.g. `done:` registers "done".
			String labelName = labelEntity.ownStartTokens().getFirst().getText();
			context.getCodeLabelManager().registerLabel(labelName);
		}
	}

	/**
	 * For C++ constructors with an initialization expression list, this method adds a node with the
	 * tokens of that list and links it to the given parameter node.
	 */
	@Override
	protected ControlFlowNode insertAdditionalInitializerNodes(ControlFlowNode parameterNode,
			List<ShallowEntity> entities, DataFlowContext context) {
		// Only constructors can have an initializer list; for any other subtype the parameter node
		// is returned unchanged, so the caller keeps chaining from it.
		if (!"constructor".equals(entities.get(0).getSubtype())) {
			return parameterNode;
		}

		UnmodifiableList<IToken> methodEntityStartTokens = entities.get(0).ownStartTokens();

		int parameterStartIndex = TokenStreamUtils.firstTokenMatching(methodEntityStartTokens, ETokenType.LPAREN) + 1;
		// Finds the parenthesis closing the parameter list while skipping nested pairs, so in
		// `A(int (*f)(int)) : g(f) {` the inner parentheses do not end the search.
		int parameterEndIndex = TokenStreamUtils.findFirstTopLevel(methodEntityStartTokens, parameterStartIndex,
				ETokenType.RPAREN, List.of(ETokenType.LPAREN), List.of(ETokenType.RPAREN));

		// The colon is searched only after the parameter list, so a colon inside a default
		// argument is never taken as the start of the initializer list.
		int colonIndex = TokenStreamUtils.firstTokenMatching(methodEntityStartTokens, parameterEndIndex + 1,
				ETokenType.COLON);

		if (colonIndex != -1) {
			// there is an initialization expression list that needs to be handled
			int initializerEndIndex = methodEntityStartTokens.size();
			// Trailing body tokens are excluded: two for `{}`, one for a lone `{` or `;`. Trace
			// for `A ( int v ) : x ( v ) {` (11 tokens): parameterEndIndex is 4, the colon is at
			// 5, the end becomes 10, so the sublist 6..10 is `x ( v )`.
			if (TokenStreamUtils.endsWith(methodEntityStartTokens, ETokenType.LBRACE, ETokenType.RBRACE)) {
				initializerEndIndex -= 2;
			} else if (TokenStreamUtils.endsWith(methodEntityStartTokens, ETokenType.LBRACE) ||
					TokenStreamUtils.endsWith(methodEntityStartTokens, ETokenType.SEMICOLON)) {
				initializerEndIndex -= 1;
			}
			// The list is taken to start two tokens after the closing parenthesis, that is, right
			// after a colon that directly follows it.
			List<IToken> initializationListTokens = methodEntityStartTokens.subList(parameterEndIndex + 2, initializerEndIndex);
			ControlFlowNode initializationNode = new ControlFlowNode(initializationListTokens, new VariableReadWriteInfo());
			for (IToken token : initializationListTokens) {
				// Only identifiers the def-use heuristic knows as variables are recorded, and only
				// as reads; the node records no writes.
				if (token.getType() == ETokenType.IDENTIFIER && context.getDefUseHeuristic().isKnownVariableName(token.getText())) {
					initializationNode.getReadWriteInfo().getReads().add(token.getText());
				}
			}

			// The initializer node is returned after linking, so the method body is chained after
			// it and the initializers precede the body in the graph.
			ControlFlowNode.link(parameterNode, initializationNode);

			return initializationNode;
		}

		return parameterNode;
	}

	private static Optional<List<IToken>> extractParameterListFromOperatorOverloading(ShallowEntity methodEntity, List<IToken> functionSignatureTokens,
																					 int searchEndIndex) {
		// Returning empty here or below lets extractParameterListTokens fall back to its generic
		// search.
		int operatorKeywordIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens, 0, ETokenType.OPERATOR);
		if (operatorKeywordIndex == -1) {
			return Optional.empty();
		}
		// The token right after `operator` decides the shape of the signature.
		ETokenType operatorTokenType = functionSignatureTokens.get(operatorKeywordIndex + 1).getType();
		// Check if this is an operator function without a relevant parameter list
		if (EnumSet.of(ETokenType.IDENTIFIER, ETokenType.NEW, ETokenType.DELETE, ETokenType.STRING_LITERAL)
				.contains(operatorTokenType)) {
			// Named conversions, new, delete and literal operators fall back to the generic search
			// instead of being handled here.
			return Optional.empty();
		}
		// This is an operator() overload, so its parameter list starts at operatorKeywordIndex + 3
		if (operatorTokenType == ETokenType.LPAREN) {
			// For `operator ( ) ( int a )`, `operator` is at k, the call operator's own
			// parentheses are at k+1 and k+2, and the parameter list opens at k+3.
			return Optional.ofNullable(getParameterTokens(methodEntity, functionSignatureTokens, operatorKeywordIndex + 3));
		}
		// At this point, we can be in one of two cases:
		// 1. An operator<op> parameter list
		//   1.1. `bool operator==() const noexcept` (lhs being this)
		//   1.2. `int operator\u3388\u3389 ();`
		//   1.3. `Entity& operator=(Entity&& other);`
		// 2. A C-style cast operator definition
		//   2.1. `operator double() const { return 0; }`
		//   2.2. `operator const char *() { return "test"; }`
		//   2.3. `operator const std::function<double(int)> &();`
		//   2.4. `operator const std::vector<std::unique_ptr<int>> &() const &;`
		// 1. can be handled easily, by searching for the first LPAREN,
		// but, in the C-style cast case, it can be surrounded by any number of parens or angled brackets
		int paramLeftParenIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens,
				operatorKeywordIndex + 1, searchEndIndex, ETokenType.LPAREN);
		// getParameterTokens never returns null, so once a parenthesis is found the result is
		// present even when it is an empty list after a warning, and no fallback happens.
		if (paramLeftParenIndex != -1) {
			return Optional.ofNullable(getParameterTokens(methodEntity, functionSignatureTokens, paramLeftParenIndex));
		}

		return Optional.empty();
	}

	@Override
	protected List<IToken> extractParameterListTokens(ShallowEntity methodEntity) {
		List<IToken> functionSignatureTokens = methodEntity.ownStartTokens();
		//[[transfers_ownership(path, ownership)]]
		if (TokenStreamUtils.startsWith(functionSignatureTokens, ETokenType.LBRACK, ETokenType.LBRACK)) {
			// Drops a leading `[[...]]` attribute so that all later indices count from the
			// declaration itself; an unclosed attribute yields no parameters.
			int annotationEnd = TokenStreamUtils.firstTokenOfTypeSequence(functionSignatureTokens, 0, ETokenType.RBRACK, ETokenType.RBRACK);
			if (annotationEnd == -1) {
				return List.of();
			}
			functionSignatureTokens = functionSignatureTokens.subList(annotationEnd + 2, functionSignatureTokens.size());
		}
		// The search ends at the last token unless a trailing return or initializer list narrows
		// it below.
		int searchEndIndex = functionSignatureTokens.size() - 1;
		// If the operator path yields nothing, control falls through to the generic search on the
		// same, attribute-stripped tokens.
		if (methodEntity.getSubtype().equals("operator") || methodEntity.getSubtype().equals("operator declaration")) {
			List<IToken> operatorParameterTokens = extractParameterListFromOperatorOverloading(methodEntity, functionSignatureTokens, searchEndIndex)
					.orElse(null);
			if (operatorParameterTokens != null) {
				return operatorParameterTokens;
			}
		}

		searchEndIndex = getSearchEndIndexIfTrailingReturnOrInitializationList(functionSignatureTokens, searchEndIndex);
		int paramLeftParenIndex = getParamLeftParenIndex(functionSignatureTokens, searchEndIndex);

		// An angle bracket before the search end may enclose the first parenthesis, which is
		// checked in extractParameterListFromTernaryExpressionOrTemplatedFunction.
		int lessThanIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens, 0, searchEndIndex, ETokenType.LT);
		if (lessThanIndex != -1) {
			// case 1: std::enable_if<(_Cond), _Tp>::type
			// case 2: common_type_t<_Elements...>(move(_Elements)...)
			return extractParameterListFromTernaryExpressionOrTemplatedFunction(methodEntity,
					functionSignatureTokens, searchEndIndex, lessThanIndex, paramLeftParenIndex);
		} else {
			// A signature starting with `[` whose token just before the search end is `]` is
			// treated as a lambda, and no parameters are extracted from it.
			if (isInlinedLambdaExpression(functionSignatureTokens, searchEndIndex)) {
				// [_Mybits](const _IMY_Iter& _CIT) {
				// there is only one pair of [], so this cannot be nested
				return List.of();
			}
		}
		return getParameterTokens(methodEntity, functionSignatureTokens, paramLeftParenIndex);
	}

	private static int getParamLeftParenIndex(List<IToken> functionSignatureTokens, int searchEndIndex) {
		int paramLeftParenIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens,
				0, searchEndIndex, ETokenType.LPAREN);

		// If decltype precedes the first parenthesis, or the tokens end in `[ n ] {` as in an
		// array initializer, the first parenthesis does not open the parameter list, and the next
		// one after it is used.
		if (TokenStreamUtils.contains(functionSignatureTokens, 0, paramLeftParenIndex, ETokenType.DECLTYPE) ||
				TokenStreamUtils.endsWith(functionSignatureTokens, ETokenType.LBRACK, ETokenType.INTEGER_LITERAL, ETokenType.RBRACK, ETokenType.LBRACE)) {
			// case 1: decltype(test<T>()) operator()(...)
			// case 2: char[ 5 ]{ 'T', 'e', 's', 't', '\0' };
			paramLeftParenIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens,
					paramLeftParenIndex + 1, searchEndIndex, ETokenType.LPAREN);
		}
		return paramLeftParenIndex;
	}

	private static int getSearchEndIndexIfTrailingReturnOrInitializationList(List<IToken> functionSignatureTokens, int searchEndIndex) {
		// Only a colon or `->` outside every bracket pair counts, so `::`-free template or call
		// arguments containing these tokens do not cut the search short.
		int colonOrPointerToIndex = TokenStreamUtils.findFirstTopLevel(functionSignatureTokens,
				ITokenMatcher.anyOfType(ETokenType.COLON, ETokenType.POINTERTO), OPENING_TYPES, CLOSING_TYPES);
		if (colonOrPointerToIndex != -1) {
			// skip the initialization list or trailing return in case of the expressions like
			// `Digraph(int V) : V(V), adj(V) { adj.resize(V); }`
			// or collect the trailing return type for construct like:
			// `auto operator()(T a, T b) -> common_type_t<int, tuple_element_t<Index, tuple<Elems...>>>`
			searchEndIndex = colonOrPointerToIndex;
		}
		return searchEndIndex;
	}

	private static boolean isInlinedLambdaExpression(List<IToken> functionSignatureTokens, int searchEndIndex) {
		return functionSignatureTokens.get(0).getType() == ETokenType.LBRACK
				&& functionSignatureTokens.get(searchEndIndex - 1).getType() == ETokenType.RBRACK;
	}

	private static List<IToken> extractParameterListFromTernaryExpressionOrTemplatedFunction(ShallowEntity methodEntity, List<IToken> functionSignatureTokens,
																							 int searchEndIndex, int lessThanIndex, int paramLeftParenIndex) {
		// Finds the `>` matching the first `<`, counting nested angle brackets; with no match the
		// original parenthesis is used unchanged.
		int greaterThanIndex = TokenStreamUtils.findMatchingClosingToken(functionSignatureTokens, lessThanIndex + 1, ETokenType.LT, ETokenType.GT);
		if (greaterThanIndex == -1) {
			return getParameterTokens(methodEntity, functionSignatureTokens, paramLeftParenIndex);
		}
		// For `std::enable_if<(_Cond), _Tp>::type f(int x)` the first parenthesis lies between `<`
		// and `>`, so the search restarts after `>` and finds the one before `int x`.
		if (paramLeftParenIndex >= lessThanIndex && paramLeftParenIndex <= greaterThanIndex) {
			paramLeftParenIndex = TokenStreamUtils.firstTokenMatching(functionSignatureTokens, greaterThanIndex + 1,
					searchEndIndex, ETokenType.LPAREN);
			return getParameterTokens(methodEntity, functionSignatureTokens, paramLeftParenIndex);
		} else {
			return getParameterTokens(methodEntity, functionSignatureTokens, paramLeftParenIndex);
		}
	}

	private static List<IToken> getParameterTokens(ShallowEntity methodEntity, List<IToken> functionSignatureTokens,
												   int paramLeftParenIndex) {
		// An index of -1 means no opening parenthesis was found; this is logged and no parameters
		// are returned.
		if (paramLeftParenIndex == -1) {
			LOGGER.warn("Did not find opening parameter left parenthesis for file:"
					+ functionSignatureTokens.get(0).getOriginId() + " in function signature: " + methodEntity);
			return List.of();
		}
		// The search starts after the opening parenthesis and tracks nesting, so in `f(int a,
		// g(b))` it stops at the final parenthesis.
		int paramRightParenIndex = TokenStreamUtils.findMatchingClosingToken(functionSignatureTokens, paramLeftParenIndex + 1,
				ETokenType.LPAREN, ETokenType.RPAREN);

		if (paramRightParenIndex == -1) {
			LOGGER.warn("Did not find closing parameter right parenthesis for file: "
					+ functionSignatureTokens.get(0).getOriginId() + " in function signature: " + methodEntity);
			return List.of();
		}

		// The result holds only the tokens strictly between the two parentheses, excluding both.
		return functionSignatureTokens.subList(paramLeftParenIndex + 1, paramRightParenIndex);
	}

}

package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenStreamParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;

/** Heuristic for parsing C++. */
public class CppDefUseHeuristic extends CLikeDefUseHeuristicBase {

	/** Tokens that can precede a type (e.g. const char). */
	private static final EnumSet<ETokenType> TYPE_MODIFIERS = EnumSet.of(ETokenType.CONST, ETokenType.SIGNED,
			ETokenType.UNSIGNED, ETokenType.MULT, ETokenType.AND, ETokenType.ANDAND, ETokenType.STRUCT,
			ETokenType.ELLIPSIS, ETokenType.TYPENAME);

	/** Tokens that can be types. */
	private static final EnumSet<ETokenType> PRIMITIVE_TYPES = EnumSet.of(ETokenType.VOID, ETokenType.BOOL,
			ETokenType.CHAR, ETokenType.WCHAR_T, ETokenType.CHAR16_T, ETokenType.CHAR32_T, ETokenType.LONG,
			ETokenType.INT, ETokenType.DOUBLE, ETokenType.STRUCT, ETokenType.FLOAT, ETokenType.SHORT, ETokenType.AUTO);

	public CppDefUseHeuristic(ILogger logger) {
		super(TYPE_MODIFIERS, PRIMITIVE_TYPES, EnumSet.noneOf(ETokenType.class), EnumSet.noneOf(ETokenType.class),
				EnumSet.noneOf(ETokenType.class), logger);
	}

	@Override
	public VariableReadWriteInfo parseParameterList(List<IToken> parameterListTokens, ShallowEntity functionEntity) {
		// A parameter list consisting only of void, as in f(void), declares no parameters.
		if (parameterListTokens.size() == 1 && parameterListTokens.get(0).getType() == ETokenType.VOID) {
			return new VariableReadWriteInfo();
		}
		// Parameters of lambda expressions are parsed without requiring a type.
		boolean mustContainTypes = !"lambda expression".equals(functionEntity.getSubtype());
		return super.parseParameterList(parameterListTokens, functionEntity, mustContainTypes);
	}

	@Override
	protected boolean handleLanguageSpecificParameterListEntry(TokenStreamParser parser,
			VariableReadWriteInfo variableReadWriteInfo) {
		// Returns true only if at least one ellipsis of a variadic parameter was consumed.
		return !parser.consumeAnyOf(EnumSet.of(ETokenType.ELLIPSIS)).isEmpty();
	}

	@Override
	protected List<String> parseDereferences(List<IToken> tokens) {
		// The set merges duplicates across the three collectors, so the result order is
		// unspecified.
		Set<String> dereferencedVariables = new HashSet<>();

		dereferencedVariables.addAll(getPlainPointerDereferences(tokens));
		dereferencedVariables.addAll(getDereferencesFromMemberAccesses(tokens));
		dereferencedVariables.addAll(getDereferencesFromFunctionCalls(tokens));

		return new ArrayList<>(dereferencedVariables);
	}

	/** Collects dereferences while taking into account a plain (unsafe) C/C++ style pointer */
	private static Set<String> getPlainPointerDereferences(List<IToken> tokens) {
		Set<String> dereferencedVariables = new HashSet<>();

		int firstEqTokenIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
		int firstLparenTokenIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		// The match guarantees an identifier at starIndex + 1.
		for (int starIndex : TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				ETokenType.MULT, ETokenType.IDENTIFIER)) {

			// skip pointer declarations or multiplication
			if (starIndex == 0 || ((firstEqTokenIndex != -1 && starIndex > firstEqTokenIndex)
					|| (firstLparenTokenIndex != -1 && starIndex > firstLparenTokenIndex))
					&& (starIndex <= 0
							|| !EnumSet.of(ETokenType.ETokenClass.IDENTIFIER, ETokenType.ETokenClass.LITERAL)
									.contains(tokens.get(starIndex - 1).getType().getTokenClass()))
					&& (starIndex <= 0 || tokens.get(starIndex - 1).getType() != ETokenType.NOT)) {
				dereferencedVariables.add(tokens.get(starIndex + 1).getText());
			}
		}
		return dereferencedVariables;
	}

	/** Collects dereferences while taking into account a dereference of a pointer occurring in a function call */
	private Set<String> getDereferencesFromFunctionCalls(List<IToken> tokens) {
		Set<String> dereferencedVariables = new HashSet<>();
		for (int lParenIndex : TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				ETokenType.LPAREN)) {
			// Only an identifier directly before '(' is treated as a call.
			if (lParenIndex <= 0 || ETokenType.IDENTIFIER != tokens.get(lParenIndex - 1).getType()) {
				continue;
			}

			String functionName = tokens.get(lParenIndex - 1).getText();

			// Member function call (obj.member)
			if (lParenIndex - 2 > 0 && EnumSet.of(ETokenType.POINTERTO, ETokenType.DOT)
					.contains(tokens.get(lParenIndex - 2).getType())) {
				continue;
			}

			// Calling a known name, as in fp(x) with fp known, counts as dereferencing fp.
			if (!isKnown(functionName)) {
				continue;
			}

			dereferencedVariables.add(functionName);
		}
		return dereferencedVariables;
	}

	/** Collects dereferences while taking into account a member access of the form "obj->member" */
	private static Set<String> getDereferencesFromMemberAccesses(List<IToken> tokens) {
		Set<String> dereferencedVariables = new HashSet<>();
		for (int arrowIndex : TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				ETokenType.POINTERTO)) {
			if (arrowIndex <= 0) {
				continue;
			}

			if (ETokenType.IDENTIFIER == tokens.get(arrowIndex - 1).getType()) {
				// Only a preceding '->' excludes the name, so in a->b->c only a is recorded, while
				// in a.b->c b is recorded.
				if (!isPreceededByPointerToOrDot(tokens, arrowIndex - 1)) {
					dereferencedVariables.add(tokens.get(arrowIndex - 1).getText());
				}
			}
		}
		return dereferencedVariables;
	}

	/** Relevant if a member variable is accessed, i.e. a chain of dereferences like "obj->var1->var2". */
	private static boolean isPreceededByPointerToOrDot(List<IToken> tokens, int i) {
		// With i < 1 there is no preceding token to inspect.
		if (i < 1 || tokens.size() < i) {
			return false;
		}
		return tokens.get(i - 1).getType() == ETokenType.POINTERTO;
	}

	@Override
	protected boolean skipAnnotations(TokenStreamParser parser) {
		// Skips any number of consecutive [[...]] attributes. The method always returns true.
		while (parser.continuesWithSequence(ETokenType.LBRACK, ETokenType.LBRACK)) {
			// skip until the closing RBRACK RBRACK sequence
			parser.skipToSequence(ETokenType.RBRACK, ETokenType.RBRACK);
			// Each closing bracket is consumed only if present.
			parser.consumeOneOrZeroOf(ETokenType.RBRACK);
			parser.consumeOneOrZeroOf(ETokenType.RBRACK);
		}
		return true;
	}

	@Override
	protected String skipAndReturnBaseType(TokenStreamParser parser) {
		// A run of primitive tokens forms the type, so long long int yields "long long int".
		List<IToken> primitiveType = parser.consumeAnyOf(PRIMITIVE_TYPES);
		if (!primitiveType.isEmpty()) {
			skipAttributesInParameterDeclaration(parser);
			return TokenStreamTextUtils.concatTokenTexts(primitiveType, " ");
		}

		// identifier type, possibly scoped and with template arguments
		List<IToken> baseTypeParts = new ArrayList<>();
		// A leading '::' denotes the global scope and is kept in the type text.
		parser.consumeOneOrZeroOf(ETokenType.SCOPE).ifPresent(baseTypeParts::add);
		if (parser.isAnyOf(EnumSet.of(ETokenType.IDENTIFIER))) {
			parser.consumeOneOrZeroOf(ETokenType.IDENTIFIER).ifPresent(baseTypeParts::add);
			int consumedTokensBeforeIteration = -1; // avoid endless looping
			// Stops at the parameter name (the next identifier), at the end of the stream, or
			// after an iteration that consumed nothing. For std::vector<int>& v the loop ends at
			// v.
			while (!parser.isAnyOf(EnumSet.of(ETokenType.IDENTIFIER)) && !parser.isDone()
					&& consumedTokensBeforeIteration < parser.getConsumedTokenCount()) {
				consumedTokensBeforeIteration = parser.getConsumedTokenCount();
				Pair<Boolean, List<IToken>> templateArguments = parser.skipBalanced(ETokenType.LT, ETokenType.GT,
						EnumSet.complementOf(EnumSet.of(ETokenType.LT, ETokenType.GT)));
				baseTypeParts.addAll(templateArguments.getSecond());
				baseTypeParts
						.addAll(parser.consumeAlternating(EnumSet.of(ETokenType.SCOPE), EnumSet.of(ETokenType.IDENTIFIER)));
				baseTypeParts.addAll(parser.consumeAnyOf(EnumSet.of(ETokenType.AND, ETokenType.MULT)));
			}
		} else {
			// consume any "&" or "*" which has been separated from the type
			baseTypeParts.addAll(parser.consumeAnyOf(EnumSet.of(ETokenType.AND, ETokenType.MULT)));
		}
		skipAttributesInParameterDeclaration(parser);
		return TokenStreamTextUtils.concatTokenTexts(baseTypeParts, " ");
	}

	/** Skips identifier tokens starting with "__" (e.g. __inline) that can appear in a parameter declaration */
	private static void skipAttributesInParameterDeclaration(TokenStreamParser parser) {
		// nothing to skip at the end of the token stream
		if (parser.isDone()) {
			return;
		}
		if (parser.currentText().startsWith("__") && parser.currentType() == ETokenType.IDENTIFIER) {
			parser.consumeOneOrZeroOf(ETokenType.IDENTIFIER);
		}
	}

	@Override
	protected boolean isNullPointerAssignment(List<IToken> rightSideOfAssignment, List<IToken> leadingTypeTokens) {
		// Only a single-token right side can be a null assignment.
		if (rightSideOfAssignment.size() == 1) {
			IToken rightSideToken = rightSideOfAssignment.get(0);
			// A literal 0 is a null pointer only when the declared type ends in '*', so char* p =
			// 0 counts but int i = 0 does not.
			if ("0".equals(rightSideToken.getText())) {
				// C style, only consider it as a 0-pointer for pointers, not integers
				return TokenStreamUtils.endsWith(leadingTypeTokens, ETokenType.MULT);
			}
			// Any other single token is checked against the shared null value pattern.
			return CDataflowUtils.NULL_VALUE_PATTERN.matchAtStartOf(rightSideOfAssignment) != null;
		}
		return false;
	}

	/**
	 * Consumes a function pointer parameter and returns its identifier (if any) together with the type extension
	 * text, or an empty optional if the tokens do not form a function pointer parameter.
	 */
	public static Optional<Pair<Optional<IToken>, String>> functionPointerParameterConsumer(TokenStreamParser parser) {
		// begin function pointer parameter
		List<IToken> leftParens = parser.consumeAnyOf(EnumSet.of(ETokenType.LPAREN));
		if (leftParens.isEmpty()) {
			return Optional.empty();
		}

		List<IToken> typeTokens = parser.consumeAlternating(EnumSet.of(ETokenType.IDENTIFIER),
				EnumSet.of(ETokenType.SCOPE));
		List<IToken> consumedFunctionTokens = new ArrayList<>();
		consumedFunctionTokens.addAll(parser.consumeAnyOf(EnumSet.of(ETokenType.MULT, ETokenType.AND)));
		String typeExtension = "( " + TokenStreamTextUtils.concatTokenTexts(consumedFunctionTokens, " ");
		Optional<IToken> identifier = parser.consumeOneOrZeroOf(EnumSet.of(ETokenType.IDENTIFIER));
		// A lone name with no following identifier, as in (fp), is taken as the parameter name
		// rather than a type.
		if (!identifier.isPresent() && typeTokens.size() == 1) { // Assume a type missing in function pointer parameter
			identifier = Optional.of(typeTokens.get(0));
			typeTokens.clear();
		}
		// An array of function pointers such as (*fp[3]) is marked with "[ ]" in the type
		// extension.
		if (!parser.skipBalanced(ETokenType.LBRACK, ETokenType.RBRACK,
				EnumSet.complementOf(EnumSet.of(ETokenType.LBRACK, ETokenType.RBRACK))).getSecond().isEmpty()) {
			typeExtension += "[ ]";
		}
		typeExtension += " ) ";
		if (!parser.consumeOneOrZeroOf(EnumSet.of(ETokenType.RPAREN)).isPresent()) {
			return Optional.empty();
		}
		Pair<Boolean, List<IToken>> skippedFunctionPointerParameters = parser.skipBalanced(ETokenType.LPAREN,
				ETokenType.RPAREN, EnumSet.complementOf(EnumSet.of(ETokenType.LPAREN, ETokenType.RPAREN)));
		// Every '(' beyond the first must close after the parameter list. For example,
		// ((*fp)(int)) has two leading parens and needs exactly one more ')'; any other count
		// rejects the parameter.
		int openParenthesesCount = leftParens.size() - 1; // number of parentheses that must be closed
		// close beginning parentheses of function pointers
		if (parser.consumeAnyOf(EnumSet.of(ETokenType.RPAREN)).size() != openParenthesesCount) {
			return Optional.empty();
		}
		typeExtension += TokenStreamTextUtils.concatTokenTexts(skippedFunctionPointerParameters.getSecond(), " ");
		return Optional.of(Pair.createPair(identifier, typeExtension));
	}

	/**
	 * Consumes a parameter that consists of a type name only, optionally followed by a default value. Returns an
	 * empty optional if the parameter does not end here.
	 */
	public static Optional<Boolean> emptyTypenameParameterConsumer(TokenStreamParser parser) {
		// At the end of the stream or at a comma the parameter is complete. At '=' the default
		// value is consumed up to, but not including, the next comma. Otherwise nothing is
		// consumed and the result is empty.
		if (!parser.isDone() && !parser.isAnyOf(EnumSet.of(ETokenType.COMMA))) {
			if (parser.isAnyOf(EnumSet.of(ETokenType.EQ))) {
				parser.consumeAnyExcept(EnumSet.of(ETokenType.COMMA));
				return Optional.of(true);
			}
			return Optional.empty();
		}
		parser.consumeOneOrZeroOf(EnumSet.of(ETokenType.COMMA));
		return Optional.of(true);
	}

	@Override
	protected void modifyReadWriteInfoLanguageSpecific(List<IToken> tokens, VariableReadWriteInfo readWriteInfo) {
		// A variable passed by address is recorded as both a write and a read, since the call may
		// do either through it.
		for (String variableName : findVariablesWrittenViaCallByReference(tokens)) {
			VariableWrite write = new VariableWrite(variableName);
			readWriteInfo.getAssignments().add(write);
			readWriteInfo.getReads().add(variableName);
		}
	}

	private Collection<? extends String> findVariablesWrittenViaCallByReference(List<IToken> tokens) {
		Set<String> variablesPassedByReference = new HashSet<>();

		int currentParameterListStart = 0;
		while (currentParameterListStart != -1) {
			currentParameterListStart = TokenStreamUtils.findFirstTopLevelWithIndexPredicate(tokens,
					currentParameterListStart,
					index -> TokenStreamUtils.hasTokenTypeSequence(tokens, index,
							new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.LPAREN }),
					Collections.singletonList(ETokenType.LPAREN), Collections.singletonList(ETokenType.RPAREN));
			if (currentParameterListStart == -1) {
				break;
			}

			// Skips the identifier and the '('. The next search starts inside this list, so nested
			// calls such as f(g(&x)) are also visited.
			currentParameterListStart += 2; // go just past the LPAREN
			int parameterListEnd = TokenStreamUtils.findMatchingClosingToken(tokens, currentParameterListStart,
					ETokenType.LPAREN,
					ETokenType.RPAREN);
			if (parameterListEnd == -1) {
				continue;
			}

			// parse identifiers within this parameter list that are preceded by an AND (so taking their address)
			for (int paramIndex : TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, currentParameterListStart,
					parameterListEnd, ETokenType.AND, ETokenType.IDENTIFIER)) {
				// The identifier must be followed by ',' or ')', so &x counts but &x.y and &a[i]
				// do not.
				if (!EnumSet.of(ETokenType.COMMA, ETokenType.RPAREN).contains(tokens.get(paramIndex + 2).getType())) {
					continue; // not a top-level identifier
				}
				String variableName = tokens.get(paramIndex + 1).getText();
				if (isKnown(variableName) && !variablesPassedByReference.contains(variableName)) {
					variablesPassedByReference.add(variableName);
				}
			}
		}

		return variablesPassedByReference;
	}
}

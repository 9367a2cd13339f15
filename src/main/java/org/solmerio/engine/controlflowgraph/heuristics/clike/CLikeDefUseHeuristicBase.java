package org.solmerio.engine.controlflowgraph.heuristics.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenStreamParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.DefUseHeuristicBase;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Def-use heuristic for C-like languages. It reads a statement as a declaration
 * (<code>[modifiers] Type name [= value], ...</code>) or as an expression, in which assignments
 * (<code>x = ...</code>, <code>x += ...</code>, <code>x++</code>) write and all other uses of known
 * variables read. Member accesses (<code>a.x</code>) are no variable uses of <code>x</code>.
 */
public abstract class CLikeDefUseHeuristicBase extends DefUseHeuristicBase {

	/** The assignment operators. */
	private static final Set<ETokenType> ASSIGNMENT_OPERATORS = EnumSet.of(ETokenType.EQ, ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ,
			ETokenType.OREQ, ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ,
			ETokenType.POWEREQ);

	/** The increment and decrement operators. */
	private static final Set<ETokenType> INCREMENT_OPERATORS = EnumSet.of(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS);

	/** The operators of member accesses. */
	private static final Set<ETokenType> MEMBER_ACCESS_OPERATORS = EnumSet.of(ETokenType.DOT, ETokenType.POINTERTO,
			ETokenType.SCOPE, ETokenType.DOUBLE_COLON);

	/** Keywords that may start a statement before its expression. */
	private static final Set<ETokenType> STATEMENT_KEYWORDS = EnumSet.of(ETokenType.RETURN, ETokenType.THROW,
			ETokenType.IF, ETokenType.ELSE, ETokenType.WHILE, ETokenType.DO, ETokenType.FOR, ETokenType.FOREACH,
			ETokenType.SWITCH, ETokenType.CASE, ETokenType.YIELD, ETokenType.AWAIT, ETokenType.DELETE,
			ETokenType.SYNCHRONIZED, ETokenType.USING, ETokenType.LOCK, ETokenType.GOTO);

	/** Modifiers of declarations that are no part of the type. */
	private static final Set<ETokenType> DECLARATION_MODIFIERS = EnumSet.of(ETokenType.FINAL, ETokenType.STATIC,
			ETokenType.VOLATILE, ETokenType.READONLY, ETokenType.REGISTER, ETokenType.EXTERN, ETokenType.CONST);

	/** Opening brackets for nesting. */
	private static final List<ETokenType> OPENING = List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE);

	/** Closing brackets for nesting. */
	private static final List<ETokenType> CLOSING = List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE);

	/** Modifiers of parameters whose values go back to the caller: C#'s out and ref, C++'s (non-const) &amp;. */
	private static final Set<ETokenType> OUTPUT_PARAMETER_MODIFIERS = EnumSet.of(ETokenType.OUT, ETokenType.REF,
			ETokenType.AND);

	/** The output parameters of the parameter list parsed last. */
	private final List<String> outputParameters = new ArrayList<>();

	/** Tokens that can precede or be part of a type (e.g. const, *, &amp;). */
	protected final Set<ETokenType> typeModifiers;

	/** Tokens that are (parts of) primitive types. */
	protected final Set<ETokenType> primitiveTypes;

	/** Keywords that declare a variable with inferred type (e.g. var). */
	protected final Set<ETokenType> declarationKeywords;

	/** Tokens after a variable that dereference it (e.g. the dot of a member access). */
	protected final Set<ETokenType> dereferenceOperators;

	/** Modifiers of call arguments with which the call writes the variable without reading it (e.g. out). */
	protected final Set<ETokenType> writingArgumentModifiers;

	/** Constructor. */
	protected CLikeDefUseHeuristicBase(EnumSet<ETokenType> typeModifiers, EnumSet<ETokenType> primitiveTypes,
			EnumSet<ETokenType> declarationKeywords, EnumSet<ETokenType> dereferenceOperators,
			EnumSet<ETokenType> writingArgumentModifiers, ILogger logger) {
		super(logger);
		this.typeModifiers = typeModifiers;
		this.primitiveTypes = primitiveTypes;
		this.declarationKeywords = declarationKeywords;
		this.dereferenceOperators = dereferenceOperators;
		this.writingArgumentModifiers = writingArgumentModifiers;
	}

	/** {@inheritDoc} */
	@Override
	public VariableReadWriteInfo parseReadWriteInfo(List<IToken> tokens) {
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		for (List<IToken> statement : TokenStreamUtils.splitWithNesting(tokens, ETokenType.SEMICOLON, OPENING,
				CLOSING)) {
			List<IToken> statementTokens = skipStatementStart(statement);
			boolean isReturn = TokenStreamUtils.containsAny(
					statement.subList(0, statement.size() - statementTokens.size()), ETokenType.RETURN);
			if (isReturn || !parseDeclaration(statementTokens, info)) {
				parseExpression(statementTokens, info);
			}
		}
		for (String dereferenced : parseDereferences(tokens)) {
			if (isKnown(dereferenced)) {
				info.getDereferences().add(dereferenced);
			}
		}
		modifyReadWriteInfoLanguageSpecific(tokens, info);
		return info;
	}

	/** Skips annotations and keywords like return at the start of a statement. */
	private static List<IToken> skipStatementStart(List<IToken> tokens) {
		int index = 0;
		while (index < tokens.size()) {
			ETokenType type = tokens.get(index).getType();
			if (STATEMENT_KEYWORDS.contains(type)) {
				index++;
			} else if (type == ETokenType.AT_OPERATOR && index + 1 < tokens.size()) {
				index = skipAnnotation(tokens, index);
			} else {
				break;
			}
		}
		return tokens.subList(index, tokens.size());
	}

	/** Skips an annotation (<code>@Name</code> with optional arguments) starting at the index. */
	private static int skipAnnotation(List<IToken> tokens, int index) {
		int next = index + 2;
		while (next + 1 < tokens.size() && tokens.get(next).getType() == ETokenType.DOT) {
			next += 2;
		}
		if (next < tokens.size() && tokens.get(next).getType() == ETokenType.LPAREN) {
			int close = TokenStreamUtils.findMatchingClosingToken(tokens, next + 1, ETokenType.LPAREN,
					ETokenType.RPAREN);
			next = close < 0 ? tokens.size() : close + 1;
		}
		return Math.min(next, tokens.size());
	}

	/**
	 * Parses a declaration; returns false (adding nothing) if the tokens are no declaration.
	 */
	private boolean parseDeclaration(List<IToken> tokens, VariableReadWriteInfo info) {
		int index = 0;
		while (index < tokens.size() && (DECLARATION_MODIFIERS.contains(tokens.get(index).getType())
				|| tokens.get(index).getType() == ETokenType.AT_OPERATOR)) {
			if (tokens.get(index).getType() == ETokenType.AT_OPERATOR) {
				index = skipAnnotation(tokens, index);
			} else {
				index++;
			}
		}
		int typeStart = index;
		index = skipType(tokens, index);
		if (index <= typeStart || index >= tokens.size() || tokens.get(index).getType() != ETokenType.IDENTIFIER) {
			return false;
		}
		if (index + 1 < tokens.size() && !isDeclaratorContinuation(tokens.get(index + 1).getType())) {
			return false;
		}
		List<IToken> typeTokens = tokens.subList(typeStart, index);
		for (List<IToken> declarator : splitDeclarators(tokens.subList(index, tokens.size()))) {
			parseDeclarator(declarator, typeTokens, info);
		}
		return true;
	}

	/**
	 * Splits the declarators of a declaration at the commas outside of brackets. A part that does not
	 * start with a declarator (a name, optionally followed by a value or array brackets) belongs to the
	 * value of the part before it, as in <code>x = new Map&lt;A, B&gt;()</code>.
	 */
	private List<List<IToken>> splitDeclarators(List<IToken> tokens) {
		List<List<IToken>> declarators = new ArrayList<>();
		int start = 0;
		for (List<IToken> part : TokenStreamUtils.splitWithNesting(tokens, ETokenType.COMMA, OPENING, CLOSING)) {
			int end = start + part.size();
			if (!declarators.isEmpty() && !startsDeclarator(part)) {
				List<IToken> previous = declarators.remove(declarators.size() - 1);
				int previousStart = end - part.size() - 1 - previous.size();
				declarators.add(tokens.subList(previousStart, end));
			} else {
				declarators.add(part);
			}
			start = end + 1;
		}
		return declarators;
	}

	/** Returns whether the tokens start with a declarator: a name, then the end, a value or brackets. */
	private boolean startsDeclarator(List<IToken> tokens) {
		int index = 0;
		while (index < tokens.size() && typeModifiers.contains(tokens.get(index).getType())) {
			index++;
		}
		if (index >= tokens.size() || tokens.get(index).getType() != ETokenType.IDENTIFIER) {
			return false;
		}
		return index + 1 == tokens.size() || isDeclaratorContinuation(tokens.get(index + 1).getType());
	}

	/** Returns whether the token type may follow the name of a declared variable. */
	private static boolean isDeclaratorContinuation(ETokenType type) {
		return type == ETokenType.EQ || type == ETokenType.COMMA || type == ETokenType.LBRACK
				|| type == ETokenType.COLON || type == ETokenType.IN || type == ETokenType.LBRACE;
	}

	/** Returns the index after the type starting at the index (the index itself if there is none). */
	private int skipType(List<IToken> tokens, int start) {
		int index = start;
		while (index < tokens.size() && typeModifiers.contains(tokens.get(index).getType())
				&& !DECLARATION_MODIFIERS.contains(tokens.get(index).getType())) {
			index++;
		}
		if (index >= tokens.size()) {
			return start;
		}
		ETokenType type = tokens.get(index).getType();
		if (declarationKeywords.contains(type) || primitiveTypes.contains(type)) {
			while (index < tokens.size() && (declarationKeywords.contains(tokens.get(index).getType())
					|| primitiveTypes.contains(tokens.get(index).getType()))) {
				index++;
			}
		} else if (type == ETokenType.IDENTIFIER) {
			index++;
			while (index + 1 < tokens.size() && MEMBER_ACCESS_OPERATORS.contains(tokens.get(index).getType())
					&& tokens.get(index + 1).getType() == ETokenType.IDENTIFIER) {
				index += 2;
			}
		} else {
			return start;
		}
		if (index < tokens.size() && tokens.get(index).getType() == ETokenType.LT) {
			int close = findClosingAngleBracket(tokens, index);
			if (close < 0) {
				return start;
			}
			index = close + 1;
		}
		while (index < tokens.size()) {
			ETokenType next = tokens.get(index).getType();
			if (next == ETokenType.LBRACK && index + 1 < tokens.size()
					&& tokens.get(index + 1).getType() == ETokenType.RBRACK) {
				index += 2;
			} else if (next == ETokenType.QUESTION || (typeModifiers.contains(next) && next != ETokenType.IDENTIFIER)) {
				index++;
			} else {
				break;
			}
		}
		return index;
	}

	/** Returns the index of the angle bracket closing the one at the index, or -1 if it is no type argument list. */
	private static int findClosingAngleBracket(List<IToken> tokens, int open) {
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.GT) {
				depth--;
				if (depth == 0) {
					return i;
				}
			} else if (type != ETokenType.IDENTIFIER && type != ETokenType.COMMA && type != ETokenType.DOT
					&& type != ETokenType.QUESTION && type != ETokenType.LBRACK && type != ETokenType.RBRACK
					&& type != ETokenType.SCOPE && type != ETokenType.EXTENDS && type != ETokenType.SUPER
					&& type != ETokenType.MULT && type != ETokenType.AND && type.getTokenClass() != ETokenType.ETokenClass.KEYWORD) {
				return -1;
			}
		}
		return -1;
	}

	/** Parses one declarator (<code>name [= value]</code>) of a declaration. */
	private void parseDeclarator(List<IToken> declarator, List<IToken> typeTokens, VariableReadWriteInfo info) {
		int index = 0;
		while (index < declarator.size() && typeModifiers.contains(declarator.get(index).getType())) {
			index++;
		}
		if (index >= declarator.size() || declarator.get(index).getType() != ETokenType.IDENTIFIER) {
			parseExpression(declarator, info);
			return;
		}
		String name = declarator.get(index).getText();
		int valueStart = TokenStreamUtils.findFirstTopLevel(declarator, index + 1,
				EnumSet.of(ETokenType.EQ, ETokenType.LBRACE), OPENING, CLOSING);
		List<IToken> value = new ArrayList<>();
		if (valueStart >= 0) {
			int start = valueStart + 1;
			int end = declarator.size();
			if (declarator.get(valueStart).getType() == ETokenType.LBRACE && end > start
					&& declarator.get(end - 1).getType() == ETokenType.RBRACE) {
				end--;
			}
			value = declarator.subList(start, Math.max(start, end));
		}
		// reads of the array size and the value happen before the variable exists
		parseExpression(declarator.subList(index + 1, declarator.size()), info);
		VariableWrite write = new VariableWrite(name, value);
		write.setDefaultInitialization(valueStart < 0);
		write.setNullAssignment(valueStart >= 0 && isNullPointerAssignment(value, typeTokens));
		info.getDefinitions().add(write);
		declare(name);
	}

	/** Parses the reads and assignments of an expression. */
	private void parseExpression(List<IToken> tokens, VariableReadWriteInfo info) {
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (writingArgumentModifiers.contains(token.getType()) && i + 1 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.IDENTIFIER && isKnown(tokens.get(i + 1).getText())
					&& !isFollowedByMemberAccess(tokens, i + 1)) {
				info.getAssignments().add(new VariableWrite(tokens.get(i + 1).getText()));
				i++;
				continue;
			}
			if (token.getType() != ETokenType.IDENTIFIER || !isKnown(token.getText()) || isMemberAccess(tokens, i)) {
				continue;
			}
			String name = token.getText();
			ETokenType next = i + 1 < tokens.size() ? tokens.get(i + 1).getType() : null;
			ETokenType previous = i > 0 ? tokens.get(i - 1).getType() : null;
			// an assignment through a dereferenced pointer (*p = v) writes the pointee and reads the pointer
			if (next != null && ASSIGNMENT_OPERATORS.contains(next) && previous != ETokenType.MULT) {
				List<IToken> value = getAssignedValue(tokens, i + 2);
				VariableWrite write = new VariableWrite(name, value);
				write.setNullAssignment(next == ETokenType.EQ && isNullPointerAssignment(value, new ArrayList<>()));
				info.getAssignments().add(write);
				if (next != ETokenType.EQ) {
					info.getReads().add(name);
				}
			} else if ((next != null && INCREMENT_OPERATORS.contains(next))
					|| (previous != null && INCREMENT_OPERATORS.contains(previous))) {
				info.getReads().add(name);
				info.getAssignments().add(new VariableWrite(name));
			} else {
				info.getReads().add(name);
			}
		}
	}

	/** Returns the tokens of an assigned value: up to the end of the enclosing expression. */
	private static List<IToken> getAssignedValue(List<IToken> tokens, int start) {
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (OPENING.contains(type)) {
				depth++;
			} else if (CLOSING.contains(type)) {
				if (depth == 0) {
					return tokens.subList(start, i);
				}
				depth--;
			} else if (type == ETokenType.COMMA && depth == 0) {
				return tokens.subList(start, i);
			}
		}
		return tokens.subList(Math.min(start, tokens.size()), tokens.size());
	}

	/** Returns whether the identifier at the index is accessed as member of something else. */
	private static boolean isMemberAccess(List<IToken> tokens, int index) {
		return index > 0 && MEMBER_ACCESS_OPERATORS.contains(tokens.get(index - 1).getType());
	}

	/** Returns whether the identifier at the index is followed by a member access. */
	private static boolean isFollowedByMemberAccess(List<IToken> tokens, int index) {
		return index + 1 < tokens.size() && MEMBER_ACCESS_OPERATORS.contains(tokens.get(index + 1).getType());
	}

	/**
	 * Returns the names of the variables the tokens dereference: variables followed by a dereference
	 * operator (not as member of something else).
	 */
	protected List<String> parseDereferences(List<IToken> tokens) {
		List<String> dereferenced = new ArrayList<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && !isMemberAccess(tokens, i)
					&& dereferenceOperators.contains(tokens.get(i + 1).getType())
					&& !dereferenced.contains(tokens.get(i).getText())) {
				dereferenced.add(tokens.get(i).getText());
			}
		}
		return dereferenced;
	}

	/** Returns whether an assigned value is a null pointer; the default recognizes null literals. */
	protected boolean isNullPointerAssignment(List<IToken> rightSideOfAssignment, List<IToken> leadingTypeTokens) {
		return rightSideOfAssignment.size() == 1 && EnumSet
				.of(ETokenType.NULL_LITERAL, ETokenType.NULL, ETokenType.NULLPTR)
				.contains(rightSideOfAssignment.get(0).getType());
	}

	/** Hook to complete the reads and writes of the tokens by language specific constructs; the default adds none. */
	protected void modifyReadWriteInfoLanguageSpecific(List<IToken> tokens, VariableReadWriteInfo readWriteInfo) {
		// no language specific constructs by default
	}

	/** {@inheritDoc} */
	@Override
	public VariableReadWriteInfo parseParameterList(List<IToken> parameterListTokens, ShallowEntity functionEntity) {
		return parseParameterList(parameterListTokens, functionEntity, true);
	}

	/**
	 * Parses a parameter list: each parameter is a definition with default initialization. A parameter
	 * is read as annotations, modifiers, a base type, further modifiers (e.g. <code>*</code>) and its
	 * name; its default value is ignored. If types are not required, a parameter of a single name
	 * (e.g. of a lambda expression) is taken as the name. Parameters declared with out, ref or a
	 * non-const reference are also kept as the output parameters (see {@link #getOutputParameters()}).
	 */
	protected VariableReadWriteInfo parseParameterList(List<IToken> parameterListTokens, ShallowEntity functionEntity,
			boolean mustContainTypes) {
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		outputParameters.clear();
		List<ETokenType> opening = List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.LT);
		List<ETokenType> closing = List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.GT);
		for (List<IToken> parameter : TokenStreamUtils.splitWithNesting(parameterListTokens, ETokenType.COMMA, opening,
				closing)) {
			int end = TokenStreamUtils.findFirstTopLevel(parameter, 0, ETokenType.EQ, opening, closing);
			List<IToken> declaration = end < 0 ? parameter : parameter.subList(0, end);
			String name = parseParameterName(declaration, mustContainTypes, info);
			if (name == null) {
				continue;
			}
			if (TokenStreamUtils.containsAny(declaration, OUTPUT_PARAMETER_MODIFIERS)
					&& !TokenStreamUtils.containsAny(declaration, ETokenType.CONST)) {
				outputParameters.add(name);
			}
			VariableWrite write = new VariableWrite(name);
			write.setDefaultInitialization(true);
			info.getDefinitions().add(write);
			declare(name);
		}
		return info;
	}

	/**
	 * Returns the output parameters of the parameter list parsed last. The caller owns their values
	 * before and reads them after the call.
	 */
	public List<String> getOutputParameters() {
		return outputParameters;
	}

	/** Returns the name declared by the declaration of a parameter, or null if it declares none. */
	private String parseParameterName(List<IToken> declaration, boolean mustContainTypes,
			VariableReadWriteInfo info) {
		TokenStreamParser parser = new TokenStreamParser(declaration, 0);
		int consumedBefore = -1;
		while (consumedBefore < parser.getConsumedTokenCount()) {
			consumedBefore = parser.getConsumedTokenCount();
			if (!skipAnnotations(parser)) {
				return null;
			}
			parser.consumeAnyOf(typeModifiers);
		}
		if (handleLanguageSpecificParameterListEntry(parser, info) || parser.isDone()) {
			return null;
		}
		int typeStart = parser.getConsumedTokenCount();
		skipAndReturnBaseType(parser);
		parser.consumeAnyOf(typeModifiers);
		Optional<IToken> name = parser.consumeOneOrZeroOf(ETokenType.IDENTIFIER);
		if (name.isPresent()) {
			return name.get().getText();
		}
		// without a type, the only name is the parameter's name
		if (!mustContainTypes && parser.getConsumedTokenCount() == typeStart + 1
				&& declaration.get(typeStart).getType() == ETokenType.IDENTIFIER) {
			return declaration.get(typeStart).getText();
		}
		return null;
	}

	/**
	 * Skips the annotations at the parser's position: <code>@Name</code> with optional arguments and
	 * attributes in brackets (<code>[Name]</code>). Returns false if the parameter cannot be parsed.
	 */
	protected boolean skipAnnotations(TokenStreamParser parser) {
		while (true) {
			if (parser.continuesWithSequence(ETokenType.AT_OPERATOR, ETokenType.IDENTIFIER)) {
				parser.consumeOneOrZeroOf(ETokenType.AT_OPERATOR);
				parser.consumeAlternating(EnumSet.of(ETokenType.IDENTIFIER), EnumSet.of(ETokenType.DOT));
				parser.skipBalancedParentheses();
			} else if (parser.isAnyOf(EnumSet.of(ETokenType.LBRACK))) {
				if (!parser.skipBalanced(ETokenType.LBRACK, ETokenType.RBRACK,
						EnumSet.complementOf(EnumSet.of(ETokenType.LBRACK, ETokenType.RBRACK))).getFirst()) {
					return false;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Hook for parameter list entries that a language handles on its own (e.g. a variadic
	 * <code>...</code>). Returns true if the entry was handled; it then declares no further variable.
	 * The default handles none.
	 */
	protected boolean handleLanguageSpecificParameterListEntry(TokenStreamParser parser,
			VariableReadWriteInfo variableReadWriteInfo) {
		return false;
	}

	/**
	 * Consumes the base type of a declaration at the parser's position (primitive types, or a
	 * qualified name, with type arguments, array brackets and <code>?</code>) and returns its text.
	 */
	protected String skipAndReturnBaseType(TokenStreamParser parser) {
		List<IToken> typeTokens = new ArrayList<>(parser.consumeAnyOf(primitiveTypes));
		if (typeTokens.isEmpty()) {
			typeTokens.addAll(parser.consumeAnyOf(declarationKeywords));
		}
		if (typeTokens.isEmpty()) {
			typeTokens.addAll(parser.consumeAlternating(EnumSet.of(ETokenType.IDENTIFIER),
					EnumSet.of(ETokenType.DOT, ETokenType.SCOPE, ETokenType.DOUBLE_COLON)));
		}
		typeTokens.addAll(parser.skipBalanced(ETokenType.LT, ETokenType.GT,
				EnumSet.complementOf(EnumSet.of(ETokenType.LT, ETokenType.GT))).getSecond());
		boolean more = true;
		while (more) {
			if (parser.continuesWithSequence(ETokenType.LBRACK, ETokenType.RBRACK)) {
				typeTokens.add(parser.consumeOneOrZeroOf(ETokenType.LBRACK).get());
				typeTokens.add(parser.consumeOneOrZeroOf(ETokenType.RBRACK).get());
			} else {
				Optional<IToken> nullableMark = parser.consumeOneOrZeroOf(ETokenType.QUESTION);
				nullableMark.ifPresent(typeTokens::add);
				more = nullableMark.isPresent();
			}
		}
		return TokenStreamTextUtils.concatTokenTexts(typeTokens, " ");
	}
}

package eu.galriro.check.framework.typetracker.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Extracts declared variables from entities of the C-like languages: the
 * parameters of methods, the variables of attributes and local variable
 * statements (several declarators share the type of the first), and the
 * variables declared in the headers of for, foreach, catch and using
 * statements. A declaration is read as type tokens followed by the name,
 * optionally followed by an initializer; modifiers and annotations are
 * skipped.
 */
public class CLikeTypeInfoExtractor implements ITypeInfoExtractor {

	/** Opening token types of nestings. */
	private static final List<ETokenType> OPEN = List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE,
			ETokenType.LT);

	/** Closing token types of nestings. */
	private static final List<ETokenType> CLOSE = List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE,
			ETokenType.GT);

	/** Modifiers skipped before the type. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.FINAL, ETokenType.CONST,
			ETokenType.STATIC, ETokenType.VOLATILE, ETokenType.REGISTER, ETokenType.REF, ETokenType.OUT,
			ETokenType.IN, ETokenType.PARAMS, ETokenType.THIS, ETokenType.READONLY, ETokenType.PUBLIC,
			ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.INTERNAL, ETokenType.TRANSIENT, ETokenType.EXTERN,
			ETokenType.MUTABLE, ETokenType.INLINE, ETokenType.VIRTUAL, ETokenType.OVERRIDE, ETokenType.ABSTRACT,
			ETokenType.SEALED, ETokenType.NEW, ETokenType.STRUCT, ETokenType.ENUM, ETokenType.UNION);

	/** The subtypes of statements whose header declares variables. */
	private static final Set<String> DECLARING_HEADERS = Set.of("for", "foreach", "catch", "using");

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.METHOD) {
			return extractFromMethod(entity);
		}
		if (entity.getType() == EShallowEntityType.ATTRIBUTE || (entity.getType() == EShallowEntityType.STATEMENT
				&& "local variable".equals(entity.getSubtype()))) {
			return extractFromDeclaration(withoutTerminator(entity.ownStartTokens()), entity);
		}
		if (entity.getType() == EShallowEntityType.STATEMENT && DECLARING_HEADERS.contains(entity.getSubtype())) {
			return extractFromHeader(entity);
		}
		return new ArrayList<>();
	}

	/** Returns the parameters of the method. */
	public List<TypedVariable> extractFromMethod(ShallowEntity method) {
		List<TypedVariable> result = new ArrayList<>();
		for (List<IToken> parameter : splitParameters(method)) {
			TypedVariable variable = parseDeclaration(parameter, null, method);
			if (variable != null) {
				result.add(variable);
			}
		}
		return result;
	}

	/**
	 * Returns the tokens of the parameters of the method (split at top-level
	 * commas); empty for a method without parameters.
	 */
	public static List<List<IToken>> splitParameters(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		int open = parameterListStart(tokens, method.getName());
		if (open < 0) {
			return new ArrayList<>();
		}
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, ETokenType.LPAREN, ETokenType.RPAREN);
		if (close < 0) {
			close = tokens.size();
		}
		List<IToken> parameterTokens = tokens.subList(open + 1, close);
		if (parameterTokens.isEmpty()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(TokenStreamUtils.splitWithNesting(parameterTokens, ETokenType.COMMA, OPEN, CLOSE));
	}

	/** Returns the index of the parenthesis opening the parameter list, or -1. */
	private static int parameterListStart(List<IToken> tokens, String name) {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN && depth == 0) {
				// skip annotation arguments: @Foo(...)
				boolean annotation = i >= 2 && tokens.get(i - 2).getType() == ETokenType.AT_OPERATOR;
				boolean named = name == null || i == 0 || name.endsWith(tokens.get(i - 1).getText())
						|| tokens.get(i - 1).getType() != ETokenType.IDENTIFIER;
				if (!annotation && named) {
					return i;
				}
			}
			if (type == ETokenType.LBRACK || type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RBRACK || type == ETokenType.RPAREN) {
				depth--;
			} else if (type == ETokenType.LBRACE && depth == 0) {
				return -1;
			}
		}
		return -1;
	}

	/** Returns the variables of a declaration with possibly several declarators. */
	private static List<TypedVariable> extractFromDeclaration(List<IToken> tokens, ShallowEntity entity) {
		List<TypedVariable> result = new ArrayList<>();
		TypedVariable first = null;
		for (List<IToken> declarator : TokenStreamUtils.splitWithNesting(tokens, ETokenType.COMMA, OPEN, CLOSE)) {
			TypedVariable variable = parseDeclaration(declarator, first, entity);
			if (variable != null) {
				result.add(variable);
				if (first == null) {
					first = variable;
				}
			}
		}
		return result;
	}

	/** Returns the variables declared in the header of a for, foreach, catch or using statement. */
	private static List<TypedVariable> extractFromHeader(ShallowEntity statement) {
		List<IToken> header = TokenStreamUtils.tokensBetweenWithNesting(statement.ownStartTokens(),
				ETokenType.LPAREN, ETokenType.RPAREN);
		int end = TokenStreamUtils.findFirstTopLevel(header, 0,
				EnumSet.of(ETokenType.COLON, ETokenType.IN, ETokenType.SEMICOLON), OPEN, CLOSE);
		if (end >= 0) {
			header = header.subList(0, end);
		}
		if ("catch".equals(statement.getSubtype())) {
			// multi-catch: the first alternative is the type
			int bar = TokenStreamUtils.firstTokenOfType(header, ETokenType.OR);
			if (bar >= 0 && !header.isEmpty()) {
				List<IToken> joined = new ArrayList<>(header.subList(0, bar));
				joined.add(header.get(header.size() - 1));
				header = joined;
			}
		}
		return extractFromDeclaration(header, statement);
	}

	/** Returns the tokens without a final semicolon. */
	private static List<IToken> withoutTerminator(List<IToken> tokens) {
		return TokenStreamUtils.removeAtEnd(tokens, ETokenType.SEMICOLON);
	}

	/**
	 * Parses one declarator: type tokens and name, optional initializer. If the
	 * declarator has no type (a further declarator of a list), the type of the
	 * given first variable is used. Returns null if no name is found.
	 */
	private static TypedVariable parseDeclaration(List<IToken> tokens, TypedVariable first, ShallowEntity entity) {
		int start = 0;
		while (start < tokens.size()) {
			ETokenType type = tokens.get(start).getType();
			if (type == ETokenType.AT_OPERATOR) {
				start += 2;
				if (start < tokens.size() && tokens.get(start).getType() == ETokenType.LPAREN) {
					start = TokenStreamUtils.findMatchingClosingToken(tokens, start + 1, ETokenType.LPAREN,
							ETokenType.RPAREN) + 1;
					if (start <= 0) {
						return null;
					}
				}
			} else if (type == ETokenType.LBRACK && first == null) {
				// C# attribute
				int close = TokenStreamUtils.findMatchingClosingToken(tokens, start + 1, ETokenType.LBRACK,
						ETokenType.RBRACK);
				if (close < 0) {
					return null;
				}
				start = close + 1;
			} else if (MODIFIERS.contains(type)) {
				start++;
			} else {
				break;
			}
		}
		int end = TokenStreamUtils.findFirstTopLevel(tokens, start, EnumSet.of(ETokenType.EQ), OPEN, CLOSE);
		if (end < 0) {
			end = tokens.size();
		}
		// function pointer: int (*name)(int)
		for (int i = start; i + 2 < end; i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN && tokens.get(i + 1).getType() == ETokenType.MULT
					&& tokens.get(i + 2).getType() == ETokenType.IDENTIFIER) {
				return variable(tokens.get(i + 2).getText(), tokens.subList(start, i), first, entity);
			}
		}
		// array brackets after the name: int a[5]
		StringBuilder arraySuffix = new StringBuilder();
		while (end > start && tokens.get(end - 1).getType() == ETokenType.RBRACK) {
			int open = TokenStreamUtils.findMatchingOpeningToken(tokens, end - 2, ETokenType.LBRACK, ETokenType.RBRACK);
			if (open < start) {
				break;
			}
			end = open;
			arraySuffix.append("[]");
		}
		if (end <= start || tokens.get(end - 1).getType() != ETokenType.IDENTIFIER) {
			return null;
		}
		TypedVariable variable = variable(tokens.get(end - 1).getText(), tokens.subList(start, end - 1), first,
				entity);
		if (variable != null && arraySuffix.length() > 0) {
			variable = new TypedVariable(variable.getVariableName(), variable.getTypeName() + arraySuffix,
					variable.getFullTypeName() + arraySuffix, entity);
		}
		return variable;
	}

	/** Creates the variable with the type given by the type tokens (or of the first variable). */
	private static TypedVariable variable(String name, List<IToken> typeTokens, TypedVariable first,
			ShallowEntity entity) {
		StringBuilder fullType = new StringBuilder();
		String simpleType = null;
		int depth = 0;
		boolean previousWord = false;
		for (IToken token : typeTokens) {
			ETokenType type = token.getType();
			boolean word = false;
			if (type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.GT) {
				depth--;
			} else if (depth == 0 && (type == ETokenType.IDENTIFIER || type.isKeyword())) {
				if (MODIFIERS.contains(type)) {
					// qualifier after the type: skipped like the modifiers before it
					word = previousWord;
				} else {
					if (previousWord) {
						simpleType += " " + token.getText();
						fullType.append(' ');
					} else {
						simpleType = token.getText();
					}
					fullType.append(token.getText());
					word = true;
				}
			} else if (depth == 0 && (type == ETokenType.DOT || type == ETokenType.DOUBLE_COLON)) {
				fullType.append(token.getText());
			} else if (depth == 0 && type == ETokenType.QUESTION && "Nullable".equals(simpleType)) {
				fullType.append(token.getText());
			} else if (depth == 0 && type == ETokenType.LBRACK && simpleType != null) {
				// array type: int[] (the type name keeps the brackets)
				simpleType += "[]";
				fullType.append("[]");
			}
			previousWord = word;
		}
		if (simpleType == null) {
			if (first == null) {
				return null;
			}
			return new TypedVariable(name, first.getTypeName(), first.getFullTypeName(), entity);
		}
		return new TypedVariable(name, simpleType, fullType.toString(), entity);
	}
}

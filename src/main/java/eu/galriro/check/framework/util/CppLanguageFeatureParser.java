package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/** Reads language features of C and C++. */
public class CppLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Regular expression of a valid identifier. */
	public static final String VALID_IDENTIFIER_PATTERN = "[A-Za-z_][A-Za-z0-9_]*";

	/** The token types of the primitive types (and their size and sign modifiers). */
	public static final Set<ETokenType> PRIMITIVE_TYPE_TOKENS = EnumSet.of(ETokenType.BOOL, ETokenType.CHAR,
			ETokenType.CHAR16_T, ETokenType.CHAR32_T, ETokenType.WCHAR_T, ETokenType.SHORT, ETokenType.INT,
			ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.SIGNED, ETokenType.UNSIGNED,
			ETokenType.VOID, ETokenType.AUTO);

	/** The token types of modifiers of declarations. */
	private static final Set<ETokenType> MODIFIER_TOKENS = EnumSet.of(ETokenType.CONST, ETokenType.STATIC,
			ETokenType.VOLATILE, ETokenType.EXTERN, ETokenType.REGISTER, ETokenType.INLINE, ETokenType.MUTABLE,
			ETokenType.VIRTUAL, ETokenType.FRIEND, ETokenType.EXPLICIT, ETokenType.TYPEDEF);

	/** The file extensions of C++ (not C) files. */
	private static final Set<String> CPP_EXTENSIONS = Set.of("cpp", "cc", "cxx", "c++", "hpp", "hh", "hxx", "h++",
			"inl", "ipp", "tpp");

	/** Constructor. */
	/* package */ CppLanguageFeatureParser() {
		super(Set.of("std::exception", "exception"));
	}

	/**
	 * Returns whether the file is C++ (not C): by its extension, or for headers
	 * by C++-only keywords or the scope operator in its tokens.
	 */
	public static boolean isCpp(String uniformPath, List<IToken> tokens) {
		String path = uniformPath.toLowerCase(Locale.ROOT);
		int dot = path.lastIndexOf('.');
		String extension = dot < 0 ? "" : path.substring(dot + 1);
		if (CPP_EXTENSIONS.contains(extension)) {
			return true;
		}
		if (extension.equals("c")) {
			return false;
		}
		return TokenStreamUtils.contains(tokens, ETokenType.CLASS, ETokenType.NAMESPACE, ETokenType.TEMPLATE,
				ETokenType.DOUBLE_COLON, ETokenType.PUBLIC, ETokenType.PRIVATE, ETokenType.VIRTUAL,
				ETokenType.OPERATOR, ETokenType.NULLPTR);
	}

	/**
	 * Returns whether the entity declares a constant: {@code const} or {@code constexpr} before the declared name,
	 * with the name not directly following a pointer or reference declarator (a pointer to const is not constant).
	 */
	public boolean isConstant(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		boolean constFound = false;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getText().equals(entity.getName())) {
				boolean pointerOrReference = i > 0 && (tokens.get(i - 1).getType() == ETokenType.MULT
						|| tokens.get(i - 1).getType() == ETokenType.AND);
				return constFound && !pointerOrReference;
			}
			if (token.getType() == ETokenType.CONST || token.getText().equals("constexpr")) {
				constFound = true;
			}
		}
		return constFound;
	}

	/** Returns whether the function or method is declared virtual. */
	public static boolean isVirtual(ShallowEntity entity) {
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.VIRTUAL);
	}

	/** Returns whether the entity is a method of a class (declared in a type or qualified by one). */
	public static boolean isCppMethod(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}
		if (entity.getParent() != null && entity.getParent().getType() == EShallowEntityType.TYPE) {
			return true;
		}
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.DOUBLE_COLON)
				|| entity.getSubtype().startsWith("method") || entity.getSubtype().startsWith("constructor")
				|| entity.getSubtype().startsWith("destructor");
	}

	/** Returns whether the entity is a declaration (prototype) of a function or method. */
	public static boolean isFunctionDeclaration(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD && entity.getSubtype().endsWith("declaration");
	}

	/** Returns whether the entity is a case or default label. */
	public static boolean isCaseOrDefault(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META
				&& ("case".equals(entity.getSubtype()) || "default".equals(entity.getSubtype()));
	}

	/**
	 * Returns whether the entity leaves a switch clause: a break, or a statement
	 * ending the function or program (return, throw, goto, exit, abort).
	 */
	public static boolean isCaseOrDefaultExitStatement(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.STATEMENT || entity.ownStartTokens().isEmpty()) {
			return false;
		}
		String first = entity.ownStartTokens().get(0).getText();
		return first.equals("break") || first.equals("throw") || first.equals("exit") || first.equals("abort")
				|| first.equals("_Exit") || first.equals("quick_exit") || first.equals("return")
				|| first.equals("goto");
	}

	/**
	 * Returns whether the entity leaves a switch clause unconditionally: a break,
	 * return, throw, continue or goto statement, or a call of exit or abort.
	 */
	public static boolean isUnconditionalSwitchExit(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.STATEMENT || entity.ownStartTokens().isEmpty()) {
			return false;
		}
		String first = entity.ownStartTokens().get(0).getText();
		return isCaseOrDefaultExitStatement(entity) || first.equals("return") || first.equals("continue")
				|| first.equals("goto");
	}

	/** Returns whether the function has the return type void (and is no pointer-returning function). */
	public boolean hasVoidReturnType(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		int open = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		if (open < 0) {
			return false;
		}
		List<IToken> head = tokens.subList(0, open);
		return TokenStreamUtils.contains(head, ETokenType.VOID) && !TokenStreamUtils.contains(head, ETokenType.MULT);
	}

	/** Returns the text of the type of a declarator (the tokens before its name, without modifiers). */
	public String getVariableTypeFromTokens(List<IToken> declaratorTokens) {
		return getModifiersAndTypeFromTokens(declaratorTokens).getSecond();
	}

	/**
	 * Splits declaration tokens into the modifiers (const, static, ...) and the
	 * text of the type (the other tokens without the declared name, joined by
	 * blanks); the type is null if there are no type tokens.
	 */
	public Pair<List<IToken>, String> getModifiersAndTypeFromTokens(List<IToken> tokens) {
		List<IToken> modifiers = new ArrayList<>();
		List<IToken> typeTokens = new ArrayList<>();
		IToken name = getVariableNameFromTokens(tokens);
		int end = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
		if (end < 0) {
			end = tokens.size();
		}
		for (IToken token : tokens.subList(0, end)) {
			if (MODIFIER_TOKENS.contains(token.getType())) {
				modifiers.add(token);
			} else if (token != name) {
				typeTokens.add(token);
			}
		}
		if (typeTokens.isEmpty()) {
			return new Pair<>(modifiers, null);
		}
		StringBuilder type = new StringBuilder();
		for (IToken token : typeTokens) {
			if (type.length() > 0) {
				type.append(' ');
			}
			type.append(token.getText());
		}
		return new Pair<>(modifiers, type.toString());
	}

	/**
	 * Splits variable declarations (e.g. the parameters of a function type) at
	 * top-level commas.
	 */
	public List<List<IToken>> splitVariableTokens(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(TokenStreamUtils.splitWithNesting(tokens, ETokenType.COMMA,
				List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LT),
				List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.GT)));
	}

	/**
	 * Returns the type aliases defined in the given tokens ({@code typedef T Name;} and {@code using Name = T;}), from
	 * the alias name to the tokens of the aliased type. Typedefs of function types (with parentheses) are left out.
	 */
	public static Map<String, List<IToken>> getAliasMapping(List<IToken> tokens) {
		Map<String, List<IToken>> aliases = new HashMap<>();
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type != ETokenType.TYPEDEF && type != ETokenType.USING) {
				continue;
			}
			int end = i + 1;
			while (end < tokens.size() && tokens.get(end).getType() != ETokenType.SEMICOLON) {
				end++;
			}
			if (end >= tokens.size()) {
				break;
			}
			List<IToken> declaration = tokens.subList(i + 1, end);
			if (type == ETokenType.USING) {
				if (declaration.size() > 2 && declaration.get(0).getType() == ETokenType.IDENTIFIER
						&& declaration.get(1).getType() == ETokenType.EQ) {
					aliases.put(declaration.get(0).getText(), new ArrayList<>(declaration.subList(2, declaration.size())));
				}
			} else if (declaration.size() > 1
					&& declaration.get(declaration.size() - 1).getType() == ETokenType.IDENTIFIER
					&& !TokenStreamUtils.contains(declaration, ETokenType.LPAREN)) {
				aliases.put(declaration.get(declaration.size() - 1).getText(),
						new ArrayList<>(declaration.subList(0, declaration.size() - 1)));
			}
			i = end;
		}
		return aliases;
	}

	/**
	 * Returns the given tokens with each identifier that names a type alias of the given mapping (see
	 * {@link #getAliasMapping(List)}) replaced by the tokens of the aliased type (resolving aliases of aliases).
	 */
	public static List<IToken> resolveAliases(List<IToken> tokens, Map<String, List<IToken>> aliasMapping) {
		List<IToken> result = new ArrayList<>(tokens.size());
		for (IToken token : tokens) {
			appendResolved(token, aliasMapping, result, new HashSet<>());
		}
		return result;
	}

	/** Appends the token, or the resolved tokens of the alias it names, to the result. */
	private static void appendResolved(IToken token, Map<String, List<IToken>> aliasMapping, List<IToken> result,
			Set<String> aliasesInResolution) {
		List<IToken> aliasedType = aliasMapping.get(token.getText());
		if (token.getType() != ETokenType.IDENTIFIER || aliasedType == null
				|| !aliasesInResolution.add(token.getText())) {
			result.add(token);
			return;
		}
		for (IToken aliasedToken : aliasedType) {
			appendResolved(aliasedToken, aliasMapping, result, aliasesInResolution);
		}
		aliasesInResolution.remove(token.getText());
	}
}

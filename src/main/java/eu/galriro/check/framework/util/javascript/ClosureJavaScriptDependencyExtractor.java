package eu.galriro.check.framework.util.javascript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extracts the dependencies of JavaScript code written for the Google Closure library: a file declares
 * namespaces with {@code goog.provide('a.b')} or {@code goog.module('a.b')} and states the namespaces
 * it needs with {@code goog.require('c.d')} (optionally assigned to a local alias, as in
 * {@code const d = goog.require('c.d')}). The actual dependencies are the required namespaces that the
 * code really uses, by their qualified name or their alias.
 */
public class ClosureJavaScriptDependencyExtractor {

	/** The Closure call declaring a namespace of the classic form. */
	private static final String PROVIDE = "provide";

	/** The Closure call declaring a namespace of the module form. */
	private static final String MODULE = "module";

	/** The Closure call requiring a namespace. */
	private static final String REQUIRE = "require";

	/** Returns the namespaces declared by goog.provide or goog.module in the given top-level entities. */
	public static List<String> getDeclaredNamespaces(List<ShallowEntity> entities) {
		List<IToken> tokens = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			tokens.addAll(entity.includedTokens());
		}
		Set<String> namespaces = new LinkedHashSet<>();
		for (int i = 0; i < tokens.size(); i++) {
			String namespace = closureCallArgument(tokens, i, PROVIDE);
			if (namespace == null) {
				namespace = closureCallArgument(tokens, i, MODULE);
			}
			if (namespace != null) {
				namespaces.add(namespace);
			}
		}
		return new ArrayList<>(namespaces);
	}

	/**
	 * Returns the required namespaces that the code of the file (given by its top-level entities and
	 * its tokens) uses, for each namespace the file declares.
	 */
	public ClosureDependencyResult getActualDependencies(List<ShallowEntity> entities, List<IToken> tokens) {
		ClosureDependencyResult result = new ClosureDependencyResult();
		List<String> declaredNamespaces = getDeclaredNamespaces(entities);
		if (declaredNamespaces.isEmpty()) {
			return result;
		}

		Set<String> requiredNamespaces = new HashSet<>();
		Map<String, String> namespacesByAlias = new HashMap<>();
		Set<Integer> closureCallTokens = new HashSet<>();
		for (int i = 0; i < tokens.size(); i++) {
			String required = closureCallArgument(tokens, i, REQUIRE);
			if (required == null) {
				if (closureCallArgument(tokens, i, PROVIDE) != null || closureCallArgument(tokens, i, MODULE) != null) {
					addRange(closureCallTokens, i, i + 6);
				}
				continue;
			}
			requiredNamespaces.add(required);
			addRange(closureCallTokens, i, i + 6);
			if (i >= 2 && tokens.get(i - 1).getText().equals("=") && isIdentifier(tokens.get(i - 2))) {
				namespacesByAlias.put(tokens.get(i - 2).getText(), required);
				closureCallTokens.add(i - 2);
			}
		}

		for (int i = 0; i < tokens.size(); i++) {
			if (closureCallTokens.contains(i) || !isIdentifier(tokens.get(i))
					|| (i > 0 && tokens.get(i - 1).getType() == ETokenType.DOT)) {
				continue;
			}
			String dependency = namespacesByAlias.get(tokens.get(i).getText());
			if (dependency == null) {
				dependency = longestRequiredPrefix(qualifiedNameAt(tokens, i), requiredNamespaces);
			}
			if (dependency != null) {
				for (String declaredNamespace : declaredNamespaces) {
					result.addDependency(declaredNamespace, dependency, tokens.get(i));
				}
			}
		}
		return result;
	}

	/**
	 * Returns the string argument of the call goog.&lt;function&gt;('...') starting at the index, or null
	 * if there is no such call.
	 */
	private static String closureCallArgument(List<IToken> tokens, int index, String function) {
		if (index + 5 >= tokens.size()) {
			return null;
		}
		if (!tokens.get(index).getText().equals("goog") || tokens.get(index + 1).getType() != ETokenType.DOT
				|| !tokens.get(index + 2).getText().equals(function) || !tokens.get(index + 3).getText().equals("(")
				|| !tokens.get(index + 5).getText().equals(")")) {
			return null;
		}
		String argument = tokens.get(index + 4).getText();
		if (argument.length() < 2 || !isQuote(argument.charAt(0)) || argument.charAt(argument.length() - 1) != argument
				.charAt(0)) {
			return null;
		}
		return argument.substring(1, argument.length() - 1);
	}

	/** Returns whether the character starts a JavaScript string literal. */
	private static boolean isQuote(char character) {
		return character == '\'' || character == '"' || character == '`';
	}

	/** Returns whether the token is an identifier. */
	private static boolean isIdentifier(IToken token) {
		return token.getType() == ETokenType.IDENTIFIER;
	}

	/** Returns the qualified name (identifiers joined by dots) starting at the index. */
	private static String qualifiedNameAt(List<IToken> tokens, int index) {
		StringBuilder name = new StringBuilder(tokens.get(index).getText());
		for (int i = index + 1; i + 1 < tokens.size() && tokens.get(i).getType() == ETokenType.DOT
				&& isIdentifier(tokens.get(i + 1)); i += 2) {
			name.append('.').append(tokens.get(i + 1).getText());
		}
		return name.toString();
	}

	/**
	 * Returns the longest required namespace that equals the qualified name or is a prefix of it
	 * (followed by a dot), or null.
	 */
	private static String longestRequiredPrefix(String qualifiedName, Set<String> requiredNamespaces) {
		String candidate = qualifiedName;
		while (true) {
			if (requiredNamespaces.contains(candidate)) {
				return candidate;
			}
			int lastDot = candidate.lastIndexOf('.');
			if (lastDot < 0) {
				return null;
			}
			candidate = candidate.substring(0, lastDot);
		}
	}

	/** Adds the indices from start (inclusive) to end (exclusive) to the set. */
	private static void addRange(Set<Integer> indices, int start, int end) {
		for (int i = start; i < end; i++) {
			indices.add(i);
		}
	}
}

package eu.galriro.check.framework.preprocessor.abap;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.MacroExpansionToken;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Expands the ABAP macros defined in the file ({@code DEFINE name. ...
 * END-OF-DEFINITION.}): a statement starting with a macro name (also chained,
 * {@code name: a b, c d.}) is replaced by the macro body with the placeholders
 * {@code &1} to {@code &9} replaced by the operands. The definitions stay in
 * the token list; expanded tokens are {@link MacroExpansionToken}s located at
 * the invocation. Macros from other programs (e.g. TRMAC) are not known.
 */
public class AbapPreprocessor implements IPreprocessor {

	/** The maximal nesting of macro expansions. */
	private static final int MAX_DEPTH = 16;

	/** The macro bodies (without comments) by lower-case name. */
	private final Map<String, List<IToken>> macros = new HashMap<>();

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		macros.clear();
		collectDefinitions(tokens);
		if (macros.isEmpty()) {
			return tokens;
		}
		return expand(tokens, new HashSet<>(), 0, null, -1);
	}

	/** Collects the macro definitions. */
	private void collectDefinitions(List<IToken> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.DEFINE) {
				continue;
			}
			int nameIndex = nextCode(tokens, i + 1);
			if (nameIndex >= tokens.size()) {
				return;
			}
			String name = tokens.get(nameIndex).getText().toLowerCase(Locale.ROOT);
			int bodyStart = nextCode(tokens, nameIndex + 1);
			if (bodyStart < tokens.size() && tokens.get(bodyStart).getType() == ETokenType.DOT) {
				bodyStart++;
			}
			List<IToken> body = new ArrayList<>();
			int end = bodyStart;
			while (end < tokens.size() && tokens.get(end).getType() != ETokenType.END_OF_DEFINITION) {
				if (!isComment(tokens.get(end))) {
					body.add(tokens.get(end));
				}
				end++;
			}
			macros.put(name, body);
			i = end;
		}
	}

	/**
	 * Expands the macro invocations in the tokens. Tokens of nested expansions are
	 * located at the given invocation (null at top level).
	 */
	private List<IToken> expand(List<IToken> tokens, Set<String> hidden, int depth, IToken site, int siteEnd) {
		List<IToken> result = new ArrayList<>(tokens.size());
		boolean statementStart = true;
		boolean inDefinition = false;
		int index = 0;
		while (index < tokens.size()) {
			IToken token = tokens.get(index);
			if (isComment(token)) {
				result.add(token);
				index++;
				continue;
			}
			ETokenType type = token.getType();
			if (type == ETokenType.DEFINE) {
				inDefinition = true;
			} else if (type == ETokenType.END_OF_DEFINITION) {
				inDefinition = false;
			}
			String name = token.getText().toLowerCase(Locale.ROOT);
			if (statementStart && !inDefinition && depth < MAX_DEPTH && macros.containsKey(name)
					&& !hidden.contains(name)) {
				int end = statementEnd(tokens, index);
				IToken start = site == null ? token : site;
				int endOffset = site == null ? tokens.get(Math.min(end, tokens.size()) - 1).getEndOffset() : siteEnd;
				List<IToken> expansion = expandInvocation(tokens, index, end, name, start);
				Set<String> innerHidden = new HashSet<>(hidden);
				innerHidden.add(name);
				for (IToken expanded : expand(expansion, innerHidden, depth + 1, start, endOffset)) {
					result.add(expanded instanceof MacroExpansionToken ? expanded
							: new MacroExpansionToken(expanded.getType(), expanded.getText(), start, endOffset, name));
				}
				index = end;
				statementStart = true;
				continue;
			}
			result.add(token);
			statementStart = type == ETokenType.DOT;
			index++;
		}
		return result;
	}

	/** Returns the index after the DOT ending the statement starting at the index. */
	private static int statementEnd(List<IToken> tokens, int index) {
		while (index < tokens.size() && tokens.get(index).getType() != ETokenType.DOT) {
			index++;
		}
		return Math.min(index + 1, tokens.size());
	}

	/** Expands the invocation of the macro in tokens [start, end) (the macro name is at start). */
	private List<IToken> expandInvocation(List<IToken> tokens, int start, int end, String name, IToken site) {
		List<IToken> body = macros.get(name);
		List<List<IToken>> chain = new ArrayList<>();
		List<IToken> operands = new ArrayList<>();
		IToken dot = null;
		for (int i = start + 1; i < end; i++) {
			IToken token = tokens.get(i);
			if (isComment(token)) {
				continue;
			}
			if (token.getType() == ETokenType.COLON && chain.isEmpty() && operands.isEmpty()) {
				continue;
			}
			if (token.getType() == ETokenType.COMMA) {
				chain.add(operands);
				operands = new ArrayList<>();
			} else if (token.getType() == ETokenType.DOT && i == end - 1) {
				dot = token;
			} else {
				operands.add(token);
			}
		}
		chain.add(operands);
		List<IToken> result = new ArrayList<>();
		for (List<IToken> chainOperands : chain) {
			for (int i = 0; i < body.size(); i++) {
				IToken token = body.get(i);
				int placeholder = placeholder(body, i);
				if (placeholder > 0) {
					if (placeholder <= chainOperands.size()) {
						result.add(chainOperands.get(placeholder - 1));
					}
					i++;
				} else {
					result.add(token);
				}
			}
			if (result.isEmpty() || result.get(result.size() - 1).getType() != ETokenType.DOT) {
				IToken anchor = dot != null ? dot : site;
				result.add(anchor.newToken(ETokenType.DOT, anchor.getOffset(), anchor.getEndOffset(), ".",
						anchor.getOriginId()));
			}
		}
		return result;
	}

	/** Returns the placeholder number ({@code &1} to {@code &9}) starting at the index, or 0. */
	private static int placeholder(List<IToken> body, int index) {
		IToken token = body.get(index);
		if (!token.getText().equals("&") || index + 1 >= body.size()) {
			return 0;
		}
		IToken next = body.get(index + 1);
		if (next.getOffset() != token.getEndOffset() || !next.getText().matches("[1-9]")) {
			return 0;
		}
		return next.getText().charAt(0) - '0';
	}

	/** Returns the first index at or after the given one that is no comment. */
	private static int nextCode(List<IToken> tokens, int index) {
		while (index < tokens.size() && isComment(tokens.get(index))) {
			index++;
		}
		return index;
	}

	private static boolean isComment(IToken token) {
		return token.getType().getTokenClass() == ETokenClass.COMMENT;
	}
}

package org.solmerio.engine.index.dependencies.magik;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Extractor for type names. */
public class MagikTypeExtractor implements ITypeExtractor {

	/** Prefix for procedure names to distinguish them from types. */
	public static final String PROCEDURE_PREFIX = "proc:";

	/** Map with type defining procedures mapped to their type argument index. */
	static final Map<String, Integer> TYPE_DEFINING_PROCEDURES = new HashMap<>();

	static {
		// Values are zero-based argument indexes, the type definition extractor selects by them.
		TYPE_DEFINING_PROCEDURES.put("def_slotted_exemplar", 2);
		TYPE_DEFINING_PROCEDURES.put("def_mixin", 1);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> extractTypes(String uniformPath, String content) {
		List<IToken> tokens = clearTokens(ScannerUtils.getTokens(content, ELanguage.MAGIK));

		List<String> types = new ArrayList<>();

		for (int i = 0; i < (tokens.size() - 3); i++) {
			if (isTypeDefinitionAt(tokens, i)) {
				// Token layout name ( : type, so the type name is three tokens on.
				types.add(tokens.get(i + 3).getText());

			} else if (isProcedureDefinitionAt(tokens, i)) {
				// Prefixed so procedures never collide with type names of the same text.
				types.add(PROCEDURE_PREFIX + tokens.get(i).getText());
			}
		}

		return types;
	}

	/** Checks whether the given position contains a type definition */
	static boolean isTypeDefinitionAt(List<IToken> tokens, int index) {
		// Any four tokens of this shape count only if the name is a known defining procedure.
		return TokenStreamUtils.tokenTypesAt(tokens, index, ETokenType.IDENTIFIER, ETokenType.LPAREN,
				ETokenType.COLON, ETokenType.IDENTIFIER)
				&& TYPE_DEFINING_PROCEDURES.containsKey(tokens.get(index).getText());
	}

	/** Checks whether the given position contains a procedure definition */
	private static boolean isProcedureDefinitionAt(List<IToken> tokens, int index) {
		// Matches name << _proc, the assignment form of a procedure definition.
		return TokenStreamUtils.tokenTypesAt(tokens, index, ETokenType.IDENTIFIER, ETokenType.ASSIGN, ETokenType.PROC);
	}

	/** Filters out comments and end of line tokens from a list of tokens */
	static List<IToken> clearTokens(List<IToken> tokens) {
		return CollectionUtils.filter(tokens, MagikTypeExtractor::isNonCommentOrWhitespaceToken);
	}

	/**
	 * Determines if the given token is neither a comment nor an end of line token.
	 * 
	 * @param token
	 *            the token to check
	 * @return false if the token is a comment or end of line, true otherwise.
	 */
	private static boolean isNonCommentOrWhitespaceToken(IToken token) {
		return (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT)
				&& (token.getType() != ETokenType.EOL);
	}
}

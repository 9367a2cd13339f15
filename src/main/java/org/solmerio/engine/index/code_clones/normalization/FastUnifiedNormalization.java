package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Normalizes the tokens of an element into statement units for clone detection, in one pass over the tokens and
 * the same way for all languages. Comments and whitespace are dropped; identifiers become {@code id} and literals
 * the name of their token type, so that clones with renamed identifiers or changed literals are found. A statement
 * ends after a semicolon, a brace or a line end (for line based languages), and also after a dot for ABAP and
 * COBOL. The unit indices are the positions of the units in the returned list.
 */
public final class FastUnifiedNormalization {

	/** Token types after which a statement ends. */
	private static final Set<ETokenType> STATEMENT_END_TYPES = EnumSet.of(ETokenType.SEMICOLON, ETokenType.LBRACE,
			ETokenType.RBRACE, ETokenType.EOL);

	/** Languages whose statements end with a dot. */
	private static final Set<ELanguage> DOT_TERMINATED_LANGUAGES = EnumSet.of(ELanguage.ABAP, ELanguage.COBOL);

	/** Utility class. */
	private FastUnifiedNormalization() {
	}

	/** Returns the normalized statement units of the element. */
	public static List<Unit> getNormalizedUnits(TokenElementInfo element) {
		List<Unit> units = new ArrayList<>();
		boolean dotTerminated = DOT_TERMINATED_LANGUAGES.contains(element.getLanguage());
		boolean caseSensitive = element.getLanguage() == null || element.getLanguage().isCaseSensitive();

		List<IToken> statement = new ArrayList<>();
		for (IToken token : element.getTokens()) {
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass == ETokenClass.COMMENT || tokenClass == ETokenClass.SYNTHETIC) {
				continue;
			}
			if (tokenClass != ETokenClass.WHITESPACE) {
				statement.add(token);
			}
			if (STATEMENT_END_TYPES.contains(token.getType())
					|| (dotTerminated && token.getType() == ETokenType.DOT)) {
				addUnit(units, statement, element.getUniformPath(), caseSensitive);
				statement.clear();
			}
		}
		addUnit(units, statement, element.getUniformPath(), caseSensitive);
		return units;
	}

	/** Adds the unit for the tokens of the statement, if there are any. */
	private static void addUnit(List<Unit> units, List<IToken> statement, String uniformPath,
			boolean caseSensitive) {
		if (statement.isEmpty()) {
			return;
		}
		StringBuilder content = new StringBuilder();
		StringBuilder unnormalizedContent = new StringBuilder();
		for (IToken token : statement) {
			if (content.length() > 0) {
				content.append(' ');
				unnormalizedContent.append(' ');
			}
			content.append(normalize(token, caseSensitive));
			unnormalizedContent.append(token.getText());
		}
		IToken first = statement.get(0);
		IToken last = statement.get(statement.size() - 1);
		units.add(new Unit(first.getOffset(), last.getEndOffset(), uniformPath, content.toString(),
				unnormalizedContent.toString(), units.size()));
	}

	/** Returns the normalized text of the token. */
	private static String normalize(IToken token, boolean caseSensitive) {
		switch (token.getType().getTokenClass()) {
		case IDENTIFIER:
			return "id";
		case LITERAL:
			return token.getType().name();
		default:
			if (caseSensitive) {
				return token.getText();
			}
			return token.getText().toLowerCase(Locale.ROOT);
		}
	}
}

package eu.galriro.check.framework.typetracker.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Extracts declared variables from ABAP declaration statements ({@code DATA},
 * {@code CLASS-DATA}, {@code STATICS}, {@code CONSTANTS}, {@code PARAMETERS},
 * {@code FIELD-SYMBOLS}, chained with colon and commas) and inline
 * declarations ({@code DATA(x) = ...}). The type is the word after
 * {@code TYPE} (or {@code TYPE REF TO}, {@code LIKE}).
 */
public class AbapTypeInfoExtractor implements ITypeInfoExtractor {

	/**
	 * The subtypes of the statements (in processing blocks) that only declare
	 * variables, constants, field symbols or types.
	 */
	public static final Set<String> VARIABLE_DECLARATION_SUBTYPES = Set.of("data", "class-data", "statics",
			"constants", "field-symbols", "types", "ranges");

	/** The declaration keywords (lower case). */
	private static final Set<String> DECLARATIONS = Set.of("data", "class-data", "statics", "constants",
			"parameters", "field-symbols");

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<TypedVariable> result = new ArrayList<>();
		List<IToken> tokens = TokenStreamUtils.removeAtEnd(entity.ownStartTokens(), ETokenType.DOT);
		if (tokens.isEmpty()) {
			return result;
		}
		String keyword = tokens.get(0).getText().toLowerCase(Locale.ROOT);
		if (DECLARATIONS.contains(keyword)
				&& !(tokens.size() > 1 && tokens.get(1).getType() == ETokenType.LPAREN)) {
			int start = tokens.size() > 1 && tokens.get(1).getType() == ETokenType.COLON ? 2 : 1;
			for (List<IToken> declaration : TokenStreamUtils.split(tokens.subList(start, tokens.size()),
					ETokenType.COMMA)) {
				if (!declaration.isEmpty()) {
					result.add(new TypedVariable(declaration.get(0).getText(), typeOf(declaration),
							typeOf(declaration), entity));
				}
			}
			return result;
		}
		// inline declarations: DATA(x) = ... and FIELD-SYMBOL(<x>)
		for (int i = 0; i + 3 < tokens.size(); i++) {
			String text = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if ((text.equals("data") || text.equals("field-symbol")) && tokens.get(i + 1).getType() == ETokenType.LPAREN
					&& tokens.get(i + 3).getType() == ETokenType.RPAREN) {
				result.add(new TypedVariable(tokens.get(i + 2).getText(), "", "", entity));
			}
		}
		return result;
	}

	/** Returns the type name of a declaration: the word after TYPE [REF TO] or LIKE, or "". */
	private static String typeOf(List<IToken> declaration) {
		for (int i = 0; i + 1 < declaration.size(); i++) {
			String text = declaration.get(i).getText().toLowerCase(Locale.ROOT);
			if (text.equals("type") || text.equals("like")) {
				int typeIndex = i + 1;
				while (typeIndex < declaration.size() && Set.of("ref", "to", "table", "of", "standard", "sorted",
						"hashed", "range", "line").contains(declaration.get(typeIndex).getText().toLowerCase(Locale.ROOT))) {
					typeIndex++;
				}
				if (typeIndex < declaration.size()) {
					return declaration.get(typeIndex).getText();
				}
			}
		}
		return "";
	}
}

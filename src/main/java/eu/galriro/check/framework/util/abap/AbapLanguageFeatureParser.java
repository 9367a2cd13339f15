package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Reads language features of ABAP. */
public class AbapLanguageFeatureParser {

	/** The parameter sections of a function call. */
	private static final Set<String> SECTIONS = Set.of("exporting", "importing", "changing", "tables",
			"exceptions", "destination");

	/** Constructor (see {@code LanguageFeatureParser.ABAP}). */
	public AbapLanguageFeatureParser() {
		// stateless
	}

	/** Normalizes the name of a variable or keyword: trimmed, lower case. */
	public static String normalizeVariable(String name) {
		return name.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns whether the token may name a variable: an identifier, or a keyword (ABAP allows most
	 * keywords as names), but no literal, operator or delimiter.
	 */
	public static boolean isPossiblyIdentifier(IToken token) {
		ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
		return tokenClass == ETokenType.ETokenClass.IDENTIFIER || tokenClass == ETokenType.ETokenClass.KEYWORD;
	}

	/**
	 * Returns the function call of a {@code CALL FUNCTION} statement: the
	 * function name, the tokens passed to its exporting parameters and the
	 * return codes of its exceptions; empty for other statements or dynamic
	 * function names.
	 */
	public Optional<FunctionCallInfo> getFunctionCallInfo(ShallowEntity statement) {
		List<IToken> tokens = statement.ownStartTokens();
		if (tokens.size() < 3 || tokens.get(0).getType() != ETokenType.CALL
				|| tokens.get(1).getType() != ETokenType.FUNCTION) {
			return Optional.empty();
		}
		String name = CheckUtils.getUnquotedTextForCharacterLiteral(tokens.get(2));
		if (name == null) {
			return Optional.empty();
		}
		Map<String, IToken> exporting = new HashMap<>();
		Map<String, IToken> exceptions = new HashMap<>();
		String section = "";
		for (int i = 3; i < tokens.size(); i++) {
			String word = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if (SECTIONS.contains(word)) {
				section = word;
			} else if (tokens.get(i).getType() == ETokenType.EQ && i > 3 && i + 1 < tokens.size()) {
				String parameter = tokens.get(i - 1).getText().toLowerCase(Locale.ROOT);
				if (section.equals("exporting")) {
					exporting.put(parameter, tokens.get(i + 1));
				} else if (section.equals("exceptions")) {
					exceptions.put(parameter, tokens.get(i + 1));
				}
			}
		}
		return Optional.of(new FunctionCallInfo(name, exporting, exceptions));
	}

	/** The parameter sections of a method declaration (lower case). */
	private static final Set<String> METHOD_PARAMETER_SECTIONS = Set.of("importing", "exporting", "changing",
			"returning", "tables", "using");

	/** The words that end the parameters of a method declaration (lower case). */
	private static final Set<String> METHOD_PARAMETERS_END = Set.of("raising", "exceptions");

	/**
	 * Returns the parameters of a method declaration ({@code METHODS m
	 * IMPORTING a TYPE t ... RETURNING VALUE(r) TYPE t.}) in the given tokens
	 * of the method entity, with the type named after {@code TYPE [REF TO]} or
	 * {@code LIKE} (empty if none). Parameters passed by {@code VALUE(...)} or
	 * {@code REFERENCE(...)} are named by the word in the parentheses; a leading
	 * {@code !} (escaped name) is removed.
	 */
	public List<TypedVariable> getTypeInfoForMethodParameters(
			ShallowEntity method, List<IToken> tokens) {
		List<TypedVariable> result = new ArrayList<>();
		boolean inSection = false;
		IToken sectionToken = null;
		for (int i = 0; i < tokens.size(); i++) {
			String word = normalizeVariable(tokens.get(i).getText());
			if (tokens.get(i).getType() == ETokenType.DOT || METHOD_PARAMETERS_END.contains(word)) {
				break;
			}
			if (METHOD_PARAMETER_SECTIONS.contains(word)) {
				inSection = true;
				sectionToken = tokens.get(i);
				continue;
			}
			if (!inSection) {
				continue;
			}
			String name = null;
			int next = i + 1;
			if ((word.equals("value") || word.equals("reference")) && i + 3 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.LPAREN
					&& tokens.get(i + 3).getType() == ETokenType.RPAREN) {
				name = tokens.get(i + 2).getText();
				next = i + 4;
			} else if (next < tokens.size() && Set.of("type", "like")
					.contains(normalizeVariable(tokens.get(next).getText()))) {
				name = tokens.get(i).getText();
			}
			if (name == null) {
				continue;
			}
			String type = "";
			if (next < tokens.size() && Set.of("type", "like").contains(normalizeVariable(tokens.get(next).getText()))) {
				int typeIndex = next + 1;
				// ANY and TABLE are skipped only where a type name follows (ANY TABLE, TABLE OF); else they are the type
				while (typeIndex < tokens.size() && (Set.of("ref", "to", "of", "standard", "sorted", "hashed",
						"range", "line").contains(normalizeVariable(tokens.get(typeIndex).getText()))
						|| normalizeVariable(tokens.get(typeIndex).getText()).equals("any") && typeIndex + 1 < tokens.size()
								&& normalizeVariable(tokens.get(typeIndex + 1).getText()).equals("table")
						|| normalizeVariable(tokens.get(typeIndex).getText()).equals("table") && typeIndex + 1 < tokens.size()
								&& normalizeVariable(tokens.get(typeIndex + 1).getText()).equals("of"))
						&& typeIndex + 1 < tokens.size() && tokens.get(typeIndex + 1).getType() != ETokenType.DOT) {
					typeIndex++;
				}
				if (typeIndex < tokens.size() && tokens.get(typeIndex).getType() != ETokenType.DOT) {
					type = tokens.get(typeIndex).getText();
					next = typeIndex + 1;
				}
			}
			if (name.startsWith("!")) {
				name = name.substring(1);
			}
			result.add(new TypedVariable(name, type, List.of(sectionToken),
					method));
			i = next - 1;
		}
		return result;
	}
}

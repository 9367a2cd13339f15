package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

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
}

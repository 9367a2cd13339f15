package eu.galriro.check.framework.preprocessor.c;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A macro provider that holds the definitions parsed from {@code #define} directives. */
public class ParsedMacroProvider implements IMacroProvider {

	/** The definitions by name. */
	private final Map<String, MacroDefinition> definitions = new LinkedHashMap<>();

	@Override
	public MacroDefinition getDefinition(String macroName) {
		return definitions.get(macroName);
	}

	@Override
	public void define(MacroDefinition definition) {
		definitions.put(definition.macroName, definition);
	}

	@Override
	public void undefine(String macroName) {
		definitions.remove(macroName);
	}

	/** Returns the definitions by name. */
	public Map<String, MacroDefinition> getDefinitions() {
		return Collections.unmodifiableMap(definitions);
	}
}

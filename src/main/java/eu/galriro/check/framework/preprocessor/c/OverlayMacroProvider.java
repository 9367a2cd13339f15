package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A macro provider that records definitions and removals on top of a base
 * provider, which it leaves unchanged.
 */
public class OverlayMacroProvider implements IMacroProvider {

	/** The base provider. */
	private final IMacroProvider base;

	/** The definitions made on this overlay. */
	private final Map<String, MacroDefinition> definitions = new HashMap<>();

	/** The macros undefined on this overlay (and not redefined since). */
	private final Set<String> undefined = new HashSet<>();

	/** Constructor. */
	public OverlayMacroProvider(IMacroProvider base) {
		this.base = base;
	}

	@Override
	public MacroDefinition getDefinition(String macroName) {
		MacroDefinition definition = definitions.get(macroName);
		if (definition != null) {
			return definition;
		}
		if (undefined.contains(macroName)) {
			return null;
		}
		return base.getDefinition(macroName);
	}

	@Override
	public void define(MacroDefinition definition) {
		undefined.remove(definition.macroName);
		definitions.put(definition.macroName, definition);
	}

	/**
	 * Defines a macro given as in a {@code -D} option: the name (possibly with a
	 * parameter list, e.g. {@code F(x)}) and the replacement text (may be null or
	 * empty).
	 */
	public void define(String nameAndParameters, String value) {
		String directive = "#define " + nameAndParameters + " " + (value == null ? "" : value);
		MacroDefinition definition = MacroHandlingCPreprocessorBase.parseDefine(directive, ELanguage.CPP,
				"macro definition");
		if (definition != null) {
			define(definition);
		}
	}

	@Override
	public void undefine(String macroName) {
		definitions.remove(macroName);
		undefined.add(macroName);
	}
}

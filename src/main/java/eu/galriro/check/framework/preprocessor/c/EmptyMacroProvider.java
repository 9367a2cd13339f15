package eu.galriro.check.framework.preprocessor.c;

/** A macro provider without macros; definitions made on it are ignored (use it as the base of an {@link OverlayMacroProvider}). */
public class EmptyMacroProvider implements IMacroProvider {

	@Override
	public MacroDefinition getDefinition(String macroName) {
		return null;
	}

	@Override
	public void define(MacroDefinition definition) {
		// ignored
	}

	@Override
	public void undefine(String macroName) {
		// ignored
	}
}

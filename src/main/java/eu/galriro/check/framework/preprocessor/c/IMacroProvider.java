package eu.galriro.check.framework.preprocessor.c;

/** Provides (and records) the macro definitions seen by a {@link CPreprocessor}. */
public interface IMacroProvider {

	/** Returns the definition of the macro, or null if it is not defined. */
	MacroDefinition getDefinition(String macroName);

	/** Returns whether the macro is defined. */
	default boolean isDefined(String macroName) {
		return getDefinition(macroName) != null;
	}

	/** Defines (or redefines) a macro. */
	void define(MacroDefinition definition);

	/** Removes a macro definition ({@code #undef}). */
	void undefine(String macroName);
}

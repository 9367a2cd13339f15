package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * A preprocessor turns the tokens of a file into the tokens the compiler sees
 * (macros expanded, inactive conditional code removed). Tokens produced by a
 * macro expansion are {@link MacroExpansionToken}s located at the macro
 * invocation.
 */
public interface IPreprocessor {

	/** Preprocesses the tokens of the file with the given uniform path. */
	List<IToken> preprocess(String uniformPath, List<IToken> tokens);
}

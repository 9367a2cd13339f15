package eu.galriro.check.framework.core.phase;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * A class implementing {@link ITokenElementContext} provides data on a particular element (e.g. file) to be
 * checked.
 */
public interface ITokenElementContext {

	/** Returns the language that is analyzed. */
	ELanguage getLanguage();

	/**
	 * Returns a uniform path of the file/analyzable element.
	 */
	String getUniformPath();

	/**
	 * Returns the tokens of this context for the given code view option.
	 */
	List<IToken> getTokens(ECodeViewOption codeViewOption) throws CheckException;

	/**
	 * Returns the text content of this context for the given text view option.
	 */
	String getTextContent(ECodeViewOption.ETextViewOption textViewOption) throws CheckException;

	/**
	 * Returns the root shallow entity of this context
	 */
	ShallowEntity getRootEntity(ECodeViewOption codeViewOption) throws CheckException;

	/**
	 * Returns the ASTs of this context
	 */
	List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption codeViewOption) throws CheckException;

	/**
	 * Returns the logger of this context
	 */
	ILogger getLogger();

	/**
	 * Returns the current {@link ITypeResolution} for the given {@link ECodeViewOption}.
	 */
	ITypeResolution getTypeResolution(ECodeViewOption codeViewOption) throws CheckException;

	/**
	 * Returns the clang translation unit of this context.
	 */
	ClangTranslationUnitWrapper getClangTranslationUnitWrapper();

	/**
	 * Returns the local preprocessed tokens, uses the given tokens. If no local preprocessor exists for the
	 * language, the given tokens are returned unchanged.
	 */
	default List<IToken> calculateLocalPreprocessedTokens(List<IToken> tokens) {
		// A preprocessor is requested from the factory on every call, and none is cached here.
		Optional<IPreprocessor> preprocessor = PreprocessorFactory.createLocalPreprocessor(getLanguage());
		if (preprocessor.isPresent()) {
			// The uniform path is handed to the preprocessor together with the tokens.
			return preprocessor.get().preprocess(getUniformPath(), tokens);
		}
		// Returns the same list instance it was given, not a copy, so changes to it affect the
		// caller's list.
		return tokens;
	}

}

package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ITypeTracker;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.util.clang.ClangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;

/**
 * Base class for processors that fill a {@link TokenElementContext} with the
 * syntax trees and type resolutions of an element.
 */

public abstract class CheckProcessorBase extends ContentIndexInputProcessorBase {

	/** Create the unfiltered token list and abstract syntax tree. */
	protected static void createUnfilteredAbstractSyntaxTree(TokenElementContext context)
			throws SolmeRioException {
		if (context.hasAbstractSyntaxTree(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT)) {
			// we already created it, so we might skip this step
			return;
		}

		ELanguage elementLanguage = context.getLanguage();

		try {
			// The unfiltered tokens are stored as scanned, before any preprocessing.
			List<IToken> unfilteredTokens = ScannerUtils.getTokens(
					context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT),
					elementLanguage);
			// store the unfiltered tokens as requested
			context.setUnfilteredTokens(unfilteredTokens);

			// preprocess the token list
			Optional<IPreprocessor> preprocessor = PreprocessorFactory.createLocalPreprocessor(elementLanguage);
			// Without a local preprocessor the parser sees the scanned tokens unchanged.
			List<IToken> preprocessedTokens = unfilteredTokens;
			if (preprocessor.isPresent()) {
				// The preprocessor gets a copy, so the stored unfiltered token list is not the
				// list it receives.
				preprocessedTokens = preprocessor.get().preprocess(context.getUniformPath(),
						new ArrayList<IToken>(unfilteredTokens));
			}

			List<ShallowEntity> unfilteredAbstractSyntaxTree = ShallowParserFactory
					.createParser(elementLanguage)
					.parseTopLevel(preprocessedTokens);

			// store the unfiltered abstract syntax tree
			context.setUnfilteredAbstractSyntaxTree(unfilteredAbstractSyntaxTree);
		} catch (ShallowParserException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Create the filtered abstract syntax tree. No preprocessing will be applied. */
	protected static void createFilteredAbstractSyntaxTree(TokenElementContext context) {
		if (context.hasAbstractSyntaxTree(ECodeViewOption.ETextViewOption.FILTERED_CONTENT)) {
			// we already created it, so we might skip this step
			return;
		}

		// filtered code entities and filtered abstract syntax tree
		List<ShallowEntity> abstractSyntaxTree = context.getTokenElement().getShallowEntitiesWithoutPreprocessorTokens();
		// Nothing is set in this case, so a later call looks for the tree again.
		if (abstractSyntaxTree == null) {
			// no syntax tree available for this element
			return;
		}

		context.setAbstractSyntaxTree(abstractSyntaxTree);
	}

	/**
	 * Creates the type resolutions for the current element. The needed
	 * abstract syntax trees are created first if not present yet.
	 */
	protected void createTypeTracking(TokenElementContext context)
			throws SolmeRioException {
		// Both trees are built first because the type resolutions below read them.
		createUnfilteredAbstractSyntaxTree(context);
		createFilteredAbstractSyntaxTree(context);

		ELanguage language = context.getTokenElement().getLanguage();
		// For unsupported languages no type resolution is set at all.
		if (!TypeTrackerFactory.supportsLanguage(language)) {
			return;
		}

		ITypeTracker tracker = TypeTrackerFactory.createTypeTracker(language);
		ITypeResolution typeResolution = tracker.createTypeResolution(
				context.getAbstractSyntaxTree(ECodeViewOption.FILTERED), getLogger());
		context.setTypeResolution(typeResolution);

		ITypeResolution unfilteredTypeResolution = tracker.createTypeResolution(
				context.getAbstractSyntaxTree(ECodeViewOption.UNFILTERED_PREPROCESSED), getLogger());
		context.setUnfilteredTypeResolution(unfilteredTypeResolution);

		// languages with a preprocessor get a separate resolution of the
		// preprocessed filtered view
		if (PreprocessorUtils.hasPreprocessor(context.getLanguage())) {
			context.setPreprocessedFilteredTypeResolution(
					tracker.createTypeResolution(
							context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED), getLogger()));
		} else {
			// Without a preprocessor the filtered resolution object is reused for the preprocessed
			// filtered view.
			context.setPreprocessedFilteredTypeResolution(typeResolution);
		}
	}

	/**
	 * Creates the clang translation unit of the element if clang parses its language, and the unfiltered tokens (with
	 * their syntax tree) by which the checks tell C from C++.
	 */
	protected static void createClangTranslationUnit(TokenElementContext context) throws SolmeRioException {
		createUnfilteredAbstractSyntaxTree(context);
		if (ClangUtils.CLANG_ENABLED_LANGUAGES.contains(context.getLanguage())) {
			context.ensureClangTranslationUnitWrapperInitialized();
		}
	}
}

package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Detailed information about an element on a token basis.
 */
@ExportToJavaScript
public class TokenElementInfo extends BasicTokenElementInfo {

	/**
	 * Constructor.
	 */
	public TokenElementInfo(String uniformPath, ELanguage language, String rawText, List<Deletion> filterDeletions,
			Collection<TokenElementDetailBase> details, List<IToken> preprocessedTokens,
			List<ShallowEntity> shallowEntities) {
		super(uniformPath, language, false, rawText, filterDeletions, details);
		this.preprocessedTokens = preprocessedTokens;
		this.shallowEntities = shallowEntities;
	}

	/** Copy constructor. */
	protected TokenElementInfo(TokenElementInfo other) {
		super(other);
		// The lazily computed tokens and the token lists are shared with the source object, not
		// copied.
		this.tokens = other.tokens;
		this.preprocessedTokens = other.preprocessedTokens;
		this.shallowEntities = other.shallowEntities;
	}

	/** Version id for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Lazily determined list of tokens for this file. For languages without preprocessor these are the preprocessed
	 * tokens, otherwise they are recomputed from the filtered text.
	 */
	@XStreamOmitField
	@JsonIgnore
	private List<IToken> tokens = null;

	/**
	 * The tokens after preprocessing, as passed on construction. For languages without preprocessor these are the
	 * plain tokens.
	 */
	@XStreamOmitField
	@JsonIgnore
	private final List<IToken> preprocessedTokens;

	/** List of shallow entities for this file, <code>null</code> if the language has no shallow parser. */
	@XStreamOmitField
	@JsonIgnore
	private final List<ShallowEntity> shallowEntities;

	/**
	 * List of shallow entities without tokens from preprocessor instructions. Computed lazily for the first call of
	 * {@link #getShallowEntitiesWithoutPreprocessorTokens()}.
	 */
	@XStreamOmitField
	@JsonIgnore
	private UnmodifiableList<ShallowEntity> shallowEntitiesWithoutPreprocessorTokens = null;

	/**
	 * Creates the info object with local preprocessing and shallow parsing, without filter deletions and details.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String content) {
		return createWithLocalPreprocessing(uniformPath, language, content, Collections.emptyList(),
				Collections.emptyList());
	}

	/**
	 * Creates the info object with local preprocessing and shallow parsing, without details.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
			String content, List<Deletion> filterDeletions) {
		return createWithLocalPreprocessing(uniformPath.toString(), language, content, filterDeletions,
				Collections.emptyList());
	}

	/**
	 * Creates the info object. The text is filtered, scanned, preprocessed locally if the language has a
	 * preprocessor, and shallow parsed if the language is supported.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPathAsString, ELanguage language,
			String text, List<Deletion> filterDeletions, Collection<TokenElementDetailBase> tokenElementDetails) {

		// The deletions are copied into a new list before being given to the transformer.
		StringOffsetTransformer transformer = new StringOffsetTransformer(new ArrayList<>(filterDeletions));
		String filteredText = transformer.filterString(text);
		List<IToken> tokens = ScannerUtils.getTokens(filteredText, language, uniformPathAsString);

		// For languages with a preprocessor the stored token list is the preprocessed one, and the
		// shallow parser below runs on those tokens.
		if (PreprocessorUtils.hasPreprocessor(language)) {
			IPreprocessor preprocessor = PreprocessorFactory
					.createLocalPreprocessor(language).get();
			tokens = preprocessor.preprocess(uniformPathAsString, tokens);
		}

		List<ShallowEntity> shallowEntities;
		if (ShallowParserFactory.supportsLanguage(language)) {
			try {
				shallowEntities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				// Only reached if a parser for a language that passed supportsLanguage still
				// fails.
				throw new AssertionError("Can not happend as we checked for the language before!");
			}
		} else {
			// A null entity list is what makes both shallow entity getters return null for this
			// language.
			shallowEntities = null;
		}

		return new TokenElementInfo(uniformPathAsString, language, text, filterDeletions, tokenElementDetails, tokens,
				shallowEntities);
	}

	/**
	 * List of tokens for this file. For languages without preprocessor these are the preprocessed tokens; otherwise
	 * they are recomputed once from the filtered text.
	 */
	public UnmodifiableList<IToken> getTokens() {
		// Without a preprocessor the stored tokens already come from the filtered text, so no
		// rescan is needed; this branch assigns them again on every call.
		if (!PreprocessorUtils.hasPreprocessor(getLanguage())) {
			tokens = this.preprocessedTokens;
		} else if (tokens == null) {
			StringOffsetTransformer transformer = new StringOffsetTransformer(filterDeletions);
			String filteredText = transformer.filterString(getText());

			tokens = ScannerUtils.getTokens(filteredText, language, uniformPath);
		}
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/**
	 * Calculates the number of lines of the text of this element.
	 */
	public int calculateNumberOfLines() {
		return StringUtils.countLines(text);
	}

	/**
	 * Recompute the tokens for the unfiltered text without preprocessing. This allows access to the tokens even if
	 * the filter has filtered out too much.
	 */
	public List<IToken> getRawTokens() {
		return ScannerUtils.getTokens(getText(), language, getUniformPath());
	}

	/**
	 * Returns the preprocessed token list.
	 */
	public List<IToken> getPreprocessedTokens() {
		return CollectionUtils.asUnmodifiable(preprocessedTokens);
	}

    /**
     * List of shallow entities for this file without tokens and trees of
     * preprocessor instructions. If languages do not have a preprocessor then
     * the return value is a clone of
     * {@link #getShallowEntitiesWithPreprocessorTokens()}. For languages with
     * preprocessors, the return value excludes all tokens (and trees) of
     * preprocessor instructions, in order to simulate that the language
     * preprocessor was fully executed.
     */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}
		// The cached result is reused, so the clone and filter work happens only once per object.
		if (shallowEntitiesWithoutPreprocessorTokens != null) {
			// already computed
			return shallowEntitiesWithoutPreprocessorTokens;
		}
		if (PreprocessorUtils.hasPreprocessor(language)) {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(filterCPreprocessorTokens(shallowEntities));
		} else {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(cloneShallowEntities(shallowEntities));
		}
		return shallowEntitiesWithoutPreprocessorTokens;
	}

	/**
	 * List of shallow entities for this file including all preprocessor tokens and trees of preprocessor instructions.
	 * Unlike {@link #getShallowEntitiesWithoutPreprocessorTokens()}, trees for preprocessor directives are retained.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(shallowEntities);
	}

	/**
	 * Removes all preprocessor tokens and trees from the given shallow entities and returns the cloned shallow
	 * entities.
	 */
	private static List<ShallowEntity> filterCPreprocessorTokens(List<ShallowEntity> shallowEntities) {
		// An empty list is returned as is, since there is nothing to clone or filter.
		if (shallowEntities.isEmpty()) {
			return shallowEntities;
		}

		List<ShallowEntity> clonedShallowEntities = cloneShallowEntities(shallowEntities);
		// Filtering runs on the clones so that the shared entity tree stays unchanged for
		// getShallowEntitiesWithPreprocessorTokens.
		CPreprocessor.removePreprocessorTokens(clonedShallowEntities);
		return clonedShallowEntities;
	}

	/** Deep clones the entities, sharing a single copy of the token list instead of cloning the tokens. */
	/* package */ static List<ShallowEntity> cloneShallowEntities(List<ShallowEntity> shallowEntities) {
		// Any entity serves as the source of the token list, so all entities are expected to share
		// one token list.
		ShallowEntity anyShallowEntity = CollectionUtils.getAny(shallowEntities);
		List<IToken> clonedTokens;
		// For an empty input no token list exists, and null is passed on to the clone step.
		if (anyShallowEntity == null) {
			clonedTokens = null;
		} else {
			clonedTokens = new ArrayList<>(anyShallowEntity.getAllTokens());
		}
		return CollectionUtils.map(shallowEntities, yetAnother -> yetAnother
				.deepCloneWithoutCloningTokens(clonedTokens));
	}

	/**
	 * Recompute the shallow entities for the raw input, which is not preprocessed.
	 */
	public List<ShallowEntity> getRawShallowEntities() {
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return null;
		}
		try {
			return ShallowParserFactory
					.createParser(language)
					.parseTopLevel(
							getRawTokens());
		} catch (ShallowParserException e) {
			// This can never happen, as we checked for the language before!
			throw new AssertionError("Impossible, as we checked for language " + language + " before!", e);
		}
	}

	/**
	 * True if the whole text from this index element was filtered out and is thus not analyzed.
	 */
	public boolean isFilteredCompletely() {
		// Counts as fully filtered only when there is exactly one deletion spanning the whole
		// text, e.g. start 0 and end 120 for a 120-character text; several adjacent deletions
		// covering the same range do not count.
		return filterDeletions.size() == 1 && text != null
				&& filterDeletions.get(0).getStartOffset() == 0
				&& filterDeletions.get(0).getEndOffset() == text.length();
	}
}

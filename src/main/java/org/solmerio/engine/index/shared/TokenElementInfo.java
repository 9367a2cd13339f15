package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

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
 * The partial information required for a token element to support indexing
 * and returning details without access to the file system.
 * <p>
 * Beware: After {@link #filterDeletions} have been set, getText() still returns
 * the unfiltered text.
 * <p>
 * The element distinguishes between preprocessed and non-preprocessed token
 * handling:
 * <ul>
 * <li>The shallow entities are always those parsed from the preprocessed token
 * list.</li>
 * <li>getTokens() returns the filtered, non-preprocessed tokens for languages
 * that are preprocessed and otherwise the stored tokens.</li>
 * <li>getPreprocessedTokens(), getRawTokens() and the shallow entity getters
 * give access to the other token lists and entities where necessary.</li>
 * </ul>
 */
@ExportToJavaScript
public class TokenElementInfo extends BasicTokenElementInfo {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * List of tokens to provide them to details. Note that this field is
	 * omitted in serialization.
	 * <p>
	 * This is lazily initialized in {@link #getTokens()}.
	 */
	@XStreamOmitField
	@JsonIgnore
	private List<IToken> tokens = null;

    /**
     * Tokens after preprocessing. Note that this field is omitted in
     * serialization. See the class description above for details about the
     * token lists.
     * <p>
     * For languages without a preprocessor these are the tokens scanned from
     * the filtered text.
     */
    @XStreamOmitField
    @JsonIgnore
    private final List<IToken> preprocessedTokens;

    /**
     * List of top level shallow entities. Note that this field is omitted in
     * serialization. See the class description above for details about the
     * token lists.
     * <p>
     * For languages not supported by the shallow parser this will be null.
     */
    @XStreamOmitField
    @JsonIgnore
    private final List<ShallowEntity> shallowEntities;

    /**
     * Cache for the "shallow entities without preprocessor tokens" list.
     * Computed lazily on first access depending on the language.
     */

    @XStreamOmitField
    @JsonIgnore
    private UnmodifiableList<ShallowEntity> shallowEntitiesWithoutPreprocessorTokens = null;

    /** Constructor. */
    public TokenElementInfo(String uniformPath, ELanguage language, String rawText, List<Deletion> filterDeletions,
            Collection<TokenElementDetailBase> details, List<IToken> preprocessedTokens,
            List<ShallowEntity> shallowEntities) {
        // The raw text is stored unfiltered, and the passed tokens are kept as the preprocessed
        // list. The non-preprocessed tokens stay null until getTokens() builds them.
        super(uniformPath, language, rawText, filterDeletions, details);
        this.preprocessedTokens = preprocessedTokens;
        this.shallowEntities = shallowEntities;
    }

    /** Copy constructor. */
    protected TokenElementInfo(TokenElementInfo other) {
        super(other);
        // The token lists and entities are shared with the other instance, not copied. The cached
        // entity list is not taken over, so a copy rebuilds it on first access.
        this.tokens = other.tokens;

        this.preprocessedTokens = other.preprocessedTokens;
        this.shallowEntities = other.shallowEntities;
    }

	/**
	 * Factory method for cases where we can do everything locally. We create
	 * the tokens using the {@link ScannerUtils}. Also it automatically runs the
	 * local preprocessor for languages that have one. Furthermore we run the
	 * ShallowParser and store the entities here, so they can be used by the
	 * Engine.
	 */
    public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language,
            String content) {
        // No deletions and no details are passed, so the filtered text is identical to the
        // content.
        return createWithLocalPreprocessing(uniformPath, language, content, Collections.emptyList(),
                Collections.emptyList());
    }

    /**
     * Factory method for cases where we can do everything locally. We create
     * the tokens using the {@link ScannerUtils}. Also it automatically runs the
     * local preprocessor for languages that have one. Furthermore we run the
     * ShallowParser and store the entities here, so they can be used by the
     * Engine.
     */
    public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
            String content, List<Deletion> filterDeletions) {
        // The uniform path is passed on in its string form; no details are attached.
        return createWithLocalPreprocessing(uniformPath.toString(), language, content, filterDeletions,
                Collections.emptyList());
    }

    /**
     * Factory for creating element infos where the text is local and parts of
     * it are filtered by the given deletions.
     */
    public static TokenElementInfo createWithLocalPreprocessing(String uniformPathAsString, ELanguage language,
            String text, List<Deletion> filterDeletions, Collection<TokenElementDetailBase> tokenElementDetails) {

        // apply the filter deletions to the text
        StringOffsetTransformer transformer = new StringOffsetTransformer(new ArrayList<Deletion>(filterDeletions));
        // Token offsets refer to this filtered text, while the constructor receives the unfiltered
        // text.
        String filteredText = transformer.filterString(text);

        // compute the tokens (and possibly preprocess them)
        List<IToken> tokens = ScannerUtils.getTokens(filteredText, language, uniformPathAsString);

        // For preprocessed languages, the tokens variable is replaced by the preprocessed tokens.
        // Only those are stored; getTokens() later rescans the non-preprocessed ones.
        if (PreprocessorUtils.hasPreprocessor(language)) {
            tokens = PreprocessorFactory.createLocalPreprocessor(language).get()
                    .preprocess(uniformPathAsString, tokens);
        }

        // The entities are parsed from the same list that is stored as preprocessedTokens, so both
        // always match.
        List<ShallowEntity> shallowEntities;
        if (ShallowParserFactory.supportsLanguage(language)) {
            try {
                shallowEntities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
            } catch (ShallowParserException e) {
                // The language was checked just above, so this is not expected to be reached. The
                // checked exception is turned into an unchecked error.
                throw new AssertionError("Can not happend as we checked for the language before!");
            }
        } else {
            // Null marks a language without a shallow parser; every entity getter passes it on as
            // null.
            shallowEntities = null;
        }

        // create and return TokenElementInfo
        return new TokenElementInfo(uniformPathAsString, language, text, filterDeletions, tokenElementDetails, tokens,
                shallowEntities);
    }

    /**
     * Returns the tokens of this element.
     * <p>
     * Beware: This does not influence getPreprocessedTokens()!
     * 
     * @return for languages with a preprocessor the (not preprocessed) tokens
     *         scanned from the filtered text, else the stored tokens
     */
    public UnmodifiableList<IToken> getTokens() {
        // This is checked on every call, so for languages without a preprocessor the field is
        // reassigned to the stored list each time.
        if (!PreprocessorUtils.hasPreprocessor(getLanguage())) {
            /*
             * Without a preprocessor the stored tokens were not modified, so
             * they can be used directly.
             */
            tokens = preprocessedTokens;
        } else {
            /*
             * Compute the non-preprocessed tokens if not already done.
             */
            if (tokens == null) {
                StringOffsetTransformer transformer = new StringOffsetTransformer(filterDeletions);
                // getText() is unfiltered, so the deletions are applied again, as in the factory.
                // This keeps the offsets consistent with preprocessedTokens.
                String filteredText = transformer.filterString(getText());

                // compute the tokens
                tokens = ScannerUtils.getTokens(filteredText, language, uniformPath);
            }
        }
        // Only a read-only view is handed out, so callers cannot alter the cached list.
        return CollectionUtils.asUnmodifiable(tokens);
    }

    /** Calculates the total number of lines. */
    public int calculateNumberOfLines() {
        // Lines are counted on the unfiltered text, including filtered regions.
        return StringUtils.countLines(text);
    }

    /**
     * Returns a list of raw tokens, which are scanned from the unfiltered text.
     * 
     * @return See description above
     */
    public List<IToken> getRawTokens() {
        // Not cached: the text is rescanned on every call. Offsets refer to the unfiltered text
        // and differ from getTokens() whenever deletions exist.
        return ScannerUtils.getTokens(getText(), language, getUniformPath());
    }

    /** @return See {@link #preprocessedTokens}. */
    public List<IToken> getPreprocessedTokens() {
        return CollectionUtils.asUnmodifiable(preprocessedTokens);
    }

    /**
     * For languages with a preprocessor, we filter all preprocessor tokens,
     * else we return the cloned list. Always clones the entities. The result is
     * cached.
     * 
     * @return Cloned list of entities with (optionally) preprocessor tokens
     *         removed, else null if there is no parser for the language.
     */
    public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
        // Unsupported languages yield null rather than an empty list.
        if (shallowEntities == null) {
            return null;
        }

        // Computed at most once per instance; later calls return the same list.
        if (shallowEntitiesWithoutPreprocessorTokens != null) {
            return shallowEntitiesWithoutPreprocessorTokens;
        }

        // Only preprocessed languages have preprocessor tokens removed, and that is done on
        // clones.
        if (PreprocessorUtils.hasPreprocessor(language)) {
            shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
                    .asUnmodifiable(filterCPreprocessorTokens(shallowEntities));
        } else {
            // Entities are cloned here too, so callers get independent entities for every
            // language.
            shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
                    .asUnmodifiable(cloneShallowEntities(shallowEntities));
        }

        return shallowEntitiesWithoutPreprocessorTokens;
    }

    /**
     * Returns the stored shallow entities, which contain the preprocessor
     * tokens. The entities are not cloned.
     * 
     * @return List of entities with preprocessor tokens, or null if there is no
     *         parser for the language.
     */
    public UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
        if (shallowEntities == null) {
            return null;
        }
        // The list is wrapped, but the entities are the stored instances and changes to them are
        // visible to all users.
        return CollectionUtils.asUnmodifiable(shallowEntities);
    }

    /**
     * After cloning the top level entities, this removes all preprocessor
     * tokens. Cloning entities must be done otherwise they will remove tokens
     * from the underlying token list.
     * 
     * @param entities
     *            the list of shallow entities. Can be empty, in which case it
     *            is returned as is.
     * @return a cloned list of shallow entities without the preprocessor
     *         tokens. The returned list may safely be modified and removing
     *         preprocessor tokens will leave the original entities and tokens
     *         untouched.
     */
    private static List<ShallowEntity> filterCPreprocessorTokens(List<ShallowEntity> entities) {
        // An empty input is returned as the same list object, without cloning.
        if (entities.isEmpty()) {
            return entities;
        }

        // Removal works on the clones and their one copied token list, so the stored entities and
        // tokens stay unchanged.
        List<ShallowEntity> clonedEntities = cloneShallowEntities(entities);
        // we filter all preprocessor tokens
        CPreprocessor.removePreprocessorTokens(clonedEntities);
        return clonedEntities;
    }

    /**
     * Deep-clones the given list of {@link ShallowEntity}. This is a deep
     * clone, except that all clones share a single copy of the original token
     * list.
     * 
     * @param entities
     *            the list of shallow entities
     * @return a cloned list of shallow entities.
     */
    static List<ShallowEntity> cloneShallowEntities(List<ShallowEntity> entities) {

        // Only one token list must be cloned.
        ShallowEntity anyShallowEntity = CollectionUtils.getAny(entities);
        // For an empty list no entity is found, no token list is copied, and the mapping below
        // yields an empty list.
        List<IToken> clonedTokens;
        if (anyShallowEntity == null) {
            clonedTokens = null;
        } else {
            // The token list is copied from a single entity and shared by all clones. This assumes
            // all top-level entities refer to the same token list.
            clonedTokens = new ArrayList<>(anyShallowEntity.getAllTokens());
        }

        // The order of the entities is kept.
        return CollectionUtils.map(entities, (entity) -> {
            return entity.deepCloneWithoutCloningTokens(clonedTokens);
        });
    }

    /**
     * Parses the raw tokens into top level shallow entities, or returns null if
     * the language is not supported by the shallow parser.
     */
    public List<ShallowEntity> getRawShallowEntities() {
        // Null means no shallow parser exists for this language, matching the other entity
        // getters.
        if (!ShallowParserFactory.supportsLanguage(language)) {
            return null;
        }

        // Ignore the given shallowEntities, because we need the shallow entities
        // without preprocessor tokens
        try {
            // The result is reparsed from the unfiltered, non-preprocessed tokens on each call and
            // is not cached.
            return ShallowParserFactory.createParser(language).parseTopLevel(getRawTokens());
        } catch (ShallowParserException e) {
            // The cause is kept for diagnosis.
            throw new AssertionError("Impossible, as we checked for language " + language + " before!", e);
        }
    }

    /**
     * Returns whether this element has been filtered completely. This is the
     * case if a single deletion filter deletes the whole text. Note that this
     * may be true even if the whole text only consists of whitespace, as it is
     * possible to explicitly filter whitespace as a part of the deletion
     * filter. However, this may not be true if the text is empty due to other
     * reasons.
     */
    public boolean isFilteredCompletely() {
        // Only a single deletion from offset 0 to exactly text.length() counts. For example, a
        // 10-character text needs the deletion 0..10. Two adjacent deletions covering the whole
        // text do not count.
        return filterDeletions.size() == 1 && text != null && filterDeletions.get(0).getStartOffset() == 0
                && filterDeletions.get(0).getEndOffset() == text.length();
    }
}

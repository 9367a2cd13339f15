package org.solmerio.engine.service.resource;

import eu.galriro.check.framework.preprocessor.c.MacroHandlingCPreprocessorBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.predicate.PredicateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service to return various representations of a token element. */
@ASolmeRioService(id = TokenElementDebugService.NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Returns a string representation of a token element, supporting various representations.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "string", description = "Returns the representation for the element provided after the slash.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = TokenElementDebugService.REPRESENTATION_PARAMETER, required = false, description = "The requested representation. See ERepresentation for valid values."), })
public class TokenElementDebugService extends SolmeRioServiceBase {

	/** Relative URL of this service */
	public static final String NAME = "debug-content/";

	/** Name of the parameter that is to be used to determine the representation */
	public static final String REPRESENTATION_PARAMETER = "rep";

	/** Available representations by this service */
	public enum ERepresentation {

		/** Raw text in plain text */
		TEXT,

		/** Raw concatenated tokens in plain text */
		TOKEN,

		/** Raw concatenated shallow entities in plain text */
		AST,

		/** Raw concatenated raw shallow entities in plain text */
		RAW_AST,

		/** Anonymized unparsed content */
		ANONYMIZED,

		/** Preprocessed content. */
		PREPROCESSED,

		/** Anonymized preprocessed content */
		PREPROCESSED_ANONYMIZED
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		TokenElementInfo tokenElement = loadElement(query);

		return new HttpResult(EMimeType.PLAIN, buildRepresentation(
				tokenElement, determineRepresentation(query)));
	}

	/**
	 * Loads the element from the given HTTP query or throws exceptions as
	 * required with the appropriate HTTP status codes.
	 */
	private TokenElementInfo loadElement(HttpQuery query)
			throws StorageException, ServiceNotFoundException,
			BadRequestException {
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils
				.cleanPath(query.getTarget()), "/");

		TokenElementIndex index = IndexUtils.openTokenElementIndex(
				getProjectStorageSystem(), determineHistoryOption(query));
		TokenElementInfo element = index.getValue(uniformPath);
		if (element == null) {
			throw new ServiceNotFoundException("No element of name "
					+ uniformPath + " found!");
		}
		return element;
	}

	/**
	 * Determines the representation requested by the user based on the given
	 * HTTP query. If none is given, {@link ERepresentation#TEXT} is used; for
	 * an unknown one we throw a {@link BadRequestException}.
	 */
	private static ERepresentation determineRepresentation(HttpQuery query)
			throws BadRequestException {
		String representationString = query
				.getStringParameter(REPRESENTATION_PARAMETER);

		if (representationString == null) {
			return ERepresentation.TEXT;
		}

		ERepresentation representation = EnumUtils.valueOfIgnoreCase(
				ERepresentation.class, representationString);
		if (representation == null) {
			throw new BadRequestException("Unknown representation: "
					+ representationString);
		}
		return representation;
	}

	/** Keeps track of the anonymized names, per thread and per request. */
	private static final ThreadLocal<Map<String, String>> ANONYMIZED_NAMES = ThreadLocal
			.withInitial(HashMap::new);

	/**
	 * Anonymizer for tokens, inducing a map of token replacements so that
	 * numberings/names are consistent.
	 */
	private static final Function<IToken, String> TOKEN_TEXT_ANONYMIZER = new Function<IToken, String>() {

		/** {@inheritDoc} */
		@Override
		public String apply(IToken t) {
			if (t.getType() == ETokenType.IDENTIFIER
					|| t.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER) {
				// The key is the original text, so repeated names map to the same placeholder. The
				// map is per thread and is cleared for each request, so numbering restarts.
				Map<String, String> nameMap = ANONYMIZED_NAMES.get();
				return nameMap.computeIfAbsent(t.getText(),
						o -> uniqueString(nameMap.size()) + "id"
								+ nameMap.size());
			} else if (t.getType() == ETokenType.STRING_LITERAL) {
				// Runs of letters, digits and spaces collapse to one word, which keeps quotes and
				// punctuation but hides the content.
				return t.getText().replaceAll("([a-zA-Z0-9]+[ ]*)+", "literal");
			} else if (t.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				return t.getText().replaceAll("([a-zA-Z0-9]+[ ]*)+", "comment");
			} else {
				return t.getText();
			}
		}

	};

	/**
	 * Builds the textual representation for the given element with the given
	 * representation.
	 */
	public static String buildRepresentation(TokenElementInfo tokenElement,
			ERepresentation representation) throws InternalServiceException {
		switch (representation) {
		case TEXT:
			return tokenElement.getText();
		case TOKEN:
			return StringUtils.concat(tokenElement.getTokens(), "\n");
		case AST:
			return StringUtils.concat(tokenElement
					.getShallowEntitiesWithoutPreprocessorTokens(), "");
		case RAW_AST:
			return StringUtils.concat(tokenElement.getRawShallowEntities(), "");
		case ANONYMIZED:
			ANONYMIZED_NAMES.get().clear();
			return prettyPrint(tokenElement.getRawTokens(),
					tokenElement.getRawTokens(), TOKEN_TEXT_ANONYMIZER);
		// In these two cases the original token list is getTokens() and not getRawTokens(), so the
		// spacing is measured against the same tokens the preprocessor started from.
		case PREPROCESSED:
			// for text: use tokens as preprocessor does not support replacing
			// rawTokens
			return prettyPrint(tokenElement.getPreprocessedTokens(),
					tokenElement.getTokens(), IToken::getText);
		case PREPROCESSED_ANONYMIZED:
			ANONYMIZED_NAMES.get().clear();
			return prettyPrint(tokenElement.getPreprocessedTokens(),
					tokenElement.getTokens(), TOKEN_TEXT_ANONYMIZER);
		default:
			throw new InternalServiceException("Unknown representation: "
					+ representation);
		}
	}

	/**
	 * Returns a unique string for each non-negative integer i. Essentially
	 * this is a base-25 representation with uppercase letters.
	 */
	private static String uniqueString(int i) {
		CCSMAssert
				.isTrue(i >= 0, "indices must be non-negative");

		if (i == 0) {
			return "A";
		}

		StringBuilder sb = new StringBuilder();
		// This is 25, not 26, so 'Z' is never produced. Digits are emitted least significant
		// first: 26 gives "BB". Uniqueness across keys still holds because the map's size also
		// appears as a numeric suffix.
		int uppercaseRange = ('Z' - 'A');
		while (i > 0) {
			sb.append((char) ('A' + (i % uppercaseRange)));
			i /= uppercaseRange;
		}
		return sb.toString();
	}

	/**
	 * Pretty-print tokens with the correct number of newlines.
	 * <p>
	 * For macro tokens, no newlines are inserted based on their line number.
	 */
	private static String prettyPrint(List<IToken> tokens,
			List<IToken> originalTokens,
			Function<IToken, String> tokenTextModifier) {
		Predicate<IToken> isNoMacro = PredicateUtils
				.not(MacroHandlingCPreprocessorBase.IS_MACRO_TOKEN);

		StringBuilder prettyPrintedText = new StringBuilder();
		int currentLine = 0;
		for (int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++) {
			// calculate distance to previous token
			int distanceToPrevious = calculateDistanceToPreviousToken(tokens,
					tokenIndex, originalTokens);

			IToken token = tokens.get(tokenIndex);

			if (isNoMacro.test(token)) {
				// Line numbers are used as absolute positions in the output. Macro tokens carry
				// line numbers of their definitions, so they are kept from moving the output line.
				while (token.getLineNumber() > currentLine) {
					currentLine += 1;
					prettyPrintedText.append("\n");
				}
			}

			// insert spaces from distance
			for (int i = 0; i < distanceToPrevious; i++) {
				prettyPrintedText.append(" ");
			}

			// apply the text modifier, e.g. anonymization
			String newTokenText = tokenTextModifier.apply(token);

			// add the actual token text
			prettyPrintedText.append(newTokenText);

			if (isNoMacro.test(token)) {
				// Multi-line tokens such as block comments advance the line, so the next token is
				// not given extra newlines.
				currentLine += StringUtils.countCharacter(newTokenText, '\n');
			}
		}

		return prettyPrintedText.toString();
	}

	/**
	 * Calculates the distance to the previous token based on the corresponding
	 * offset in the unprocessed tokens and the latter token's line number.
	 */
	private static int calculateDistanceToPreviousToken(List<IToken> tokens,
			int tokenIndex, List<IToken> originalTokens) {

		if (tokenIndex == 0) {
			return 0;
		}

		Predicate<IToken> isNoMacro = PredicateUtils
				.not(MacroHandlingCPreprocessorBase.IS_MACRO_TOKEN);

		int distanceToPrevious;
		IToken token = tokens.get(tokenIndex);

		// The position is found by origin and offset, not by text, so repeated identical tokens do
		// not collide. A linear search per token makes the whole print quadratic.
		int originalIndex = CollectionUtils.indexOfFirstMatch(originalTokens,
				token1 -> tokensAreEqual(token1, token));

		// If the token's original predecessor is not the current predecessor, the preprocessor
		// removed something between them. The original neighbor gives the real spacing.
		if (originalIndex > 0
				&& !tokensAreEqual(originalTokens.get(originalIndex - 1),
						tokens.get(tokenIndex - 1))) {
			// (1) use unprocessed tokens to determine distance
			IToken previousToken = originalTokens.get(originalIndex - 1);
			int charsInBetween = token.getOffset()
					- (previousToken.getEndOffset() + 1);
			int linebreaksInBetween = token.getLineNumber()
					- previousToken.getLineNumber();
			// Subtracting the line breaks keeps newline characters from being counted as spaces,
			// because prettyPrint emits them separately. Example: offset 20 after a token ending
			// at 14, on the next line, gives 20 - 15 - 1 = 4 spaces.
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else if (isNoMacro.test(token)
				&& isNoMacro.test(tokens.get(tokenIndex - 1))) {
			// (2) use distances of current tokens
			IToken previousToken = tokens.get(tokenIndex - 1);
			int charsInBetween = token.getOffset()
					- (previousToken.getEndOffset() + 1);
			int linebreaksInBetween = token.getLineNumber()
					- previousToken.getLineNumber();
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else
			// (3) default if current or previous token is a macro
			distanceToPrevious = 1;
		return distanceToPrevious;
	}

	/** Checks token equality */
	private static boolean tokensAreEqual(IToken token1, IToken token2) {
		// only checks on the position, not on the programming contents
		return token1.getOffset() == token2.getOffset()
				&& token1.getOriginId().equals(token2.getOriginId());
	}

}

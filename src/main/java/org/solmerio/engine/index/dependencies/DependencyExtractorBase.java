package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.predicate.PredicateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An abstract base class for implementations of the {@link IDependencyExtractor}
 * interface.
 */
public abstract class DependencyExtractorBase implements IDependencyExtractor {

	/**
	 * The type of token that separates two namespaces, typically a DOT or a COLON
	 * (depending on the underlying language).
	 */
	private final ETokenType namespaceSeparator;

	/**
	 * The type lookup environment.
	 * 
	 * S I D E E F F E C T for subclasses!
	 */
	protected ITypeLookupEnvironment typeLookupEnvironment;

	/**
	 * The identifiers found outside of comments and strings.
	 * 
	 * S I D E E F F E C T for subclasses!
	 */
	protected final PairList<String, TextRegionLocation> identifiers = new PairList<>();

	/**
	 * The previous token type.
	 * 
	 * S I D E E F F E C T for subclasses!
	 */
	protected ETokenType previousTokenType;

	/**
	 * The tokens of the identifier currently being built.
	 * 
	 * S I D E E F F E C T for subclasses!
	 */
	protected final List<IToken> currentIdentifierTokens = new ArrayList<>();

	/**
	 * Whether we are currently in an identifier or not
	 * 
	 * S I D E E F F E C T for subclasses!
	 */
	protected boolean inIdentifier;

	/**
	 * The uniform path of the file for which dependencies are extracted.
	 * 
	 * S I D E E F F E C T for subclasses!
	 */
	protected String uniformPath;

	/** Index mapping uniform path to {@link TokenElementInfo} */
	protected TokenElementIndex contentIndex;

	/** Index mapping uniform path to {@link BinaryFileInfo} */
	protected BinaryElementIndex binaryContentIndex;

	/** Index mapping uniform path to {@link SimulinkModelInfo} */
	protected SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Index mapping uniform path to {@link SimulinkDataDictionaryInfo} */
	protected SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** Index mapping uniform path to {@link VariableWriteDependencyInfo} */
	protected VariableWriteDependencyIndex variableWriteIndex;

	/**
	 * Settings for the dependency extraction
	 * 
	 * S I D E E F F E C T for subclasses!
	 */
	protected DependencyExtractionSettings settings;

	/** Uses a DOT as namespace separator. */
	protected DependencyExtractorBase() {
		// DOT is the separator for most languages; subclasses whose namespaces use another token
		// pass it to the other constructor.
		this(ETokenType.DOT);
	}

	/**
	 * Constructor.
	 * 
	 * @param namespaceSeparator
	 *            The token type separating two namespaces.
	 */
	protected DependencyExtractorBase(ETokenType namespaceSeparator) {
		this.namespaceSeparator = namespaceSeparator;
	}

	/**
	 * Extracts dependencies from the given element info.
	 * 
	 * @param tokenElementInfo
	 *            The {@link TokenElementInfo} used to extract dependencies.
	 * @param dependencyExtractionIndexes
	 *            Holds various indices containing information required to extract
	 *            dependencies.
	 * @param dependencyExtractionSettings
	 *            Holds the potentially-project specific settings defining how to
	 *            extract the dependencies.
	 * @param typeLookupEnvironment
	 *            The {@link ITypeLookupEnvironment} used to interrogate the type
	 *            environment.
	 * @param logger
	 *            The {@link ISolmeRioLogger} used to log information during the
	 *            extraction.
	 * @return The dependencies extracted from the file info.
	 * @throws SolmeRioException
	 *             If the dependency extractor uses information from the outside
	 *             (e.g. persist data), problems can occur.
	 */
	@Override
	public final List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes, ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings dependencyExtractionSettings, ISolmeRioLogger logger) throws SolmeRioException {

		// The per-file state lives in fields, so one extractor instance is not reentrant; this
		// call resets all of it before delegating to the subclass.
		this.typeLookupEnvironment = typeLookupEnvironment;
		this.uniformPath = tokenElementInfo.getUniformPath();
		this.contentIndex = dependencyExtractionIndexes.contentIndex;
		this.binaryContentIndex = dependencyExtractionIndexes.binaryElementIndex;
		this.simulinkModelInfoIndex = dependencyExtractionIndexes.simulinkModelInfoIndex;
		this.simulinkDataDictionaryIndex = dependencyExtractionIndexes.simulinkDataDictionaryIndex;
		this.variableWriteIndex = dependencyExtractionIndexes.variableWriteIndex;
		this.settings = dependencyExtractionSettings;

		// Clears identifier state left over from the previous file, so nothing carries across
		// files when an instance is reused.
		this.identifiers.clear();
		this.currentIdentifierTokens.clear();
		this.inIdentifier = false;
		this.previousTokenType = null;
		return extractDependencies(tokenElementInfo, logger);
	}

	/**
	 * Creates a TextRegionLocation from multiple tokens.
	 */
	public static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens) {
		// Starts at the first token, so the location spans the whole token list.
		return createLocation(uniformPath, tokens, 0);
	}

	/**
	 * Creates a TextRegionLocation from multiple tokens.
	 */
	public static TextRegionLocation createLocation(String uniformPath, IToken... tokens) {
		return createLocation(uniformPath, Arrays.asList(tokens));
	}

	/**
	 * Creates a TextRegionLocation from multiple tokens.
	 * 
	 * @param startTokenIndex
	 *            The index of the first token to use for the location
	 */
	public static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startTokenIndex) {
		// + 1 because line numbers are 0-based in the unit and 1-based in the
		// engine
		int rawStartLine = 1 + tokens.get(startTokenIndex).getLineNumber();
		// The end line comes from the last token, not the token at startTokenIndex. With tokens on
		// 0-based lines 4 and 6, the location covers engine lines 5 to 7.
		int rawEndLine = 1 + CollectionUtils.getLast(tokens).getLineNumber();
		return createLocation(uniformPath, tokens, startTokenIndex, rawStartLine, rawEndLine);
	}

	/**
	 * Creates a TextRegionLocation from multiple tokens.
	 * 
	 * @param startTokenIndex
	 *            The index of the first token to use for the location
	 * 
	 * @param rawStartLine
	 *            The raw (i.e. not trimmed) line where this location starts
	 * @param rawEndLine
	 *            The raw (i.e. not trimmed) line where this location ends
	 */
	public static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startTokenIndex,
			int rawStartLine, int rawEndLine) {
		// An empty token list fails here. A startTokenIndex outside the list fails on the get call
		// below with an index exception.
		CCSMAssert.isFalse(tokens.isEmpty(), "Expected non-empty token list");
		int rawStartOffset = tokens.get(startTokenIndex).getOffset();
		int rawEndOffset = CollectionUtils.getLast(tokens).getEndOffset();
		return new TextRegionLocation(uniformPath, uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	/**
	 * Add the current identifier to the identifier list.
	 */
	protected void addCurrentIdentifier(String uniformPath) {
		// Uses the tokens collected so far, so currentIdentifierTokens must not be empty when this
		// is called.
		identifiers.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
	}

	/**
	 * Removes the last token of the given type and all tokens thereafter from the
	 * current identifier. If no token of that type is included in the current
	 * identifier, an {@link AssertionError} is thrown.
	 */
	protected void removeLastPartOfCurrentIdentifier(ETokenType tokenType) {
		// For the tokens a . b . c and type DOT, index is 3 and the identifier shrinks to a . b.
		int index = TokenStreamUtils.lastTokenOfType(currentIdentifierTokens, tokenType);
		CCSMAssert.isFalse(index == -1, "No token with type " + tokenType + " found");
		// The sublist is copied first because clearing the backing list would invalidate a sublist
		// view.
		List<IToken> newIdentifierTokens = new ArrayList<>(currentIdentifierTokens.subList(0, index));
		currentIdentifierTokens.clear();
		currentIdentifierTokens.addAll(newIdentifierTokens);
	}

	/**
	 * Retrieves the current identifier as a (textual) string.
	 */
	protected String getCurrentIdentifierText() {
		return TokenStreamTextUtils.concatTokenTexts(currentIdentifierTokens);
	}

	/**
	 * Appends the given token to the current identifier if we are currently in an
	 * identifier.
	 */
	protected void addNamespaceSeparatorIfInIdentifier(IToken token) {
		if (inIdentifier) {
			currentIdentifierTokens.add(token);
		}
	}

	/**
	 * Adds up the identifier tokens and identifiers pieces given the current input
	 * token.
	 */
	protected void handleIdentifier(IToken identifierToken) {
		// Two identifiers in a row mean the previous one has ended, so it is recorded before a new
		// one starts.
		if (previousTokenType == ETokenType.IDENTIFIER) {
			addCurrentIdentifier(uniformPath);
			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		} else if (previousTokenType == namespaceSeparator) {
			currentIdentifierTokens.add(identifierToken);
		} else {
			// After any other token a fresh identifier starts; the old tokens are dropped without
			// being recorded.
			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		}
		inIdentifier = true;
	}

	/**
	 * Returns -- as list -- all tokens of the given raw tokens, that are not of
	 * {@link ETokenClass#COMMENT}.
	 */
	protected static List<IToken> getRawTokensWithoutComments(TokenElementInfo tokenElementInfo) {
		// Despite the name, this predicate is true for tokens that are not comments, so
		// obtainContained keeps exactly the non-comment tokens.
		Predicate<? super IToken> isCommentPredicate = token -> token
				.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT;
		return PredicateUtils.obtainContained(tokenElementInfo.getRawTokens(), isCommentPredicate);
	}

	/**
	 * Extracts dependencies from the given token element info object.
	 * 
	 * @param tokenElementInfo
	 *            The {@link TokenElementInfo} object to process.
	 * @param logger
	 *            The logger used for reporting during the extraction process.
	 * @return A list of {@link TypeDependencies} object, where each entry
	 *         corresponds to a type declared in the token element info object that
	 *         has one or more dependencies.
	 * @throws SolmeRioException
	 *             If the dependency extractor uses information from the outside
	 *             (e.g. persist data), problems can occur.
	 */
	protected abstract List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			ISolmeRioLogger logger) throws SolmeRioException;

	/**
	 * This resolves the import "foo.bar.baz.A" to the real imported type, which
	 * could be e.g. "foo.bar.baz" or "foo.bar" if "A" is a nested class of those
	 * types or their subtypes.
	 */
	protected String resolveImportedType(String importedType, boolean includeThirdPartyDependencies) {
		// Tries the full name first, then drops trailing dot parts. For a.b.c.D it checks a.b.c.D,
		// a.b.c, a.b and a, returning the first known one.
		if (typeLookupEnvironment.isKnownType(importedType)) {
			return importedType;
		}

		String containingModuleOrClass = importedType;
		while (containingModuleOrClass.indexOf('.') != -1) {
			containingModuleOrClass = StringUtils.removeLastPart(containingModuleOrClass, '.');
			if (typeLookupEnvironment.isKnownType(containingModuleOrClass)) {
				return containingModuleOrClass;
			}
		}

		// When no prefix is known, the name is treated as third-party: it is kept only when the
		// setting allows it, and otherwise null is returned.
		if (includeThirdPartyDependencies) {
			return importedType;
		}
		return null;
	}
}

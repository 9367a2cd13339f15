/*
 * Finds C++ declarations that count as extern in one file by running five token patterns over the
 * filtered, preprocessed token stream and keeping only the matches that pass a keyword test. Names
 * declared at top level or inside extern "C" blocks are first collected from the shallow-parse
 * tree, and they loosen that test. Each kept match becomes an ExternDeclaration holding the file
 * path, the declared name and a region spanning the name group. Each pattern scans the whole
 * stream on its own and the results are simply concatenated, so one identifier may be reported by
 * several patterns.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class finds all extern declarations for C++ code
 * <ul>
 * <li> Extern function declarations
 * <li> Extern attribute declarations outside of method bodies
 * <li> and all attribute declarations with the token 'extern' as a specifier
 * </ul>
 * The extraction is based on token patterns.
 */
public class CppExternDeclarationsExtractorPhase
		implements IGlobalExtractionPhase<CppExternDeclarationsExtractorPhase.ExternDeclaration, CheckTextRegionLocation> {

	/**
	 * Group index under which every pattern records the declared name;
	 * extractDeclarationForPattern takes both the reported name and the location from this group.
	 */
	private static final int DECLARED_IDENTIFIER_GROUP_INDEX = 2;

	/**
	 * Group index for the leading keyword run, such as extern, static or const, that
	 * isExternDeclaration inspects to decide whether a match counts.
	 */
	private static final int RESERVED_MODIFIERS_GROUP_INDEX = 1;

	/**
	 * An initializer from '=' through to the semicolon, used in the variable patterns as the
	 * alternative to ending directly on ';'.
	 */
	private static final TokenPattern VARIABLE_INITIAL_VALUE_PATTERN = new TokenPattern()
			.sequence(ETokenType.EQ)
			.skipTo(ETokenType.SEMICOLON);

	/**
	 * Token types accepted where a pointer or reference marker may stand in a declarator, both in
	 * the function-pointer form and before a declared name.
	 */
	private static final EnumSet<ETokenType> POINTER_CHARACTERS = EnumSet.of(ETokenType.MULT, ETokenType.AND,
			ETokenType.MOD, ETokenType.XOR);

	/**
	 * One array suffix: '[' followed directly by ']' or by anything up to the next ']', so both
	 * `x[]` and `x[10]` match.
	 */
	private static final TokenPattern ARRAY_PATTERN = new TokenPattern()
			.sequence(ETokenType.LBRACK)
			.alternative(ETokenType.RBRACK, new TokenPattern().skipTo(ETokenType.RBRACK));

	// match: storage specifier file-local names... return-value-specifiers file-local names
	// (parameter-list) modifiers...)
	private static final TokenPattern METHOD_DECLARATION_PATTERN = new TokenPattern()

			.repeated(ETokenClass.KEYWORD) // extern, inline, static
			.group(RESERVED_MODIFIERS_GROUP_INDEX)

			.optional(ETokenType.TEMPLATE)
			.skipNested(ETokenType.LT, ETokenType.GT, true)

			// either a function pointer, a single or pointer return type, a parenthesized name or a plain
			// identifier
			.alternative(
					// pointer to function
					new TokenPattern()
							.optional(ETokenType.IDENTIFIER)
							.sequence(ETokenType.LPAREN, POINTER_CHARACTERS)
							.sequence(ETokenType.IDENTIFIER)
							.group(DECLARED_IDENTIFIER_GROUP_INDEX)
							.sequence(ETokenType.RPAREN),
					// single or pointer return type
					new TokenPattern()
							.optional(ETokenType.IDENTIFIER)
							.optional(ETokenClass.KEYWORD)
							.optional(POINTER_CHARACTERS)
							.sequence(ETokenType.IDENTIFIER)
							.group(DECLARED_IDENTIFIER_GROUP_INDEX)
							// these skip nested can happen in the case of templates followed by scope resolution like:
							// 'my_class<Parameter>::'
							// or in the case of a vector of something:
							// 'std::vector<my_class>'
							.skipNested(ETokenType.LT, ETokenType.GT, true),
					// parenthesized function name
					new TokenPattern()
							.optional(ETokenType.IDENTIFIER)
							.sequence(ETokenType.LPAREN)
							.sequence(ETokenType.IDENTIFIER)
							.group(DECLARED_IDENTIFIER_GROUP_INDEX)
							.sequence(ETokenType.RPAREN),
					// extern variable declaration
					new TokenPattern().
							sequence(ETokenType.IDENTIFIER)
							.group(DECLARED_IDENTIFIER_GROUP_INDEX)
			)

			.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false)

			.sequence(ETokenType.SEMICOLON);

	// Supported:
	// - extern RES_MOD* IDEN;
	// - extern RES_MOD* IDEN = {};
	private static final TokenPattern RESERVED_POINTER_TYPE_IDENTIFIER_DECLARATION_PATTERN = new TokenPattern()

			.repeatedAtLeastOnce(ETokenClass.KEYWORD)
			.group(RESERVED_MODIFIERS_GROUP_INDEX)

			.sequence(POINTER_CHARACTERS)
			.optional(ETokenType.IDENTIFIER, ETokenType.SCOPE)

			.sequence(ETokenType.IDENTIFIER)
			.group(DECLARED_IDENTIFIER_GROUP_INDEX)

			.alternative(ETokenType.SEMICOLON, VARIABLE_INITIAL_VALUE_PATTERN);

	// Supported Types:
	// - extern RES_MOD IDEN;
	// - extern RES_MOD IDEN[];
	// - extern RES_MOD SCOPE::IDEN = ...;
	private static final TokenPattern RESERVED_NON_POINTER_TYPE_IDENTIFIER_DECLARATION_PATTERN = new TokenPattern()

			.repeatedAtLeastOnce(ETokenClass.KEYWORD)
			.group(RESERVED_MODIFIERS_GROUP_INDEX)

			.optional(ETokenType.IDENTIFIER, ETokenType.SCOPE)

			.sequence(ETokenType.IDENTIFIER)
			.group(DECLARED_IDENTIFIER_GROUP_INDEX)

			.repeated(ARRAY_PATTERN)

			.alternative(ETokenType.SEMICOLON, VARIABLE_INITIAL_VALUE_PATTERN);

	// Supported:
	// - extern struct StructName { ... } varName;
	// - extern struct { ... } varName[];
	private static final TokenPattern STRUCTS_DECLARATION_PATTERN = new TokenPattern()

			.repeated(ETokenClass.KEYWORD)
			.group(RESERVED_MODIFIERS_GROUP_INDEX)

			.optional(ETokenType.IDENTIFIER)

			.skipNested(ETokenType.LBRACE, ETokenType.RBRACE, false)

			.sequence(ETokenType.IDENTIFIER)
			.group(DECLARED_IDENTIFIER_GROUP_INDEX)

			.optional(ARRAY_PATTERN)

			.alternative(ETokenType.SEMICOLON, VARIABLE_INITIAL_VALUE_PATTERN);

	// Supported Types:
	// - extern STORAGE_SPECIFIER VariableType varName {InitialValue};
	// - extern STORAGE_SPECIFIER VariableType varName;
	// - extern STORAGE_SPECIFIER VariableType* varName;
	// - extern STORAGE_SPECIFIER VariableType varName[];
	private static final TokenPattern USER_DEFINED_TYPE_IDENTIFIER_DECLARATION_PATTERN = new TokenPattern()

			.repeated(ETokenClass.KEYWORD)
			.group(RESERVED_MODIFIERS_GROUP_INDEX)

			.optional(ETokenType.IDENTIFIER, ETokenType.SCOPE)

			.sequence(ETokenType.IDENTIFIER)
			.skipNested(ETokenType.LT, ETokenType.GT, true)

			.optional(POINTER_CHARACTERS)
			.optional(ETokenType.IDENTIFIER, ETokenType.SCOPE)

			.sequence(ETokenType.IDENTIFIER)
			.group(DECLARED_IDENTIFIER_GROUP_INDEX)
			.repeated(ARRAY_PATTERN)

			.skipNested(ETokenType.LBRACE, ETokenType.RBRACE, true)

			.alternative(ETokenType.SEMICOLON, VARIABLE_INITIAL_VALUE_PATTERN);

	/**
	 * The top-level name set is built once, before any pattern runs, because every pattern's
	 * filter needs it. The last argument is true only for the two reserved-type patterns, which
	 * also look at the token just before their keyword run.
	 */
	public List<ExternDeclaration> extract(ITokenElementContext fileContext) throws CheckException {
		List<ExternDeclaration> externDeclarations = new ArrayList<>();
		Set<String> topLevelDeclaredIdentifiers = extractTopLevelDeclaredIdentifiers(fileContext);
		List<IToken> tokens = fileContext.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		String uniformPath = fileContext.getUniformPath();
		// Each call scans the full token list independently, so this order only decides the order
		// of the returned list, not which matches are found.
		externDeclarations.addAll(extractDeclarationForPattern(RESERVED_POINTER_TYPE_IDENTIFIER_DECLARATION_PATTERN,
				tokens, topLevelDeclaredIdentifiers, uniformPath,
				true));
		externDeclarations
				.addAll(extractDeclarationForPattern(METHOD_DECLARATION_PATTERN, tokens, topLevelDeclaredIdentifiers,
						uniformPath, false));
		externDeclarations.addAll(
				extractDeclarationForPattern(RESERVED_NON_POINTER_TYPE_IDENTIFIER_DECLARATION_PATTERN, tokens,
						topLevelDeclaredIdentifiers, uniformPath, true));
		externDeclarations
				.addAll(extractDeclarationForPattern(STRUCTS_DECLARATION_PATTERN, tokens, topLevelDeclaredIdentifiers,
						uniformPath, false));
		externDeclarations.addAll(
				extractDeclarationForPattern(USER_DEFINED_TYPE_IDENTIFIER_DECLARATION_PATTERN, tokens,
						topLevelDeclaredIdentifiers, uniformPath, false));
		return externDeclarations;
	}

	/**
	 * Filters each non-overlapping match of one pattern with isExternDeclaration and turns each
	 * survivor into a value located from the first to the last token of the name group. One is
	 * added to each token line number when the location is built.
	 */
	private List<ExternDeclaration> extractDeclarationForPattern(TokenPattern pattern, List<IToken> tokens,
			Set<String> topLevelDeclaredIdentifiers, String uniformPath, boolean reservedTypesAlwaysExistInDeclaration) {
		List<ExternDeclaration> externDeclarations = new ArrayList<>();
		// Gives isExternDeclaration indexed access to the whole token stream, which it needs to
		// read the token just outside the matched keyword group.
		Function<Integer, String> keywordNameSupplier = index -> tokens.get(index).getText();

		for (TokenPatternMatch tokenPatternMatch : pattern.findNonOverlappingMatches(tokens)) {
			String matchedIdentifier = tokenPatternMatch.groupString(DECLARED_IDENTIFIER_GROUP_INDEX);
			if (!isExternDeclaration(tokenPatternMatch, topLevelDeclaredIdentifiers,
					reservedTypesAlwaysExistInDeclaration, keywordNameSupplier)) {
				continue;
			}

			IToken startToken = tokenPatternMatch.groupTokens(DECLARED_IDENTIFIER_GROUP_INDEX).get(0);
			IToken endToken = CollectionUtils.getLast(tokenPatternMatch.groupTokens(DECLARED_IDENTIFIER_GROUP_INDEX));
			CheckTextRegionLocation location = new CheckTextRegionLocation(uniformPath, startToken.getOffset(),
					endToken.getEndOffset(), startToken.getLineNumber() + 1, endToken.getLineNumber() + 1);
			externDeclarations.add(createValue(uniformPath, matchedIdentifier, location));
		}
		return externDeclarations;
	}

	/**
	 * extract identifiers of functions/variables declared in extern "C" blocks and on top level
	 */
	private static Set<String> extractTopLevelDeclaredIdentifiers(ITokenElementContext fileContext)
			throws CheckException {
		// Uses the same preprocessed view as the token list in extract, so names from the tree and
		// identifiers from the patterns come from the same text.
		ShallowEntity rootEntity = fileContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);

		// Relative path matching direct children that are function declarations, function pointer
		// declarations or attributes. It is applied both to the root and to each extern "C" block.
		String topLevelEntitiesXpath =
				"./METHOD[subtype('function declaration')|subtype('function pointer declaration')]|"
						+ "./ATTRIBUTE";

		List<ShallowEntity> topLevelDeclaredEntities = CheckImplementationBase.select(rootEntity,
				topLevelEntitiesXpath);

		// Absolute path, so only extern "C" blocks directly under the root are searched; their
		// matching children join the top-level list.
		List<ShallowEntity> externCBlockEntities = CheckImplementationBase.select(rootEntity,
				"/META[subtype('extern C block')]");
		for (ShallowEntity entity : externCBlockEntities) {
			topLevelDeclaredEntities.addAll(CheckImplementationBase.select(entity, topLevelEntitiesXpath));
		}

		// Mapping to a set collapses names declared more than once. Methods with other subtypes,
		// such as function definitions, contribute no names.
		return CollectionUtils.mapToSet(topLevelDeclaredEntities, ShallowEntity::getName);
	}

	/**
	 * Returns whether the declaration is an extern declaration
	 */
	private static boolean isExternDeclaration(TokenPatternMatch tokenPatternMatch,
			Set<String> topLevelDeclaredIdentifiers,
			boolean reservedTypesAlwaysExistInDeclaration, Function<Integer, String> keywordNameSupplier) {
		// collect all keywords potentially defining the declaration as extern or static or const
		int firstKeywordTokenIndex;
		// A set is used because only the presence of a keyword matters, not its order or how often
		// it occurs.
		Set<String> keywords = new HashSet<>(tokenPatternMatch.groupTexts(RESERVED_MODIFIERS_GROUP_INDEX));
		// For the reserved patterns with a non-empty keyword group, the token right before the
		// group is added too. For example, if the group starts at stream index 7, the text of
		// token 6 also counts. The check for a non-negative index covers a group that starts at
		// the first token.
		if (reservedTypesAlwaysExistInDeclaration && !keywords.isEmpty()) {
			// also consider the token directly preceding the first matched keyword
			firstKeywordTokenIndex = tokenPatternMatch.groupIndices(RESERVED_MODIFIERS_GROUP_INDEX).get(0) - 1;
			if (firstKeywordTokenIndex >= 0) {
				keywords.add(keywordNameSupplier.apply(firstKeywordTokenIndex));
			}
		}
		String matchedIdentifier = tokenPatternMatch.groupString(DECLARED_IDENTIFIER_GROUP_INDEX);

		// A name declared at top level passes when there are no keywords, when extern is present,
		// or when neither const nor static is present. So `static int x;` is dropped, `int x;` is
		// kept and `extern const int x;` is kept. Any other name passes only with an explicit
		// extern.
		if (topLevelDeclaredIdentifiers.contains(matchedIdentifier)) {
			// Keyword texts are compared with the lower-cased string form of the token-type
			// constants.
			return keywords.isEmpty() || keywords.contains(ETokenType.EXTERN.toString().toLowerCase()) ||
					(!keywords.contains(ETokenType.CONST.toString().toLowerCase())
							&& !keywords.contains(ETokenType.STATIC.toString().toLowerCase()));
		} else {
			return keywords.contains(ETokenType.EXTERN.toString().toLowerCase());
		}
	}

	/**
	 * Restricts this phase to C++ sources.
	 */
	public Set<ELanguage> getLanguages() {
		return Collections.singleton(ELanguage.CPP);
	}

	/**
	 * The value string is the declared name. It is stored as given, with the location as the extra
	 * information.
	 */
	@Override
	public ExternDeclaration createValue(String uniformPath, String value, CheckTextRegionLocation additionalInformation) {
		return new ExternDeclaration(uniformPath, value, additionalInformation);
	}

	public boolean needsAccessUniformPathByValue() {
		return true;
	}

	/**
	 * Represents a C++ extern declaration
	 */
	public static class ExternDeclaration implements IExtractedValue<CheckTextRegionLocation> {

		private final String uniformPath;

		private final String declaredObjectName;

		private final CheckTextRegionLocation location;

		/**
		 * Private constructor, so values are built only inside the enclosing phase, through
		 * createValue.
		 */
		private ExternDeclaration(String uniformPath, String declaredObjectName, CheckTextRegionLocation location) {
			this.uniformPath = uniformPath;
			this.declaredObjectName = declaredObjectName;
			this.location = location;
		}

		public String getUniformPath() {
			return uniformPath;
		}

		public String getValue() {
			return declaredObjectName;
		}

		@Override
		public CheckTextRegionLocation getAdditionalInformation() {
			return location;
		}

		/**
		 * Offsets come from the raw fields of the stored location, which spans the declared name
		 * group.
		 */
		public int getStartOffset() {
			return location.rawStartOffset;
		}

		public int getEndOffset() {
			return location.rawEndOffset;
		}
	}

}

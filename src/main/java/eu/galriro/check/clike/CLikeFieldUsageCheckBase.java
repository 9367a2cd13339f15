package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Check which find fields that may be removed.
 */
public abstract class CLikeFieldUsageCheckBase extends CheckImplementationBase {

	/** The {@link CLikeLanguageFeatureParserBase} used to extract field identifiers from declaration. */
	protected CLikeLanguageFeatureParserBase languageFeatureParser;

	public CLikeFieldUsageCheckBase(CLikeLanguageFeatureParserBase utils) {
		// A null parser is rejected at construction rather than failing later during execute.
		CCSMAssert.isNotNull(utils);
		languageFeatureParser = utils;
	}

	@Override
	public void execute() throws CheckException {

		// The keys are the parent entities of the field declarations. Each key is then analysed on
		// its own.
		ListMap<ShallowEntity, ShallowEntity> declarationsByTypes = getDeclarationsByTypes();

		for (ShallowEntity type : declarationsByTypes.getKeys()) {

			String xPath = getProcessedEntitiesXPath();
			List<ShallowEntity> entitesToAnalyze = select(type, xPath);

			ShallowEntity parent = type.getParent();
			// Only the direct parent is added, and only when it is itself a type. Entities of
			// outer types further up are not searched.
			if (parent != null && parent.getType() == EShallowEntityType.TYPE) {
				// if parent type exist we need to analyze it as we may access the fields from inner types
				entitesToAnalyze.addAll(select(parent, xPath));
			}

			// Each returned name token gets its own finding, placed on the token's offsets in the
			// unfiltered content.
			for (Pair<IToken, ShallowEntity> unusedVariableToken : determineFieldsWithFinding(entitesToAnalyze,
					getFieldTokensWithDeclaringEntities(declarationsByTypes, type))) {
				IToken token = unusedVariableToken.getFirst();
				context.createFindingForOffsets(getFindingMessage(token.getText()), token.getOffset(),
						token.getEndOffset(), ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);
			}
		}

	}

	/**
	 * Retrieve all declarations that may contain fields and groups them by types to which they belong.
	 * 
	 * @return {@link ListMap} where each declaration is grouped with the type to which it belongs
	 */
	private ListMap<ShallowEntity, ShallowEntity> getDeclarationsByTypes() throws CheckException {
		ListMap<ShallowEntity, ShallowEntity> declarationsByType = new ListMap<>();

		// Declarations are selected from the unfiltered, preprocessed tree. Execute uses the same
		// view for type resolution.
		List<ShallowEntity> fieldDeclarations = select(context.getRootEntity(ECodeViewOption.UNFILTERED_PREPROCESSED),
				getFieldSelectionXPath());

		fieldDeclarations.forEach(delcaration -> {
			// Filtered declarations are dropped before grouping, so they are never searched for or
			// reported.
			if (isFiltered(delcaration)) {
				return;
			}
			declarationsByType.add(delcaration.getParent(), delcaration);
		});

		return declarationsByType;
	}

	/**
	 * Extracts all potential field identifiers from given declarations.
	 * <p>
	 * Returns a set of pairs where the first element contains {@link IToken} that a potential field and the second
	 * element contains declaration from which this token comes from.
	 */
	private Set<Pair<IToken, ShallowEntity>> getFieldTokensWithDeclaringEntities(
			ListMap<ShallowEntity, ShallowEntity> declarationsByTypes, ShallowEntity type) {
		// A declaration naming several variables yields one pair per name. Every pair shares that
		// declaration as its second element.
		return declarationsByTypes.getCollection(type).stream()
				.flatMap(declaration -> languageFeatureParser.getVariableNamesFromTokens(declaration.ownStartTokens())
						.stream().map(fieldToken -> new Pair<>(fieldToken, declaration)))
				.collect(Collectors.toSet());
	}

	/**
	 * Returns tokens that have finding for unused fields.
	 * 
	 * @param entitesToAnalyze
	 *            entities that will be analyzed
	 * @param unanalyzedFieldTokenToParentEntity
	 *            fields that may be removed
	 * 
	 * @return subset of {@code unanalyzedFieldToken} that have finding
	 */
	private Set<Pair<IToken, ShallowEntity>> determineFieldsWithFinding(List<ShallowEntity> entitesToAnalyze,
			Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity) throws CheckException {
		// This works on a copy because the caller's full set is needed unchanged at the end to
		// compute the result.
		Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity = new HashSet<>(
				unanalyzedFieldTokenToParentEntity);
		ITypeResolution typeResolution = context.getTypeResolution(ECodeViewOption.UNFILTERED_PREPROCESSED);
		// The pending set only shrinks, so each later entity is searched only for fields not yet
		// found.
		for (ShallowEntity entityToAnalyze : entitesToAnalyze) {
			ScopedTypeLookup typeLookup = typeResolution.getTypeLookup(entityToAnalyze);

			Set<Pair<IToken, ShallowEntity>> fieldsWithAnalyzeSuccess = determineFieldsWithAnalyzeSuccess(
					failedAnalyzedFieldTokenToParentEntity, entityToAnalyze, typeLookup);
			if (!fieldsWithAnalyzeSuccess.isEmpty()) {
				failedAnalyzedFieldTokenToParentEntity = CollectionUtils.subtract(failedAnalyzedFieldTokenToParentEntity,
						fieldsWithAnalyzeSuccess);
			}

			// Once every field has been found, further entities cannot change the result.
			if (failedAnalyzedFieldTokenToParentEntity.isEmpty()) {
				break;
			}
		}

		return filterFieldsWithFinding(unanalyzedFieldTokenToParentEntity, failedAnalyzedFieldTokenToParentEntity);
	}

	/**
	 * By default returns fields where usage has not found. If check produce findings on usage subclass should override
	 * {@link #createFindingOnFound()} method. If computation of subset of fields based on found types is to complicated
	 * then this method may be overwritten.
	 * 
	 * @param unanalyzedFieldTokenToParentEntity
	 *            input to find failedAnalyzedFieldTokenToParentEntity
	 * @param failedAnalyzedFieldTokenToParentEntity
	 *            fields where usage not found
	 */
	protected Set<Pair<IToken, ShallowEntity>> filterFieldsWithFinding(
			Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity,
			Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity) {

		if (createFindingOnFound()) {
			// In found mode the result is the complement: every field whose usage was found.
			return CollectionUtils.subtract(unanalyzedFieldTokenToParentEntity, failedAnalyzedFieldTokenToParentEntity);
		}
		return failedAnalyzedFieldTokenToParentEntity;
	}

	/**
	 * Returns fields usage of which was successfully analyzed.
	 */
	private Set<Pair<IToken, ShallowEntity>> determineFieldsWithAnalyzeSuccess(
			Set<Pair<IToken, ShallowEntity>> fieldsToCheck, ShallowEntity currentEntity, ScopedTypeLookup typeLookup) {
		Set<Pair<IToken, ShallowEntity>> fieldsWithAnalyzeSuccess = new HashSet<>();
		List<UnmodifiableList<IToken>> ownTokens = currentEntity.ownTokens();
		for (Pair<IToken, ShallowEntity> fieldWithNameToken : fieldsToCheck) {

			IToken fieldToken = fieldWithNameToken.getFirst();
			ShallowEntity field = fieldWithNameToken.getSecond();

			// The declaring entity itself is not searched, so a field's own declaration never
			// counts as a use.
			if (field == currentEntity) { // skip declaration
				continue;
			}

			String fieldName = fieldToken.getText();

			// Computed per field for the scope of the current entity and handed to analyzeTokens,
			// which decides how a shadowed name is treated.
			boolean isShadowed = typeLookup.isShadowingVariable(fieldName, field);

			// Every token list is scanned. Adding the same pair again leaves the set unchanged.
			for (List<IToken> ownToken : ownTokens) {
				boolean foundInTokens = analyzeTokens(ownToken, fieldName, isShadowed);
				if (foundInTokens) {
					fieldsWithAnalyzeSuccess.add(fieldWithNameToken);
				}
			}
		}
		return fieldsWithAnalyzeSuccess;
	}

	/**
	 * @param field
	 *            the field to check
	 * @return {@code true} if the field should be excluded from the analysis.
	 */
	protected boolean isFiltered(ShallowEntity field) {
		// By default every selected declaration is analysed.
		return false;
	}

	/** Returns whether the analysis of the field in the given tokens succeeded */
	protected abstract boolean analyzeTokens(List<IToken> tokens, String fieldName, boolean isShadowed);

	/** Returns xPath to select all declarations | fields | initializations */
	protected abstract String getFieldSelectionXPath();

	/** Returns xPath to select entities that should be examined | methods | static initializers */
	protected abstract String getProcessedEntitiesXPath();

	/** Returns text to display in finding */
	protected abstract String getFindingMessage(String token);

	/**
	 * If check produce finding on usage this method should be override and return true.
	 */
	protected boolean createFindingOnFound() {
		return false;
	}
}

/*
 * Derives IEC 61131 structured-text details for a file from its shallow-parsed entities.
 * getAndExtendIecDetails copies the old detail list, then uses getOrInsertDetail to reuse or
 * append a language detail, a file-type marker and a variable declaration detail, and fills the
 * last one from the VAR, VAR_EXTERNAL and VAR_INPUT meta entities. Each variable's type is read
 * from the first identifier-colon-identifier token run in its attribute entity.
 */
package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.iec.IECLanguageDetail;
import org.solmerio.engine.index.iec.STFileType;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.index.shared.element_details.VariableDeclarationDetail;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Methods shared among IEC61131 content processors. */
public class IEC61131ContentUtils {

	/**
	 * Adds IEC-61131-specific details to the given content details list.
	 * 
	 * {@link VariableDeclarationDetail} will never be null when returned.
	 */
	public static List<TokenElementDetailBase> getAndExtendIecDetails(
			UnmodifiableList<TokenElementDetailBase> oldDetails,
			List<ShallowEntity> entities) {
		// The copy is what gets extended and returned, so the caller's unmodifiable list stays as
		// it was.
		List<TokenElementDetailBase> newDetails = new ArrayList<>(oldDetails);
		IECLanguageDetail languageDetail = getOrInsertDetail(newDetails,
				new IECLanguageDetail(CollectionUtils.asHashSet("ST")));
		// When an existing language detail is reused, the set passed to the new one is discarded,
		// so "ST" is added here to cover that case.
		languageDetail.getLanguages().add("ST");

		// One META entity with subtype TYPE is enough to mark the file as TYPES; otherwise it is
		// CODE.
		if (CollectionUtils.anyMatch(
				ShallowEntityTraversalUtils.listEntitiesOfType(entities,
						EShallowEntityType.META),
				entity -> entity.getSubtype().equals("TYPE"))) {
			// A detail of the same class already in the list is kept, so an earlier file-type
			// marker is not replaced.
			getOrInsertDetail(newDetails, STFileType.TYPES);
		} else {
			getOrInsertDetail(newDetails, STFileType.CODE);
		}

		VariableDeclarationDetail variableDeclarationDetail = getOrInsertDetail(
				newDetails, new VariableDeclarationDetail());
		addVariablesFromAST(variableDeclarationDetail, entities);
		return newDetails;
	}

	/** Finds and returns or inserts the type into the list as necessary */
	@SuppressWarnings("unchecked")
	private static <T extends TokenElementDetailBase> T getOrInsertDetail(
			List<TokenElementDetailBase> details, T newDetail) {
		// The lookup uses the runtime class of newDetail, which makes the unchecked cast match
		// whatever is found.
		T existingDetail = (T) BasicTokenElementInfo
				.getFirstDetailOfType(newDetail.getClass(), details);
		if (existingDetail == null) {
			existingDetail = newDetail;
			details.add(newDetail);
		}
		return existingDetail;
	}

	/**
	 * Add variables found in the parsed entities to the given
	 * {@link VariableDeclarationDetail}.
	 */
	private static void addVariablesFromAST(
			VariableDeclarationDetail variableDeclarationDetail,
			List<ShallowEntity> entities) {
		for (ShallowEntity metaEntity : ShallowEntityTraversalUtils
				.listEntitiesOfType(entities, EShallowEntityType.META)) {
			// Subtypes other than the three below fall through with no effect.
			switch (metaEntity.getSubtype()) {
			case "VAR":
				getVariablesAndTypes(metaEntity.getChildren()).forEach(
						(variableName, type) -> variableDeclarationDetail
								.addLocalVariable(variableName, type));
				break;
			case "VAR_EXTERNAL":
				getVariablesAndTypes(metaEntity.getChildren()).forEach(
						(variableName, type) -> variableDeclarationDetail
								.addExternalVariable(variableName, type));
				break;
			case "VAR_INPUT":
				getVariablesAndTypes(metaEntity.getChildren()).forEach(
						(variableName, type) -> variableDeclarationDetail
								.addInputVariable(variableName, type));
				break;
			}
		}
	}

	/** Get variables and their type from the children of a {@link ShallowEntity} */
	private static PairList<String, String> getVariablesAndTypes(
			UnmodifiableList<ShallowEntity> children) {
		PairList<String, String> variablesAndTypes = new PairList<>();
		for (ShallowEntity variableDefinition : children) {
			// Only children that are variable attributes count; other children are skipped.
			if (variableDefinition.getType() == EShallowEntityType.ATTRIBUTE
					&& variableDefinition.getSubtype().equals("variable")) {
				// For tokens "x : INT ;" the run starts at 0, and the type is the token two places
				// later, "INT"; the name comes from the entity, not from this token.
				int definitionTokensStart = TokenStreamUtils
						.firstTokenOfTypeSequence(variableDefinition
								.includedTokens(), 0, new ETokenType[] {
								ETokenType.IDENTIFIER, ETokenType.COLON,
								ETokenType.IDENTIFIER });
				// A definition without this token run yields -1 and is left out of the result.
				if (definitionTokensStart != -1) {
					variablesAndTypes.add(variableDefinition.getName(),
							variableDefinition.includedTokens()
									.get(definitionTokensStart + 2).getText());
				}
			}
		}
		return variablesAndTypes;
	}

}

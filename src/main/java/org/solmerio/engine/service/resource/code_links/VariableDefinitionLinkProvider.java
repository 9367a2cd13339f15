/*
 * Links identifier tokens naming a variable to the start line of the shallow entity declaring it,
 * honouring nested scopes. registerLinks skips languages without a type-info extractor, then walks
 * the top-level entities recursively from an empty scope. Each entity records its extracted
 * variables in a name-to-declaring-entity map, links its own identifier tokens through that map
 * and hands its children a copy, so nothing a child declares reaches its parent.
 */
package org.solmerio.engine.service.resource.code_links;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Implementation of the {@link TokenElementService.ICodeLinkProvider}
 * interface, that registers links from variable usages to the corresponding
 * variable definition.
 */
public class VariableDefinitionLinkProvider implements TokenElementService.ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) {

		if (!TypeInfoExtractorFactory.supportsLanguage(targetInfo.getLanguage())) {
			return;
		}

		List<ShallowEntity> entities = targetInfo.getShallowEntitiesWithoutPreprocessorTokens();
		ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(targetInfo.getLanguage(),
				logger);
		addVariableDefinitionInfo(entities, extractor, targetInfo, new HashMap<>());
	}

	/**
	 * Recursively collects the variables defined in the given entities and links
	 * identifier tokens to the entity defining the variable of that name within
	 * the current scope.
	 */
	private void addVariableDefinitionInfo(List<ShallowEntity> entities, ITypeInfoExtractor extractor,
			FormattedTokenElementInfo info, Map<String, ShallowEntity> statementListScope) {
		for (ShallowEntity entity : entities) {

			// Plain statements without children share the sibling map, so in `int x = 1; x++;` the
			// second statement sees x.
			Map<String, ShallowEntity> currentScope = statementListScope;
			// Methods and entities with children work on a copy, so a parameter or loop variable
			// is visible only to that entity's tokens and children, not to later siblings.
			if (entity.hasChildren() || entity.getType() == EShallowEntityType.METHOD) {
				currentScope = new HashMap<String, ShallowEntity>(statementListScope);
			}

			List<TypedVariable> variables = extractor.extract(entity);
			for (TypedVariable variable : variables) {
				// Re-declaring a name overwrites its entry, so a use links to the nearest
				// enclosing or most recent declaration.
				currentScope.put(variable.getVariableName(), entity);
			}

			// Only the entity's own tokens are checked here; child tokens are handled by the
			// recursion below, once the scope includes this entity's variables.
			for (IToken currentToken : entity.ownTokens().stream().flatMap(List::stream).toList()) {
				if (currentToken.getType() == ETokenType.IDENTIFIER) {
					ShallowEntity definitionEntity = currentScope.get(currentToken.getText());
					if (definitionEntity != null) {
						info.mapTokenToFile(currentToken, info.getUniformPath(), definitionEntity.getStartLine());
					}
				}
			}

			// A fresh copy per child list keeps child declarations out of this level's scope.
			addVariableDefinitionInfo(entity.getChildren(), extractor, info, new HashMap<>(currentScope));
		}
	}

}

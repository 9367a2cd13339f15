/*
 * Links identifier tokens in a file to the start line of a method declared in that same file whose
 * name matches the token text. It first builds a name-to-method map from the shallow entities
 * (preprocessor tokens excluded), then scans every token once and registers a same-file,
 * line-based link for each match.
 */
package org.solmerio.engine.service.resource.code_links;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Implementation of the {@link TokenElementService.ICodeLinkProvider}
 * interface, that registers links from identifier tokens to the method
 * declaration of the same name.
 */
public class MethodDeclarationLinkProvider implements TokenElementService.ICodeLinkProvider {

	/** {@inheritDoc} */
	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) {

		Map<String, ShallowEntity> methodNameToEntity = new HashMap<>();
		for (ShallowEntity method : ShallowEntityTraversalUtils
				.listEntitiesOfType(targetInfo.getShallowEntitiesWithoutPreprocessorTokens(), EShallowEntityType.METHOD)) {
			// Overloads share a name, so the method visited later overwrites earlier ones and
			// every use links to that single declaration.
			methodNameToEntity.put(method.getName(), method);
		}

		// Matching is by text alone, so a variable sharing a method's name, and the declaration's
		// own name token, are linked too.
		for (IToken token : targetInfo.getTokens()) {
			if (token.getType() == ETokenType.IDENTIFIER) {
				ShallowEntity definitionEntity = methodNameToEntity.get(token.getText());
				if (definitionEntity != null) {
					targetInfo.mapTokenToFile(token, targetInfo.getUniformPath(), definitionEntity.getStartLine());
				}

			}
		}

	}

}

/*
 * Builds a map from each type name to the method names defined on it, by scanning the tokens, with
 * comments and line ends removed, for a method keyword followed by identifier, dot and identifier.
 */
package org.solmerio.engine.index.dependencies.magik;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

import org.solmerio.engine.index.dependencies.IMethodTypeExtractor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.SetMap;

/** Extractor for the method name to type map. */
public class MagikMethodTypeExtractor implements IMethodTypeExtractor {

	/** {@inheritDoc} */
	@Override
	public SetMap<String, String> extractTypeToMethodsMap(TokenElementInfo tokenElement) {
		// Removing comment and end-of-line tokens lets the four-token pattern match across line
		// breaks or comments.
		List<IToken> tokens = MagikTypeExtractor.clearTokens(tokenElement.getTokens());

		SetMap<String, String> typeToMethods = new SetMap<>();

		// The bound keeps i + 3 inside the list, so fewer than four tokens give an empty map.
		for (int i = 0; i < tokens.size() - 3; i++) {
			if (TokenStreamUtils.tokenTypesAt(tokens, i, ETokenType.METHOD, ETokenType.IDENTIFIER, ETokenType.DOT,
					ETokenType.IDENTIFIER)) {
				String typeName = tokens.get(i + 1).getText();
				String methodName = tokens.get(i + 3).getText();
				// For tokens METHOD, a, DOT, b, the entry a → b is added.
				typeToMethods.add(typeName, methodName);
			}
		}
		return typeToMethods;
	}
}

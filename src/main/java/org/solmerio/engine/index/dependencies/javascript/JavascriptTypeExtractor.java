/*
 * Lists the types a JavaScript file declares, for the type index. The content is scanned and its
 * top-level shallow entities are parsed. A file recognised as TypeScript by its path contributes
 * its exported types, and any other file contributes its declared Closure namespaces.
 */
package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.javascript.ClosureJavaScriptDependencyExtractor;
import eu.galriro.check.framework.util.javascript.TypeScriptDependencyExtractor;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;

/**
 * Javascript type extractor. Handles TypeScript
 */
public class JavascriptTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content) throws SolmeRioException {
		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.JAVASCRIPT);
		// TypeScript files go through the same JavaScript scanner and parser, and only the path
		// decides which extraction runs.
		List<ShallowEntity> entities = SolmeRioShallowParserUtils.createParser(ELanguage.JAVASCRIPT).parseTopLevel(tokens);

		if (TypeScriptDependencyExtractor.isTypeScriptFile(uniformPath)) {
			return toTypes(TypeScriptDependencyExtractor.extractExportedTypes(entities, uniformPath));
		} else {
			return toTypes(ClosureJavaScriptDependencyExtractor.getDeclaredNamespaces(entities));
		}
	}

}

package org.solmerio.engine.index.dependencies.iec;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Type extractor for IEC 61131-3 structured text.
 * 
 * This returns all algorithms, algorithm blocks, functions, function blocks
 * and programs declared in the file.
 */
public class StructuredTextTypeExtractor extends TypeExtractorBase {

	/**
	 * Keywords which indicate that the next token will be the type name if the
	 * token is an identifier.
	 */
	static final Set<ETokenType> TYPE_DECLARATION_KEYWORDS = CollectionUtils.asHashSet(
			ETokenType.ALGORITHM, ETokenType.ALGORITHM_BLOCK, ETokenType.FUNCTION,
			ETokenType.FUNCTION_BLOCK, ETokenType.PROGRAM);

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content) {
		List<String> types = new ArrayList<>();

		// The whole content is scanned as tokens, so type keywords inside comments are not
		// matched.
		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.IEC61131);
		IToken previousToken = null;
		for (IToken token : tokens) {
			// A type name is an identifier directly after one of the declaration keywords, e.g.
			// "FUNCTION_BLOCK Motor" yields "Motor".
			if (token.getType().isIdentifier() && previousToken != null
					&& TYPE_DECLARATION_KEYWORDS.contains(previousToken.getType())) {
				types.add(token.getText());
			}
			previousToken = token;
		}

		return toTypes(types);
	}
}

package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Visitor to get all defined Types.
 */
public class TypeExtractingPhpShallowEntityVisitor extends PhpShallowEntityVisitorBase {

	private final List<String> types = new ArrayList<>();

	@Override
	public boolean visit(ShallowEntity entity) {
		switch (entity.getType()) {
		// Functions and classes are both recorded under the current namespace; their bodies are
		// not visited.
		case METHOD:
		case TYPE:
			addQualifiedType(entity.getName());
			return false;
		case STATEMENT:
			List<IToken> tokens = entity.ownStartTokens();
			int index = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.CONST);
			// The bounds check skips a const that ends the token list, so no name is read past the
			// end.
			if (index >= 0 && index + 1 < tokens.size()) {

				// The element after a const is its name
				addQualifiedType(tokens.get(index + 1).getText());
			}

			// no nested statements possible
			return false;
		default:
			return super.visit(entity);
		}
	}

	/** Adds given typeName with current namespace. */
	private void addQualifiedType(String type) {
		types.add(getQualifiedName(type));
	}

	/** @return a list of all PHP Types in the processed file. */
	public List<String> getTypes() {
		// Callers get a read-only list.
		return CollectionUtils.asUnmodifiable(types);
	}

}

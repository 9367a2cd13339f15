/*
 * Finds the names a PHP file declares by walking its shallow entities with a visitor that records
 * functions, classes and constants, each qualified by its enclosing namespace, then turns those
 * names into types.
 */
package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.index.dependencies.ShallowEntityTypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;

/**
 * Type extractor for PHP files.
 */
public class PhpTypeExtractor extends ShallowEntityTypeExtractorBase {

	/** Constructor. */
	public PhpTypeExtractor() {
		super(ELanguage.PHP);
	}

	@Override
	protected List<Type> extractTypes(List<ShallowEntity> entities) {
		// A fresh visitor per call keeps names and namespaces from earlier files out of the
		// result.
		TypeExtractingPhpShallowEntityVisitor visitor = new TypeExtractingPhpShallowEntityVisitor();

		ShallowEntity.traverse(entities, visitor);

		return toTypes(visitor.getTypes());
	}

}

/*
 * Derives the single type of a HANA view model from its uniform path alone, without reading the
 * content. A path lacking a directory or an extension throws SolmeRioException instead of yielding
 * an empty list.
 */
package org.solmerio.engine.index.dependencies.hana_view;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;

/**
 * Extracts the types of SAP HANA view models.
 */
public class HanaViewTypeExtractor extends TypeExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content)
			throws SolmeRioException {
		String typeName = HanaViewDependenciesUtils
				.uniformPathToTypeName(uniformPath);
		if (typeName != null) {
			return toType(typeName);
		}
		return Collections.emptyList();
	}

}

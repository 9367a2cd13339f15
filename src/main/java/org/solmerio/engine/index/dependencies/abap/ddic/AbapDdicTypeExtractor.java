package org.solmerio.engine.index.dependencies.abap.ddic;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;

/**
 * This extractor creates exactly one type, which is the unique name of the file it operates on.
 */
public class AbapDdicTypeExtractor extends TypeExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content) {
		// The content is ignored; the type name depends only on the path.
		Type type = new Type(UniqueAbapElementName.of(uniformPath).getUniqueName());

		return Collections.singletonList(type);
	}

}

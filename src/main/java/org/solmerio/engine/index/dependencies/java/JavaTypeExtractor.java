package org.solmerio.engine.index.dependencies.java;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;

/** JavaTypeExtractor, see {@link #extractTypes(String, String)}. */
public class JavaTypeExtractor extends TypeExtractorBase {

	/** Locate the type for this file. */
	@Override
	public List<Type> extractTypes(String uniformPath, String content) throws SolmeRioException {
		// A Java file yields exactly one type, derived from its path and content.
		return toType(JavaLibrary.getFQClassName(uniformPath, content));
	}

}

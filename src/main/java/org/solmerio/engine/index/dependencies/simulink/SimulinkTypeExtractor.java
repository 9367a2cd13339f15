package org.solmerio.engine.index.dependencies.simulink;

import java.util.List;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;

/**
 * Simulink type extractor. It extracts the type out of the name of the given
 * resource.
 */
public class SimulinkTypeExtractor extends TypeExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content) {
		// The content is ignored; the type comes from the uniform path only.
		return toType(SimulinkParsingAndDependencyUtils.getSimulinkType(uniformPath));
	}
}

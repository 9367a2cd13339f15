/*
 * Lists the type names that a Python file declares. An __init__.py yields only its folder as a
 * dotted name. Any other file is parsed, and for each path suffix without the extension it yields
 * that dotted module name plus the module joined with each class found in the parse. It uses the
 * dependency extractor's path helpers, so these names match the ones that extractor resolves.
 */
package org.solmerio.engine.index.dependencies.python;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;

/** Python type extractor. */
public class PythonTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content) throws SolmeRioException {

		String pathNoExtension = null;

		// For an __init__.py the package is the folder itself, e.g. a/b/__init__.py yields a.b,
		// and its classes are not listed.
		if (PythonDependencyExtractor.isInitPy(uniformPath)) {

			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			return toType(PythonDependencyExtractor.pythonTypeFromUniformPath(parentPath));
		}

		pathNoExtension = PythonDependencyExtractor.removeFileExtension(uniformPath);

		List<String> typeNames = new ArrayList<>();

		List<ShallowEntity> entities = SolmeRioShallowParserUtils.createParser(ELanguage.PYTHON)
				.parseTopLevel(ScannerUtils.getTokens(content, ELanguage.PYTHON));

		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.TYPE);
		// Other TYPE subtypes are dropped, matching the dependency extractor's class check.
		types.removeIf(type -> !type.getSubtype().equals("class"));

		for (String suffix : getAllPathSuffixes(pathNoExtension)) {
			String pythonType = PythonDependencyExtractor.pythonTypeFromUniformPath(suffix);

			// For example, suffix a/mod with class Foo adds a.mod.Foo and then a.mod.
			for (ShallowEntity entity : types) {
				typeNames.add(pythonType + "." + entity.getName());
			}

			typeNames.add(pythonType);
		}

		return toTypes(typeNames);
	}
}

package org.solmerio.engine.index.dependencies.python;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Dependency extractor for Python. */
public class PythonDependencyExtractor extends DependencyExtractorBase {

	/** Magic name for initialization python scripts */
	private static final String INIT_PY = "__init__.py";

	/**
	 * Splits one Python file into one TypeDependencies per top-level class plus a final one for
	 * all other top-level code, so the result is never empty except for a top-level __init__.py.
	 */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger) {

		List<TypeDependencies> typeDependencies = new ArrayList<>();

		// A top-level __init__.py has no parent folder to name its module, so no type can be
		// derived and an empty list is returned.
		if (INIT_PY.equals(uniformPath)) {
			logger.error(
					"Found a top-level __init__.py. We can not extract dependencies from it, and in many projects' dependency resolution will fail completely in this kind of setup. Please be sure to move your __init__.py into a distinct folder, to ensure the module's name can correctly be resolved.");
			return typeDependencies;
		}

		// In contrast to other languages we don't have nested type declarations.
		// So we consider classes as separate types, while all other code is part of the file type.
		List<ShallowEntity> topLevelEntities = new ArrayList<>();

		// Only top-level classes get their own type; nested classes and functions stay inside
		// their top-level entity's dependency set.
		for (ShallowEntity shallowEntity : tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (isClass(shallowEntity)) {
				Pair<String, ListMap<String, ElementLocation>> classDependencies = extractDependenciesFromType(
						shallowEntity.getChildren(), settings.includeThirdPartyDependencies);
				typeDependencies.add(new TypeDependencies(classDependencies.getFirst(), classDependencies.getSecond()));
			} else {
				topLevelEntities.add(shallowEntity);
			}
		}

		Pair<String, ListMap<String, ElementLocation>> topLevelDependencies = extractDependenciesFromType(
				topLevelEntities, settings.includeThirdPartyDependencies);
		typeDependencies.add(new TypeDependencies(topLevelDependencies.getFirst(), topLevelDependencies.getSecond()));

		return typeDependencies;
	}

	/** Checks whether the given entity is a class. */
	private static boolean isClass(ShallowEntity shallowEntity) {
		return shallowEntity.getType() == EShallowEntityType.TYPE && shallowEntity.getSubtype().equals("class");
	}

	/** Extracts a uniform type name (based on the path) and the dependencies defined by the given entity's header */
	private Pair<String, ListMap<String, ElementLocation>> extractDependenciesFromType(List<ShallowEntity> content,
			boolean includeThirdPartyDependencies) {

		Map<String, List<IToken>> imports = new LinkedHashMap<>();

		extractAllImports(content, imports);

		String path = null;
		boolean initPy = false;

		// For __init__.py the module name is the enclosing folder, e.g. "a/b/__init__.py" gives
		// path "a/b", so self-imports of package "a.b" are filtered.
		if (isInitPy(uniformPath)) {
			path = UniformPathUtils.getParentPath(uniformPath);
			initPy = true;
		} else {
			path = uniformPath;
		}
		ListMap<String, ElementLocation> dependencies = new ListMap<>();

		reformatAndFilterImports(includeThirdPartyDependencies, imports, dependencies, path);

		String importingType = path;

		// For __init__.py the type is already determined correctly.
		if (!initPy) {
			importingType = removeFileExtension(importingType);
		}

		// Check for class declaration inside content:
		if (!content.isEmpty() && content.get(0).getParent() != null) {
			importingType = importingType + '.' + content.get(0).getParent().getName();
		}

		importingType = pythonTypeFromUniformPath(importingType);
		// The importing type must resolve even when third-party types are excluded; a null here
		// means the type extractor produced no matching type.
		importingType = resolveImportedType(importingType, false);
		CCSMAssert.isFalse(importingType == null,
				"Importing type not found, something went wrong during dependency extraction or type extraction.");

		return new Pair<>(importingType, dependencies);
	}

	/** Removes the file extension from a uniform path. */
	static String removeFileExtension(String uniformPath) {
		return StringUtils.removeLastPart(uniformPath, '.');
	}

	/**
	 * Converts a uniform Path into a python type by replacing / with .
	 */
	static String pythonTypeFromUniformPath(String uniformPath) {
		return uniformPath.replace('/', '.');
	}

	/** Extracts all import statements from the given entity and puts them into the imports map. */
	private void extractAllImports(List<ShallowEntity> content, Map<String, List<IToken>> imports) {

		for (ShallowEntity shallowEntity : ShallowEntityTraversalUtils.getAllEntities(content)) {

			if (shallowEntity.getType() == EShallowEntityType.META && (shallowEntity.getSubtype().equals("import")
					|| shallowEntity.getSubtype().equals("from"))) {
				imports.putAll(handleImport(shallowEntity));
			}
		}
	}

	/**
	 * Filters the imports that point to the file/type itself and applies reformatting to resolve the imported type.
	 * Adds the filtered imports to the dependencies map.
	 */
	private void reformatAndFilterImports(boolean includeThirdPartyDependencies, Map<String, List<IToken>> imports,
			ListMap<String, ElementLocation> dependencies, String path) {
		for (Map.Entry<String, List<IToken>> singleImport : imports.entrySet()) {

			String resolvedType = resolveImportedType(singleImport.getKey(), includeThirdPartyDependencies);

			if (resolvedType == null) {
				continue;
			}

			// Drops imports that resolve to this file's own path so a module does not depend on
			// itself.
			if (resolvedType.equals(path)) {
				continue;
			}

			dependencies.add(resolvedType, createLocation(uniformPath, singleImport.getValue()));
		}
	}

	/** Handle the import statement by going through the token list and breaking out the relevant type information. */
	private Map<String, List<IToken>> handleImport(ShallowEntity importEntity) {

		List<IToken> importTokens = importEntity.ownStartTokens();
		Map<String, List<IToken>> imports = new LinkedHashMap<>();

		// import statement with , i.e. import foo, bar OR from foo import bar, baz
		if (TokenStreamUtils.contains(importTokens, ETokenType.COMMA)) {
			List<IToken> pathTokens = new ArrayList<>();

			// is a from statement of the form from foo.bar import baz, quux
			if (TokenStreamUtils.contains(importTokens, ETokenType.FROM)) {
				int splitPosition = TokenStreamUtils.firstTokenOfType(importTokens, ETokenType.IMPORT) + 1;
				pathTokens = importTokens.subList(0, splitPosition);
				importTokens = importTokens.subList(splitPosition, importTokens.size());
			} else {
				// plain import of the form import foo, bar: every part needs the import keyword
				int splitPosition = TokenStreamUtils.firstTokenOfType(importTokens, ETokenType.IMPORT) + 1;
				pathTokens = importTokens.subList(0, splitPosition);
				importTokens = importTokens.subList(splitPosition, importTokens.size());
			}
			List<List<IToken>> importsSplit = TokenStreamUtils.split(importTokens, ETokenType.COMMA);
			for (List<IToken> tokenList : importsSplit) {
				extractImportType(Stream.concat(pathTokens.stream(), tokenList.stream()).collect(Collectors.toList()),
						imports);
			}
		} else {
			// single import statement e.g. import foo OR from foo.bar import baz
			extractImportType(importTokens, imports);
		}

		return imports;
	}

	/** Extracts the imported type out of the given token list and adds it to the imports map. */
	private void extractImportType(List<IToken> importTokens, Map<String, List<IToken>> imports) {
		boolean previousMetaToken = false;
		StringBuilder importBuilder = new StringBuilder();

		for (IToken token : importTokens) {

			// A leading dot marks a relative import, so it is replaced by the dotted parent
			// folder, e.g. ".x" in "a/b/m.py" becomes "a.b.x"; further leading dots are appended
			// as they stand.
			if (importBuilder.length() == 0 && token.getType() == ETokenType.DOT) {
				importBuilder.append(pythonTypeFromUniformPath(UniformPathUtils.getParentPath(uniformPath)));
				importBuilder.append(token.getText());
				continue;
			} else if (token.getType() == ETokenType.IMPORT || token.getType() == ETokenType.FROM) {
				if (previousMetaToken && !importBuilder.toString().endsWith(".")) {
					importBuilder.append('.');
				}
				previousMetaToken = true;
				continue;
			} else if (token.getType() == ETokenType.AS) {
				break;
			}

			appendTokenIfValid(previousMetaToken, importBuilder, token);
		}
		// Keyed by the built name, so a duplicate import keeps only the token list of its last
		// occurrence.
		imports.put(importBuilder.toString(), importTokens);
	}

	/** Append the information from the token to the importBuilder, if it is of an expected type. */
	private static void appendTokenIfValid(boolean previousMetaToken, StringBuilder importBuilder, IToken token) {
		// Only identifiers and dots after the first import/from keyword are kept; all other tokens
		// are skipped.
		if (previousMetaToken) {
			if (token.getType() == ETokenType.IDENTIFIER || token.getType() == ETokenType.DOT) {
				importBuilder.append(token.getText());
			}
		}
	}

	/**
	 * Return true if uniform path corresponds to __init__.py.
	 */
	public static boolean isInitPy(String uniformPath) {
		return UniformPathUtils.getElementName(uniformPath).equals(INIT_PY);
	}
}

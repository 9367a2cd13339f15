/*
 * Builds the dependency lists of JavaScript and TypeScript files from shallow-parsed entities.
 * extractDependencies always collects Google Closure namespace dependencies, and for files
 * recognised as TypeScript it also collects dependencies from import statements. Each TypeScript
 * import is sent by its META entity subtype to a handler. The handler resolves the imported path
 * against the file's uniform path and turns it into a type name. It keeps the name only if the
 * type lookup environment knows a type with that prefix, and it records the location of the
 * entity's first token. All TypeScript dependencies of one file are gathered into a single ListMap
 * under the file's own file type.
 */
package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.javascript.ClosureDependencyResult;
import eu.galriro.check.framework.util.javascript.ClosureJavaScriptDependencyExtractor;
import eu.galriro.check.framework.util.javascript.TypeScriptDependencyExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Javascript dependency extractor. */
public class JavascriptDependencyExtractor extends DependencyExtractorBase {

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			ISolmeRioLogger logger) {
		List<TypeDependencies> result = new ArrayList<>();

		// Closure dependencies are collected for every file, TypeScript included, so a TypeScript
		// file can yield both Closure entries and a TypeScript entry.
		result.addAll(getClosureDependencies(tokenElementInfo));
		// The check uses the inherited uniformPath field rather than the path stored in
		// tokenElementInfo.
		if (TypeScriptDependencyExtractor.isTypeScriptFile(uniformPath)) {
			result.addAll(getTypeScriptDependencies(tokenElementInfo));
		}

		return result;
	}

	/** Dependencies for Google Closure Javascript. */
	private List<TypeDependencies> getClosureDependencies(TokenElementInfo tokenElementInfo) {
		List<TypeDependencies> result = new ArrayList<>();

		ClosureDependencyResult closureDependencies = new ClosureJavaScriptDependencyExtractor()
				.getActualDependencies(tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens(),
						tokenElementInfo.getTokens());

		Map<String, SetMap<String, IToken>> dependenciesByNamespace = closureDependencies
				.getDependenciesByNamespace();
		// Yields one TypeDependencies per namespace, mapping each dependency name to a location
		// for every token where that dependency occurs in the current file.
		for (String namespace : dependenciesByNamespace.keySet()) {
			SetMap<String, IToken> dependencies = dependenciesByNamespace.get(namespace);
			ListMap<String, ElementLocation> locations = new ListMap<>();
			for (String dependency : dependencies.getKeys()) {
				for (IToken dependencyLocation : dependencies.getCollection(dependency)) {
					locations.add(dependency, createLocation(uniformPath, dependencyLocation));
				}
			}
			result.add(new TypeDependencies(namespace, locations));
		}
		return result;
	}

	/** Dependencies for TypeScript. */
	private List<TypeDependencies> getTypeScriptDependencies(TokenElementInfo tokenElementInfo) {
		List<TypeDependencies> result = new ArrayList<>();

		ListMap<String, ElementLocation> locations = new ListMap<>();

		// Only META entities are passed on, and their subtype decides which handler runs.
		for (ShallowEntity entity : tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (entity.getType().equals(EShallowEntityType.META)) {
				extractTypeScriptDependenciesFromImportStatements(entity, tokenElementInfo, locations);
			}
		}

		// The file's own path, converted to type format, names the depending type, so the result
		// holds exactly one entry; with no matching imports its ListMap is empty.
		String fileTypePrefix = TypeScriptDependencyExtractor
				.convertUniformPathToTypeFormat(tokenElementInfo.getUniformPath());
		result.add(new TypeDependencies(TypeScriptDependencyExtractor.createFileType(fileTypePrefix), locations));
		return result;
	}

	/** Extracts dependencies to ECMAScript 2015 (ES6) imports/exports. */
	private void extractTypeScriptDependenciesFromImportStatements(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> locations) {
		// Subtypes not listed fall through to the empty default and add nothing.
		switch (entity.getSubtype()) {
		case "import":
			addTypeScriptImportStatementDependency(entity, tokenElementInfo, locations);
			break;
		case "star import":
			addTypeScriptStarImportStatementDependency(entity, tokenElementInfo, locations);
			break;
		case "default export import":
		case "object export import":
			addTypeScriptObjectOrDefaultExportImportStatementDependency(entity, tokenElementInfo, locations);
			break;
		case "triple slash directive import":
			addTypeScriptTripleSlashDirectiveDependency(entity, tokenElementInfo, locations);
			break;
		default:
		}
	}

	/** Adds an import statement dependency */
	private void addTypeScriptImportStatementDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		String importStatement = entity.getName();
		// The entity name carries the imported names and the module path separated by ":#from#:",
		// for example "A, B:#from#:'./util'"; a name without the separator gives fewer than two
		// parts and is skipped.
		String[] parts = importStatement.split(":#from#:");
		if (parts.length < 2) {
			return;
		}
		String filePath = parts[1].trim();
		String typeName = createTypeNameFromPathOrEntityName(filePath);
		if (!typeLookupEnvironment.hasTypeWithPrefix(typeName)) {
			return;
		}
		// The prefix check covers only the module path, and each comma-separated name is appended
		// to it, so "A, B" from './util' records the resolved util type plus ".A" and plus ".B",
		// both at the same location.
		String[] allImportedTypes = parts[0].split(",");
		for (String importedType : allImportedTypes) {
			locations.add(typeName.concat("." + importedType.trim()), createDependencyLocation(tokenElementInfo, entity));
		}
	}

	/** Adds a star import statement dependency */
	private void addTypeScriptStarImportStatementDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		// For a star import the entity name is the module path itself, and the dependency points
		// at that module's file type as a whole.
		String typeName = createTypeNameFromPathOrEntityName(entity.getName());
		if (!typeLookupEnvironment.hasTypeWithPrefix(typeName)) {
			return;
		}
		locations.add(TypeScriptDependencyExtractor.createFileType(typeName),
				createDependencyLocation(tokenElementInfo, entity));
	}

	/**
	 * Creates a text region location at the first token of the given entity.
	 */
	private TextRegionLocation createDependencyLocation(TokenElementInfo tokenElementInfo, ShallowEntity entity) {
		// The entity's start token index refers to the file's full token list, which is why that
		// list is indexed here.
		return createLocation(uniformPath, tokenElementInfo.getTokens().get(entity.getStartTokenIndex()));
	}

	/** Adds an import statement dependency */
	private void addTypeScriptObjectOrDefaultExportImportStatementDependency(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> locations) {
		String typeName = createTypeNameFromPathOrEntityName(entity.getName());
		// The suffix is picked by subtype, and any subtype other than "default export import" gets
		// ".objectExport"; the prefix check runs on the suffixed name.
		if (entity.getSubtype().equals("default export import")) {
			typeName = typeName.concat(".defaultExport");
		} else {
			typeName = typeName.concat(".objectExport");
		}
		if (!typeLookupEnvironment.hasTypeWithPrefix(typeName)) {
			return;
		}
		locations.add(typeName, createDependencyLocation(tokenElementInfo, entity));
	}

	/**
	 * Adds a triple slash directive dependency. Extractor assumes that files with endings .d.ts, .ts,
	 * or .tsx as input.
	 */
	private void addTypeScriptTripleSlashDirectiveDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		// Example: `<reference path="../lib/x.d.ts" />` loses its whitespace, keeps the part after
		// the last '=' and then drops "/>" and quotes, leaving ../lib/x.d.ts.
		String referencePath = StringUtils.removeWhitespace(entity.getName());
		referencePath = StringUtils.getLastPart(referencePath, '=');
		referencePath = StringUtils.removeAll(referencePath, "/>", "\"", "'");

		// find scans from the left, so for x.d.ts the match starts at ".d" and the whole ".d.ts"
		// is cut off, giving ../lib/x; references without a .tsx, .d.ts or .ts ending are ignored.
		Matcher extensionMatcher = Pattern.compile("(\\.tsx$|(\\.d)?\\.ts$)").matcher(referencePath);
		if (!extensionMatcher.find()) {
			return;
		}
		referencePath = referencePath.substring(0, extensionMatcher.start());

		String typeName = createTypeNameFromPathOrEntityName(referencePath);
		// The resolved path is wrapped as a file type, in the same form as star imports, before
		// the prefix check.
		typeName = TypeScriptDependencyExtractor.createFileType(typeName);

		if (!typeLookupEnvironment.hasTypeWithPrefix(typeName)) {
			return;
		}
		locations.add(typeName, createDependencyLocation(tokenElementInfo, entity));
	}

	/** Method that removes quotation marks and creates typename out of file path or import statement */
	private String createTypeNameFromPathOrEntityName(String relativePath) {
		// Quotes are stripped first, because a quoted path would not resolve against the current
		// file's uniform path.
		relativePath = StringUtils.removeAll(relativePath, "\"", "'");
		String fullPath = UniformPathUtils.resolveRelativePath(uniformPath, relativePath);
		return TypeScriptDependencyExtractor.normalizeSlashes(fullPath);
	}

}

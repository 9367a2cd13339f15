package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Dependency extractor CPP files.
 */
public class CppDependencyExtractor extends DependencyExtractorBase {

	/** The dependencies of the current file. */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<String, ElementLocation>();

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger) {

		// All entities, including nested ones, are visited, so includes and declarations inside
		// blocks are also found.
		List<ShallowEntity> entities = tokenElementInfo.getRawShallowEntities();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			extractDependencyFromEntity(settings.includeThirdPartyDependencies, entity);
		}
		return Collections.singletonList(new TypeDependencies(uniformPath, dependencies));
	}

	/** Tries to extract a dependency from the given entity. */
	private void extractDependencyFromEntity(boolean includeThirdPartyDependencies, ShallowEntity entity) {
		switch (entity.getType()) {
		case META:
			extractDependencyFromMetaEntity(includeThirdPartyDependencies, entity);
			break;
		case METHOD:
			extractDependencyFromMethodEntity(includeThirdPartyDependencies, entity);
			break;
		default:
			break;
		}
	}

	/** Check whether the entity is considered a method declaration. */
	private static boolean isMethodDeclaration(ShallowEntity entity) {
		return entity.getSubtype().contains("declaration");
	}

	/** Extract a dependency from a method. This must be a declaration. */
	private void extractDependencyFromMethodEntity(boolean includeThirdPartyDependencies, ShallowEntity entity) {
		// Only non-pure-virtual declarations count; the type extractor registers only
		// implementations under this prefix.
		if (!isMethodDeclaration(entity) || isPureVirtual(entity)) {
			return;
		}

		String methodName = CppDependencyUtils.getMethodName(entity);
		if (methodName == null) {
			return;
		}

		// The prefix must equal CppTypeExtractor.METHOD_TYPE_PREFIX, or the dependency never
		// resolves.
		addDependency("cpp-method:" + methodName, createLocation(entity), includeThirdPartyDependencies);
	}

	/** Extract a dependency from a meta block, if it is an include statement. */
	private void extractDependencyFromMetaEntity(boolean includeThirdPartyDependencies, ShallowEntity entity) {
		// The include pattern runs on the entity subtype; group 1 is the included path.
		Matcher matcher = CPreprocessor.INCLUDE_PATTERN.matcher(entity.getSubtype());
		if (matcher.find()) {
			addHeaderInclude(matcher.group(1), createLocation(entity), includeThirdPartyDependencies);
		}
	}

	/** Creates a location representing a shallow entity. */
	private TextRegionLocation createLocation(ShallowEntity entity) {
		return createLocation(uniformPath, entity.includedTokens());
	}

	/**
	 * Adds a dependency if it is a known dependency or if third party types are settings.includeThirdPartyDependencies
	 * are activated.
	 */
	private void addDependency(String dependency, TextRegionLocation location, boolean includeThirdPartyDependencies) {
		// Names unknown to the lookup environment are dropped unless third-party dependencies are
		// enabled.
		if (includeThirdPartyDependencies || typeLookupEnvironment.isKnownType(dependency)) {
			dependencies.add(dependency, location);
		}
	}

	/** Adds a dependency for a header include. */
	private void addHeaderInclude(String include, TextRegionLocation location, boolean includeThirdPartyDependencies) {
		// Order matters: separators become '/' before path cleaning, and leading "../" segments
		// are stripped after it. For example, "../../util/a.h" becomes "util/a.h".
		include = FileSystemUtils.normalizeSeparators(include);
		include = UniformPathUtils.cleanPath(include);
		include = include.replaceFirst("^(\\.\\./)*", "");

		// This is the same normalization the type extractor applies to header paths, so the two
		// strings can compare equal.
		include = CppDependencyUtils.normalizeHeaderPath(include);

		String dependency = "cpp-header:" + include;
		addDependency(dependency, location, includeThirdPartyDependencies);
	}

	/** Checks whether a method is pure virtual, i.e. has a declaration on the form {uniform declarator} = 0; */
	private static boolean isPureVirtual(ShallowEntity method) {
		// This checks for '=' and '0' as the third- and second-to-last tokens, with one final
		// token after them, e.g. "virtual void f() = 0;".
		List<IToken> tokens = method.includedTokens();
		int length = tokens.size();
		return length > 3 && tokens.get(length - 3).getType() == ETokenType.EQ
				&& tokens.get(length - 2).getText().equals("0");
	}

}

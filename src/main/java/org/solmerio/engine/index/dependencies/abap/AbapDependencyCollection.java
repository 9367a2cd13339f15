package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractionSettings;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collects dependency locations while extracting ABAP call dependencies.
 */
public class AbapDependencyCollection {
	/** Uniform path of the analyzed unit. Locations relative to this path! */
	private final String uniformPath;

	/** Name of the analyzed element. */
	private final UniqueAbapElementName ownElementName;

	/** Dependencies of the current unit (target -> locations) */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<>();

	/** Include third party dependencies? */
	private final boolean includeThirdPartyDependencies;

	/** Type lookup environment. */
	private final ITypeLookupEnvironment typeLookupEnvironment;

	/** All built-in ABAP types. (uppercase for case-insensitive lookup) */
	private static final Set<String> BUILT_IN_TYPES = new HashSet<>(Arrays.asList("B", "C", "D", "DECFLOAT16",
			"DECFLOAT34", "F", "I", "INT8", "N", "P", "S", "STRING", "T", "X", "XSTRING", "INT1", "INT2", "INT4",
			"DEC", "DF16_DEC", "DF16_RAW", "DF34_DEC", "DF34_RAW", "FLTP", "CHAR", "LCHR", "SSTRING", "RAW", "LRAW",
			"RAWSTRING", "DATS", "TIMS", "ACCP", "NUMC", "CLNT", "LANG", "CURR", "CUKY", "QUAN", "UNIT", "DF16_SCL",
			"DF34_SCL", "PREC", "VARC"));

	/** Creates a new instance. */
	/* package */ AbapDependencyCollection(String uniformPath, UniqueAbapElementName ownElementName,
			DependencyExtractionSettings settings, ITypeLookupEnvironment typeLookupEnvironment) {
		// Every location created here is relative to this path.
		this.uniformPath = uniformPath;
		this.ownElementName = ownElementName;
		this.includeThirdPartyDependencies = settings.includeThirdPartyDependencies;
		this.typeLookupEnvironment = typeLookupEnvironment;
	}

	/** Creates a new instance, deriving the element name from the uniform path. */
	public AbapDependencyCollection(String uniformPath, DependencyExtractionSettings settings,
			ITypeLookupEnvironment typeLookupEnvironment) {
		this(uniformPath, AbapUtils.createElementNameFromPath(uniformPath), settings, typeLookupEnvironment);
	}

	/**
	 * Adds all known dependencies (class or interface) from the given type (return
	 * type of function or element of table).
	 */
	/* package */ void addDependencyToReturnType(AbapCallDependencyExtractor.PotentiallyUnknownType returnType,
			IToken... dependencyLocationTokens) {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, dependencyLocationTokens);
		// A precisely known type is recorded under its own name, and the third-party step is
		// skipped.
		if (returnType.preciseTypeIsKnown()) {
			dependencies.add(returnType.preciseType.getName(), location);
			return;
		}
		// If the exact type is unknown, we check the type name.
		addThirdPartyDependencyIfEnabled(returnType.typeName, location);
	}

	/** Processes an ABAP type reference. */
	/* package */ void processTypeReference(String targetName, IToken... locationTokens) {
		// Only the structure part is resolved, e.g. "ZSTRUCT-FIELD" becomes "ZSTRUCT". A name
		// without '-' stays unchanged.
		String baseTargetName = stripComponentNameFromStructComponentType(targetName);
		Optional<Type> resolvedType = AbapDependencyExtractor.findType(typeLookupEnvironment, baseTargetName,
				ownElementName);

		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationTokens);
		if (resolvedType.isPresent()) {
			dependencies.add(resolvedType.get().getName(), location);
			return;
		}

		addThirdPartyDependencyIfEnabled(baseTargetName, location);
	}

	/** Struct component types may have the format {@code struct_name-component_name}, 
	 *  but possibly also just {@code struct_name} */
	private static String stripComponentNameFromStructComponentType(String targetName) {
		String baseTargetName = StringUtils.getFirstPart(targetName, '-');
		return baseTargetName;
	}

	/**
	 * Creates dependencies to the given object types for all tokens at specified
	 * indices. See {@link #addDependency(IToken, EAbapObjectType...)}.
	 */
	/* package */ void addDependenciesForTokenTexts(List<Integer> nameIndices, List<IToken> tokens,
			EAbapObjectType... possibleObjectTypes) {
		for (int nameIndex : nameIndices) {
			addDependency(tokens.get(nameIndex), possibleObjectTypes);
		}
	}

	/**
	 * Creates a dependency based on the abap name reference by the token. If the
	 * same dependency exists as different types, the specified resolution order is
	 * applied, i.e. the first dependency from the first type in the provided order
	 * will be selected.
	 * 
	 * @see #addDependency(String, TextRegionLocation, EAbapObjectType...)
	 */
	/* package */ void addDependency(IToken token, EAbapObjectType... possibleObjectTypes) {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, token);
		// Upper-cased so that lookups and the built-in check do not depend on how the source
		// spells the name.
		String abapName = AbapDependencyExtractor.getReferencedAbapName(token).toUpperCase();
		addDependency(abapName, location, possibleObjectTypes);
	}

	/**
	 * Creates a dependency for a given function name.
	 * 
	 * @see #addDependency(String, TextRegionLocation, EAbapObjectType...)
	 */
	/* package */ void addDependencyToFunction(String referencedFunctionName, IToken locationToken) {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationToken);
		// Functions are indexed under a unique identifier, but the third-party fallback records
		// the plain function name.
		String uniqueFunctionName = AbapTypeExtractor.createUniqueFunctionIdentifier(referencedFunctionName);
		if (typeLookupEnvironment.isKnownType(uniqueFunctionName)) {
			dependencies.add(uniqueFunctionName, location);
			return;
		}
		addThirdPartyDependencyIfEnabled(referencedFunctionName, location);
	}

	/**
	 * Resolves the given name to the first possible element of the provided object
	 * types, i.e. if multiple object types are provided and name exists for all of
	 * them, then the dependency will resolve to the first object type in the given
	 * order if multiple objects / object types match the reference name.
	 * 
	 * <p>
	 * If no matching dependency is found, but the dependency exists as different
	 * object type, we create a dependency accordingly. If no known objects are
	 * found, the target of the dependency is resolved to the given name (which, may
	 * be an external reference or incorrectly referenced since objects are globally
	 * accessible).
	 * 
	 * <p>
	 * If no object types are provided or at least one object type is unknown, we
	 * match the name only.
	 * 
	 * @return the referenced element name as {@link UniqueAbapElementName}, if it
	 *         could be resolved, otherwise an empty {@link Optional}.
	 */
	public Optional<UniqueAbapElementName> addDependency(String typeName, TextRegionLocation location,
			EAbapObjectType... possibleObjectTypes) {
		// The order of the object types matters: the first one whose qualified name is known is
		// recorded, and the method returns at once.
		for (EAbapObjectType objectType : possibleObjectTypes) {
			UniqueAbapElementName abapElement = new UniqueAbapElementName(typeName, objectType);
			String uniqueObjectName = abapElement.getUniqueName();
			if (typeLookupEnvironment.isKnownType(uniqueObjectName)) {
				dependencies.add(uniqueObjectName, location);
				return Optional.of(abapElement);
			}
		}
		// Name-only match for types stored without an object-type qualifier. After a match,
		// the third-party step below is skipped, and the result stays empty.
		if (typeLookupEnvironment.isKnownType(typeName)) {
			dependencies.add(typeName, location);
			return Optional.empty();
		}
		addThirdPartyDependencyIfEnabled(typeName, location, possibleObjectTypes);

		return Optional.empty();
	}

	/**
	 * Adds a third-party dependency (for the given type name). If possible, it is
	 * resolved to the object type used by the reference (case of pseudo qualifier).
	 * If the object type is unknown, it remains unresolved. References to built-in
	 * types are excluded.
	 */
	private void addThirdPartyDependencyIfEnabled(String typeName, TextRegionLocation location,
			EAbapObjectType... possibleObjectTypes) {
		if (!includeThirdPartyDependencies) {
			return;
		}
		// Built-in types are never recorded. The compare ignores case because the set holds
		// upper-case names only.
		if (BUILT_IN_TYPES.contains(typeName.toUpperCase())) {
			return;
		}

		// With exactly one object type, the name is qualified with it. With none or several, no
		// single type can be chosen, so the bare upper-case name is used.
		if (possibleObjectTypes.length == 1) {
			String uniqueObjectName = new UniqueAbapElementName(typeName, possibleObjectTypes[0]).getUniqueName();
			dependencies.add(uniqueObjectName, location);
		} else {
			dependencies.add(typeName.toUpperCase(), location);
		}
	}

	/**
	 * Returns the dependency locations (grouped by target name).
	 */
	public ListMap<String, ElementLocation> getDependencies() {
		// This is the live map, not a copy, so later additions are visible to holders of the
		// returned map.
		return dependencies;
	}

}

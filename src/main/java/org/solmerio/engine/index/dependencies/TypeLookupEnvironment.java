package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;

/**
 * {@link ITypeLookupEnvironment} for the standard case that a collection of type infos is given.
 */
public class TypeLookupEnvironment implements ITypeLookupEnvironment {

	/** Map from fully qualified names to the corresponding type. */
	private final Map<String, Type> knownTypes;

	/** Caches whether any known type starts with a given prefix. */
	private final Map<String, Boolean> prefixCache;

	/**
	 * @param typeInfos
	 *            all type infos extracted for the current project.
	 * @param caseInsensitive
	 *            <code>true</code> if type names are treated case insensitive.
	 * 
	 */
	public TypeLookupEnvironment(Collection<TypeInfo> typeInfos, boolean caseInsensitive) {
		if (caseInsensitive) {
			// Both maps are case-insensitive together, so prefix cache keys follow the same rule
			// as the type lookup.
			this.knownTypes = new CaseInsensitiveMap<>();
			this.prefixCache = new CaseInsensitiveMap<>();
		} else {
			this.knownTypes = new HashMap<>();
			this.prefixCache = new HashMap<>();
		}

		for (TypeInfo typeInfo : typeInfos) {
			List<Type> types = typeInfo.getTypes();
			for (Type type : types) {
				// The same name defined in several files is combined through Type.merge instead of
				// the last one replacing the others.
				this.knownTypes.merge(type.getName(), type, (type1, type2) -> type1.merge(type2, caseInsensitive));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isKnownType(String fullQualifiedName) {
		return knownTypes.containsKey(fullQualifiedName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasTypeWithPrefix(String prefix) {
		// Both true and false results are cached; containsKey separates a cached false from a
		// missing entry. knownTypes is filled only in the constructor, so cached answers never go
		// stale.
		if (prefixCache.containsKey(prefix)) {
			return prefixCache.get(prefix);
		}

		// The first query for each prefix scans all known type names.
		boolean ignoreCase = knownTypes instanceof CaseInsensitiveMap;
		for (String type : knownTypes.keySet()) {
			if (type.regionMatches(ignoreCase, 0, prefix, 0, prefix.length())) {
				prefixCache.put(prefix, true);
				return true;
			}
		}

		prefixCache.put(prefix, false);
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Type lookupType(String fullQualifiedName) {
		return knownTypes.get(fullQualifiedName);
	}
}

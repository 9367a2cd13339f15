package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for type extractors. */
public abstract class TypeExtractorBase implements ITypeExtractor {

	/** Returns a list of type objects by mapping each element of <code>typeNames</code> to a corresponding {@link Type}. */
	public static List<Type> toTypes(Collection<String> typeNames) {
		return CollectionUtils.map(typeNames, Type::new);
	}

	/** Creates a single type. */
	protected List<Type> toType(String typeName) {
		// Returns a one-element list.
		return toTypes(Collections.singleton(typeName));

	}

	/** Transforms a list of types into a list of type names. */
	public static List<String> getTypeNames(Collection<Type> types) {
		return CollectionUtils.map(types, Type::getName);
	}

	/** Returns for the given <code>uniformPath</code> all path suffixes, starting with the last segment. */
	protected static List<String> getAllPathSuffixes(String uniformPath) {
		// Shorter suffixes come first. For example, "a/b/C.java" gives "C.java", then "b/C.java",
		// then "a/b/C.java".
		List<String> result = new ArrayList<>();
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		for (int i = parts.length - 1; i >= 0; --i) {
			String[] suffixParts = Arrays.copyOfRange(parts, i, parts.length);
			result.add(UniformPathUtils.concatenate(suffixParts));
		}
		return result;
	}
}

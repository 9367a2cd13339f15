package org.solmerio.engine.index.dependencies;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This type extractor uses the path of a file as an approximation for a type. It removes the extension, replaces the dots in the remaining path with underscores and the
 * slashes with dots. This type extractor may be useful in cases where we do not want to extract types but paths of files to denote dependencies.
 */
public class FakeTypeExtractor extends TypeExtractorBase {

	/** Could be used to configure this type extractor to ignore more file extensions. */
	private static final Set<String> IGNORED_EXTENSIONS = CollectionUtils.asHashSet("csproj");

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content) {
		// Files with an ignored extension declare no type at all.
		if (IGNORED_EXTENSIONS.contains(UniformPathUtils.getExtension(uniformPath))) {
			return Collections.emptyList();
		}

		// just take the path without extension
		uniformPath = StringUtils.removeLastPart(uniformPath, '.');
		// Dots are escaped before slashes become dots, so "a/b.c/d.java" becomes "a.b_c.d" and
		// path segments stay distinguishable from dots in names.
		uniformPath = uniformPath.replace('.', '_');
		uniformPath = uniformPath.replace('/', '.');
		return toType(uniformPath);
	}

}

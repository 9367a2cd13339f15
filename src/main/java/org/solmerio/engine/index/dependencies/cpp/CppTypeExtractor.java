package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;

/**
 * Type extractor for CPP. For each non-static method defined in the file a
 * type consisting of the method name is created. For header files
 * additionally types corresponding to the types referenced by dependencies
 * from implementation files are created from the file path.
 */
public class CppTypeExtractor extends TypeExtractorBase {

	/** Prefix used for all method type names. */
	/* package */static final String METHOD_TYPE_PREFIX = "cpp-method:";

	/** Prefix used for all header type names. */
	/* package */static final String HEADER_TYPE_PREFIX = "cpp-header:";

	/** Set of typical C/C++ header file extensions. */
	private static final Set<String> HEADER_FILE_EXTENSIONS = new HashSet<String>(
			Arrays.asList("h", "hh", "hpp", "hxx"));

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content)
			throws SolmeRioException {
		List<String> typeNames = new ArrayList<String>();

		// Headers are registered under every path suffix, so an include written relative to any
		// enclosing directory can match.
		if (isHeaderFile(uniformPath)) {
			List<String> paths = getAllPathSuffixes(uniformPath);
			for (String path : paths) {
				typeNames.add(HEADER_TYPE_PREFIX
						+ CppDependencyUtils.normalizeHeaderPath(path));
			}
		}

		// Headers also go through this step, so methods defined inside them become types too.
		extractMethodImplementations(content, typeNames);

		return toTypes(typeNames);
	}

	/** Extracts all methods and adds them as types. */
	private static void extractMethodImplementations(String content, List<String> result)
			throws SolmeRioException {
		List<ShallowEntity> entities = SolmeRioShallowParserUtils
				.createParser(ELanguage.CPP).parseTopLevel(
						ScannerUtils.getTokens(content, ELanguage.CPP));
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {

			// Declarations and static methods are skipped, so no dependency can resolve to them.
			if (entity.getSubtype().contains("declaration")
					|| CppDependencyUtils.isStaticMethod(entity)) {
				continue;
			}

			String name = CppDependencyUtils.getMethodName(entity);
			if (name != null) {
				// Methods without a recognizable name are left out.
				result.add(METHOD_TYPE_PREFIX + name);
			}
		}
	}

	/** Returns if the given file is a header file based on its file extension. */
	private static boolean isHeaderFile(String uniformPath) {
		// Lowercasing makes "A.H" count as a header; only the four listed extensions qualify.
		return HEADER_FILE_EXTENSIONS.contains(UniformPathUtils
				.getExtension(uniformPath.toLowerCase()));
	}
}

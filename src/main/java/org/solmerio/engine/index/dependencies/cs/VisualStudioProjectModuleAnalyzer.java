package org.solmerio.engine.index.dependencies.cs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.dotnet.resource.parser.ESolutionFormatVersion;
import org.solmerio.engine.dotnet.resource.parser.ProjectParser;
import org.solmerio.engine.index.dependencies.IProjectModuleAnalyzer;
import org.solmerio.engine.index.dependencies.ProjectModule;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** Analyzes VisualStudio project files including their dependencies. */
public class VisualStudioProjectModuleAnalyzer
		implements IProjectModuleAnalyzer {

	/** The file extension of Visual Studio Project files */
	private static final String VS_PROJECT_FILE_EXTENSION = "csproj";

	/** {@inheritDoc} */
	@Override
	public List<String> filterKeys(Collection<String> keys) {
		// The extension check ignores case, so "App.CSPROJ" is accepted as well.
		Predicate<String> isProjectFilePredicate = key -> VS_PROJECT_FILE_EXTENSION
				.equalsIgnoreCase(UniformPathUtils.getExtension(key));
		return keys.stream().filter(isProjectFilePredicate)
				.collect(Collectors.toList());
	}

	/** {@inheritDoc} */
	@Override
	public List<ProjectModule> extractModules(
			List<BasicTokenElementInfo> moduleFiles, ISolmeRioLogger logger) {
		List<ProjectModule> projectModules = new ArrayList<>();
		for (BasicTokenElementInfo moduleFile : moduleFiles) {
			// A file that fails to parse is logged and left out, so fewer modules than files may
			// be returned.
			parseModuleFile(moduleFile, projectModules, logger);
		}
		return projectModules;
	}

	/** Parses and adds {@link ProjectModule} information. */
	private static void parseModuleFile(BasicTokenElementInfo moduleFile,
			List<ProjectModule> projectModules, ISolmeRioLogger logger) {
		try {
			ProjectParser.VisualStudioProject project = ProjectParser
					.parse(moduleFile.getText());

			Set<String> sourceFiles = resolveRelativePaths(moduleFile,
					project.getRelativeSources());

			Set<String> projectReferences = resolveRelativePaths(moduleFile,
					project.getProjectReferences());
			// The module is keyed by the project file's own uniform path. Sources and references
			// are already resolved against it.
			projectModules.add(new ProjectModule(moduleFile.getUniformPath(),
					sourceFiles, projectReferences));
		} catch (SolmeRioException e) {
			// Parse errors are logged and the module is dropped. Other project files are still
			// processed.
			logger.error("Error parsing project module "
					+ moduleFile.getUniformPath() + ": " + e.getMessage(), e);
		} catch (ESolutionFormatVersion.UnsupportedFormatException e) {
			// Unsupported formats only warn. No module is created for them.
			logger.warn("Ignoring " + moduleFile.getUniformPath()
					+ " with unsupported format");
		}
	}

	/**
	 * Resolves a set of paths which are relative to a base element.
	 * <ul>
	 * <li>For relative paths: Normalize and resolve relative to the provided
	 * base element.
	 * <li>For paths starting with an project-wide Variable like
	 * $(MSBuildExtensionsPath), which path cannot be easily resolved: just
	 * return the paths are these are often standard-build files which cannot be
	 * used in a significant way in dependency analysis.
	 * </ul>
	 */
	private static Set<String> resolveRelativePaths(
			BasicTokenElementInfo baseElement,
			Collection<String> relativePaths) {
		// A set, so a file listed twice in the project yields one entry.
		Set<String> result = new HashSet<>();
		for (String sourceFile : relativePaths) {
			// Separators are normalized first, so backslash paths from the project file resolve
			// and the "$(" check sees the same form.
			String normalizedSourcePath = UniformPathUtils
					.normalizeAllSeparators(sourceFile);
			// Paths starting with an MSBuild variable are kept as written, apart from separator
			// normalization.
			if (normalizedSourcePath.startsWith("$(")) {
				result.add(normalizedSourcePath);
			} else {
				// Resolved against the project file's location, e.g. "Src/A.cs" next to
				// "p/App.csproj" becomes "p/Src/A.cs".
				result.add(UniformPathUtils.resolveRelativePath(
						baseElement.getUniformPath(), normalizedSourcePath));
			}
		}
		return result;
	}
}

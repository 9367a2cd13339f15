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
import org.solmerio.engine.dotnet.resource.parser.IProject;
import org.solmerio.engine.dotnet.resource.parser.ProjectParser;
import org.solmerio.engine.index.dependencies.IProjectModuleAnalyzer;
import org.solmerio.engine.index.dependencies.ProjectModule;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** {@link IProjectModuleAnalyzer} for CSharp Visual Studio Projects. */
public class VisualStudioProjectModuleAnalyzer implements IProjectModuleAnalyzer {
	/**
	 * Matched case-insensitively against the key's extension, so "a/B.CSPROJ" is accepted as well
	 * as "b.csproj".
	 */
	private static final String VS_PROJECT_FILE_EXTENSION = "csproj";

	@Override
	public List<String> filterKeys(Collection<String> keys) {
		Predicate<String> isProjectFilePredicate = key -> VS_PROJECT_FILE_EXTENSION
				.equalsIgnoreCase(UniformPathUtils.getExtension(key));
		return keys.stream().filter(isProjectFilePredicate).collect(Collectors.toList());
	}

	@Override
	public List<ProjectModule> extractModules(List<BasicTokenElementInfo> moduleFiles, ISolmeRioLogger logger) {
		List<ProjectModule> projectModules = new ArrayList<>();
		for (BasicTokenElementInfo moduleFile : moduleFiles) {
			// Each file is parsed on its own; a file that fails to parse is logged and skipped, so
			// the result can be shorter than moduleFiles.
			parseModuleFile(moduleFile, projectModules, logger);
		}
		return projectModules;
	}

	/** Parse a file by {@link ProjectParser#parse(String)} and extract a {@link ProjectModule}. */
	private static void parseModuleFile(BasicTokenElementInfo moduleFile, List<ProjectModule> projectModules,
			ISolmeRioLogger logger) {
		// AssertionError is caught too, so a failing assertion inside parsing skips only this file
		// instead of aborting the whole extraction.
		try {
			IProject project = ProjectParser.parse(moduleFile.getText());

			// Resolve relative paths
			Set<String> sourceFiles = resolveRelativePaths(moduleFile, project.getRelativeSources());
			Set<String> projectReferences = resolveRelativePaths(moduleFile, project.getProjectReferences());

			projectModules
					.add(new ProjectModule(moduleFile.getUniformPath(), sourceFiles, projectReferences));
		} catch (SolmeRioException | AssertionError e) {
			// On error, log message and continue with other files
			logger.error("Error parsing project module " + moduleFile.getUniformPath() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Resolve a list of relative paths of a project file to relative paths to the project base path
	 */
	private static Set<String> resolveRelativePaths(BasicTokenElementInfo baseElement, Collection<String> relativePaths) {
		// A set, so the same source listed twice in the project appears once.
		Set<String> result = new HashSet<>();

		for (String sourceFile : relativePaths) {

			String normalizedSourcePath = UniformPathUtils.normalizeAllSeparators(sourceFile);
			// Paths that start with an MSBuild property such as "$(SolutionDir)" cannot be
			// resolved against the project file, so they are kept verbatim.
			if (normalizedSourcePath.startsWith("$(")) {
				// we can not process those paths --> just store them as they are in the set
				result.add(normalizedSourcePath);
			} else {
				// Resolved relative to the project file's own uniform path, so "..\Lib\A.cs" in
				// "src/App/App.csproj" becomes a path under "src/Lib".
				result.add(UniformPathUtils.resolveRelativePath(baseElement.getUniformPath(), normalizedSourcePath));
			}
		}

		return result;
	}
}

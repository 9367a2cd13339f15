/*
 * Builds an ArchitectureAssessmentInfo from an ArchitectureDefinition. convertToAssessmentInfo
 * first finds the languages of all files known to the lookup that are not supported. It then
 * converts the component tree recursively, starting from the definition itself as root, and last
 * appends one policy entry for each sorted dependency policy. Wherever a type name has to be
 * shown, it is resolved through getFileForType to the first file the lookup returns, or kept as
 * the type name when there is no file.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.configuration.ArchitectureAnalysisConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Has only static methods. No state is kept between calls.
 */
public class ArchitectureAssessmentInfoUtils {

	/** Converts an Architecture Definition to an Architecture Assessment Info */
	public static ArchitectureAssessmentInfo convertToAssessmentInfo(ArchitectureDefinition annotatedArchitecture,
																	 ITypeToFileLookup typeToFileLookup)
			throws StorageException {

		// Languages come from file paths, and the set drops duplicates, so two Java files count as
		// one language.
		Set<ELanguage> usedLanguages = new HashSet<>();
		for (String uniformPath : typeToFileLookup.getAllFiles()) {
			usedLanguages.add(ELanguage.fromPath(uniformPath));
		}
		// The result holds the used languages minus the supported ones. For example, if the used
		// set is {A, B} and only A is supported, the result is {B}, and it is reported below by
		// its readable name.
		Set<ELanguage> unsupportedLanguages = CollectionUtils.subtract(usedLanguages,
				ArchitectureAnalysisConfiguration.SUPPORTED_LANGUAGES);

		ArchitectureAssessmentInfo architectureAssessment = new ArchitectureAssessmentInfo(
				convertArchitecture(annotatedArchitecture, typeToFileLookup),
				annotatedArchitecture.getOrphans(),
				annotatedArchitecture.isFileBased(),
				annotatedArchitecture.getFindingCreation(),
				unsupportedLanguages.stream().map(language -> language.getReadableName()).collect(Collectors.toSet()));

		// Policies are added after the info object exists, because addPolicy changes that object.
		// They are added in the order given by getSortedPolicies.
		addDependencyPolicies(architectureAssessment, annotatedArchitecture, typeToFileLookup);

		return architectureAssessment;
	}

	private static ArchitectureAssessmentInfo.ArchitectureComponentInfo convertArchitecture(ArchitectureDefinition annotatedArchitecture,
																 ITypeToFileLookup typeToFileLookup) {
		// The definition is passed as the component to convert, so the root goes through the same
		// recursion as every child.
		return convertComponent(annotatedArchitecture, annotatedArchitecture, typeToFileLookup);
	}

	private static ArchitectureAssessmentInfo.ArchitectureComponentInfo convertComponent(ComponentNode component,
															  ArchitectureDefinition annotatedArchitecture,
															  ITypeToFileLookup typeToFileLookup) {
		ArchitectureAssessmentInfo.ArchitectureComponentInfo result = new ArchitectureAssessmentInfo.ArchitectureComponentInfo(
				component.getName(), component.getPosition(), component.getDimension(),
				getMatchedTypes(component, typeToFileLookup),
				component.getStereotype(),
				annotatedArchitecture.getOverlapComponentsWarnings(component));

		// Each child is converted recursively and appended in the order getSubComponents returns.
		// The recursion goes as deep as the tree.
		if (component.hasSubComponents()) {
			for (ComponentNode child : component.getSubComponents()) {
				result.addSubComponent(convertComponent(child, annotatedArchitecture, typeToFileLookup));
			}
		}
		return result;
	}

	private static Map<String, String> getMatchedTypes(ComponentNode component,
													   ITypeToFileLookup typeToFileLookup) {
		// The map is keyed by type, so a type that appears twice among the matched types gives a
		// single entry.
		Map<String, String> result = new HashMap<>();
		for (String type : component.getMatchedTypes()) {
			result.put(type, getFileForType(type, typeToFileLookup));
		}
		return result;
	}

	/** Returns the first filename of a set of files representing a given type. If none exists (e.g. in javascript),
	 * return the type itself.
	 */
	private static String getFileForType(String type, ITypeToFileLookup typeToFileLookup) {
		// Only the first file is used. For example, ["a/X.java", "b/X.java"] gives "a/X.java", and
		// an empty list falls through to return the type name.
		List<String> files = typeToFileLookup.getFilesForType(type);
		if (!files.isEmpty()) {
			return files.get(0);
		}
		return type;
	}

	private static void addDependencyPolicies(ArchitectureAssessmentInfo architectureAssessment,
											  ArchitectureDefinition annotatedArchitecture,
											  ITypeToFileLookup typeToFileLookup) {
		for (DependencyPolicy policy : annotatedArchitecture.getSortedPolicies()) {
			String sourceComponent = policy.getSource().getName();
			String targetComponent = policy.getTarget().getName();

			ArchitectureAssessmentInfo.DependencyPolicyInfo dependencyPolicy = new ArchitectureAssessmentInfo.DependencyPolicyInfo(sourceComponent,
					targetComponent, policy.getType(), policy.getAssessment(), policy.getPoints());

			Set<TypeDependency> typeDependencies = policy.getTypeDependencies();
			for (TypeDependency typeDependency : typeDependencies) {
				dependencyPolicy.addDependency(createTypeDependencyInfo(typeDependency, typeToFileLookup));
			}

			architectureAssessment.addPolicy(dependencyPolicy);
		}
	}

	/**
	 * Public, so a single TypeDependency can be converted outside the policy loop. Source and
	 * target are each resolved to a file in the same way as component types.
	 */
	public static ArchitectureAssessmentInfo.TypeDependencyInfo createTypeDependencyInfo(TypeDependency typeDependency, ITypeToFileLookup typeToFileLookup) {
		return new ArchitectureAssessmentInfo.TypeDependencyInfo(typeDependency.getSource(), typeDependency.getTarget(),
				getFileForType(typeDependency.getSource(), typeToFileLookup),
				getFileForType(typeDependency.getTarget(), typeToFileLookup));
	}
}

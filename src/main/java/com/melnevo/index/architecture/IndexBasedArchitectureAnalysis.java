package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Assesses the architectures whose entry in the {@link ArchitectureReferenceIndex} changed (because
 * the architecture file or the dependencies of the code changed) against the type dependencies of
 * the code. Stores the assessment in the {@link ArchitectureAssessmentIndex} and, if the architecture
 * asks for it, findings for policy violations and for orphans (code mapped to no component) in the
 * findings partition named by the uniform path of the architecture.
 */
@ASolmeRioProcessor(description = "Assesses the changed architectures against the type dependencies of the code.")
public class IndexBasedArchitectureAnalysis extends SolmeRioProcessorBase {

	/** Category of the findings (the analysis group of the architecture analysis). */
	private static final String FINDING_CATEGORY = "Architecture Conformance";

	/** Group of the findings for policy violations. */
	private static final String VIOLATION_FINDING_GROUP = "Architecture violation";

	/** Group of the findings for orphans. */
	private static final String ORPHAN_FINDING_GROUP = "Unmatched Types";

	/** Finding property holding the source of a violating dependency. */
	private static final String VIOLATION_SOURCE_PROPERTY = "architecture-dependency-violation-source";

	/** Finding property holding the target of a violating dependency. */
	private static final String VIOLATION_TARGET_PROPERTY = "architecture-dependency-violation-target";

	/** The content index holding the architecture files. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index holding the architecture files.")
	public TokenElementIndex contentIndex;

	/** The types of the code and their files. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The index of types and their files.")
	public TypeIndex typeIndex;

	/** The type dependencies of the code. */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "r-index", description = "The type dependencies of the code.")
	public TypeDependencyIndex typeDependencyIndex;

	/** The changed architectures. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "delta", description = "The architectures to assess.")
	public KeyDelta architectureReferenceDelta;

	/** The index the assessments are written to. */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "rw-index", description = "The index holding the assessments.")
	public ArchitectureAssessmentIndex assessmentIndex;

	/** The index the findings are written to. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index holding the violations.")
	public FindingsIndex findingsIndex;

	/** The findings schema, which decides which findings are kept. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the findings schema from.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> architecturePaths = architectureReferenceDelta.getAddedOrChangedKeysAsStrings();
		if (architecturePaths.isEmpty()) {
			return null;
		}

		ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();
		// the scopes are built at most once and shared by all architectures of the same kind
		Map<String, ListMap<String, ElementLocation>> typeBasedScope = null;
		Map<String, ListMap<String, ElementLocation>> fileBasedScope = null;

		List<TokenElementInfo> elements = contentIndex.getValues(architecturePaths);
		for (int i = 0; i < architecturePaths.size(); i++) {
			String architecturePath = architecturePaths.get(i);
			TokenElementInfo element = elements.get(i);
			if (element == null) {
				// the file was deleted; its assessment and findings are removed with its reference
				continue;
			}

			ArchitectureDefinition architecture;
			try {
				architecture = new ArchitectureDefinitionReader(getLogger()).read(architecturePath, element.getText());
			} catch (SolmeRioException e) {
				getLogger().error("Cannot assess architecture " + architecturePath + ": " + e.getMessage(), e);
				assessmentIndex.removeValue(architecturePath);
				findingsIndex.removeFindings(Collections.singletonList(architecturePath));
				continue;
			}

			Map<String, ListMap<String, ElementLocation>> scope;
			if (architecture.isFileBased()) {
				if (fileBasedScope == null) {
					fileBasedScope = buildFileBasedScope(typeDependencyIndex, typeToFilesLookup);
				}
				scope = fileBasedScope;
			} else {
				if (typeBasedScope == null) {
					typeBasedScope = buildTypeBasedScope(typeDependencyIndex);
				}
				scope = typeBasedScope;
			}
			new ArchitectureAnnotater(architecture, scope).annotateArchitectureWithResult();

			ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architecture, typeToFilesLookup);
			assessmentIndex.setValue(architecturePath,
					ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(architecture, typeToFileLookup));
			updateFindings(architecturePath, architecture, typeToFileLookup);
		}
		return null;
	}

	/**
	 * Builds the scope of a type-based architecture: for each type of the code the types it depends
	 * on, with the places of the dependencies.
	 */
	public static Map<String, ListMap<String, ElementLocation>> buildTypeBasedScope(
			TypeDependencyIndex typeDependencyIndex) throws StorageException {
		Map<String, ListMap<String, ElementLocation>> scope = new HashMap<>();
		for (List<TypeDependencies> typeDependenciesOfFile : typeDependencyIndex.getAllTypeDependencies()) {
			for (TypeDependencies typeDependencies : typeDependenciesOfFile) {
				ListMap<String, ElementLocation> dependencies = scope.computeIfAbsent(typeDependencies.getType(),
						type -> new ListMap<>());
				for (Map.Entry<String, List<ElementLocation>> entry : typeDependencies.getDependencyLocations()
						.entrySet()) {
					dependencies.addAll(entry.getKey(), entry.getValue());
				}
			}
		}
		return scope;
	}

	/**
	 * Builds the scope of a file-based architecture: for each file of the code (with types) the files
	 * it depends on, with the places of the dependencies. Dependencies on types without a known file
	 * and dependencies of a file on itself are left out.
	 */
	public static Map<String, ListMap<String, ElementLocation>> buildFileBasedScope(
			TypeDependencyIndex typeDependencyIndex, ListMap<String, String> typeToFilesLookup)
			throws StorageException {
		Map<String, ListMap<String, ElementLocation>> scope = new HashMap<>();
		PairList<String, ArrayList<TypeDependencies>> entries = typeDependencyIndex.getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			String file = entries.getFirst(i);
			ListMap<String, ElementLocation> dependencies = scope.computeIfAbsent(file, path -> new ListMap<>());
			for (TypeDependencies typeDependencies : entries.getSecond(i)) {
				for (Map.Entry<String, List<ElementLocation>> dependency : typeDependencies.getDependencyLocations()
						.entrySet()) {
					List<String> targetFiles = typeToFilesLookup.getCollection(dependency.getKey());
					if (targetFiles == null) {
						continue;
					}
					for (String targetFile : targetFiles) {
						if (!targetFile.equals(file)) {
							dependencies.addAll(targetFile, dependency.getValue());
						}
					}
				}
			}
		}
		return scope;
	}

	/**
	 * Replaces the findings of the architecture by findings for its violating dependencies and its
	 * orphans, unless the architecture creates no findings.
	 */
	private void updateFindings(String architecturePath, ArchitectureDefinition architecture,
			ITypeToFileLookup typeToFileLookup) throws StorageException {
		findingsIndex.removeFindings(Collections.singletonList(architecturePath));
		if (architecture.getFindingCreation() == EFindingCreationType.NONE) {
			return;
		}

		ListMap<String, IndexFinding> findingsByFile = new ListMap<>();
		for (DependencyPolicy policy : architecture.getSortedPolicies()) {
			for (TypeDependency dependency : policy.getViolatingDependencies()) {
				ElementLocation location = determineViolationLocation(policy, dependency, typeToFileLookup);
				if (location == null) {
					continue;
				}
				DetachedFinding finding = new DetachedFinding(VIOLATION_FINDING_GROUP, FINDING_CATEGORY,
						createViolationMessage(policy, dependency), location);
				finding.setProperty(VIOLATION_SOURCE_PROPERTY, dependency.getSource());
				finding.setProperty(VIOLATION_TARGET_PROPERTY, dependency.getTarget());
				findingsByFile.add(location.getUniformPath(), new IndexFinding(finding, commit.getTimestamp()));
			}
		}

		for (String orphan : architecture.getOrphans()) {
			for (String file : typeToFileLookup.getFilesForType(orphan)) {
				DetachedFinding finding = new DetachedFinding(ORPHAN_FINDING_GROUP, FINDING_CATEGORY,
						orphan + " is not mapped to any component of the architecture " + architecturePath,
						new ElementLocation(file, file));
				findingsByFile.add(file, new IndexFinding(finding, commit.getTimestamp()));
			}
		}

		if (findingsByFile.isEmpty()) {
			return;
		}
		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		for (String file : findingsByFile.getKeys()) {
			findings.add(file, new ArrayList<>(findingsByFile.getCollection(file)));
		}
		findingsIndex.setFindings(architecturePath, findings, findingsSchemaIndex.getFindingsSchema());
	}

	/**
	 * Returns the location of a violation finding: the first place in the code where the dependency
	 * occurs, else the first file of its source; null if neither is known.
	 */
	private static ElementLocation determineViolationLocation(DependencyPolicy policy, TypeDependency dependency,
			ITypeToFileLookup typeToFileLookup) {
		List<ElementLocation> locations = policy.getLocations(dependency);
		if (!locations.isEmpty()) {
			return locations.get(0);
		}
		List<String> files = typeToFileLookup.getFilesForType(dependency.getSource());
		if (files.isEmpty()) {
			return null;
		}
		return new ElementLocation(files.get(0), files.get(0));
	}

	/** Returns the message of a violation finding. */
	private static String createViolationMessage(DependencyPolicy policy, TypeDependency dependency) {
		String components = policy.getSource().getName() + " to " + policy.getTarget().getName();
		if (policy.isImplicit()) {
			return "The dependency " + dependency + " is not allowed: no policy allows dependencies from "
					+ components;
		}
		return "The dependency " + dependency + " violates the policy denying dependencies from " + components;
	}
}

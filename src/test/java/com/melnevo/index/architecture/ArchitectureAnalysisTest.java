/*
 * Tests the architecture conformance analysis end to end on one in-memory project storage: a
 * project is created with a profile holding the architecture group, then two architecture files
 * and the type and dependency indexes of a small shop are written at one commit. The `run` helper
 * passes these indexes, a delta of changed architectures and the commit to the processor driver.
 * The stored assessments and findings are checked, then fed to the metrics mapping synchronizer
 * and the assessment service. Finally the type-based architecture is replaced by invalid XML and
 * run again. The `addType` helper fixes each dependency's line, which the finding lines are
 * checked against.
 */
package com.melnevo.index.architecture;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.TypeInfo;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.handler.SolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.LoadedBundles;
import com.melnevo.index.ProcessorRun;
import com.melnevo.service.architecture.ArchitectureAssessmentService;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The architecture conformance analysis, run by the processor driver with the parameters of the trigger the
 * architecture configuration creates for a project, assesses a type-based and a file-based architecture against the
 * type dependencies of a small shop and stores the assessments and the findings kept by the project's findings schema.
 */
class ArchitectureAnalysisTest {

	/** The type-based architecture. */
	private static final String TYPES = "arch/types.architecture";

	/** The file-based architecture, which creates no findings. */
	private static final String FILES = "arch/files.architecture";

	/** The commit the analysis runs for. */
	private static final CommitDescriptor COMMIT = new CommitDescriptor("default", 1000);

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/**
	 * Types are mapped to the deepest matching component; a denied and an uncovered dependency are violations (a
	 * tolerated one, an allowed one and one into an enclosing component are not), an unmapped type of the code is an
	 * orphan, a library type is not. A file-based architecture maps files. The metrics mapping keeps each
	 * architecture's files under its path. An architecture changed into invalid XML loses its assessment and findings.
	 */
	@Test
	void assessesArchitectures() throws Exception {
		// Storage with the bundles loaded; the global partition needs the default user so the
		// project creator's "admin" and the service's user lookup find it.
		IStorageSystemProvider storage = LoadedBundles.createStorage();
		SchemaAwareStorageSystem global = IndexUtils.getGlobalPartition(storage);
		UserUtils.createDefaultUser(global, LoadedBundles.MESSAGE_BROKER);
		// The group and option names give the finding type ids asserted below, such as
		// "Architecture Conformance/Architecture violation".
		AnalysisGroup group = new AnalysisGroup("Architecture Conformance");
		group.setOptionValue("Architecture violation", "RED");
		group.setOptionValue("Unmatched Types", "YELLOW");
		QualityIndicator indicator = new QualityIndicator("Architecture");
		indicator.addGroup(group);
		AnalysisProfile profile = new AnalysisProfile("Layers", "", EnumSet.of(ELanguage.JAVA),
				EnumSet.of(EAnalysisTool.MELNEVO));
		profile.addQualityIndicator(indicator);
		ProjectConfiguration configuration = new ProjectConfiguration("Shop", "shop", null);
		configuration.setEmbeddedProfile(profile);
		// Project creation is what installs the analysis trigger checked next; the profile is
		// embedded, so no stored profile is needed.
		new ProjectCreator(storage, LoadedBundles.MESSAGE_BROKER, new SpecificationLoader(), Optional.of("admin"),
				EInitializationReason.PROJECT_CREATION).createProject(configuration);
		SchemaAwareStorageSystem project = IndexUtils.openProjectStorageSystem(storage, "shop");
		// The trigger index key is the analysis class's simple name, so the trigger exists before
		// the analysis is run by hand.
		assertThat(project.openProjectIndex(TriggerIndex.class, null).getAllKeys())
				.contains(IndexBasedArchitectureAnalysis.class.getSimpleName());

		// The commit must be known to the project, since the analysis writes with it.
		project.openProjectIndex(CommitDescriptorIndex.class, null).insertCommit(new ParentedCommitDescriptor(COMMIT));
		// Branch and timestamp match COMMIT, so every index opened with this option writes at that
		// commit and reads its head.
		HistoryAccessOption write = HistoryAccessOption.readHeadWriteTimestamp("default", 1000);
		TokenElementIndex content = project.openProjectIndex(TokenElementIndex.class, "content", write);
		// Model nests in Core, and its regex is a narrower part of Core's, so Model types match
		// both; Core may not depend on UI except the tolerated Cart to View, and no policy covers
		// Data.
		content.setValue(TYPES, TokenElementInfo.createWithLocalPreprocessing(TYPES, ELanguage.XML,
				"<architecture>\n"
						+ "  <component name=\"UI\"><code-mapping type=\"include\" regex=\"shop\\.ui\\..*\"/></component>\n"
						+ "  <component name=\"Core\"><code-mapping type=\"include\" regex=\"shop\\.core\\..*\"/>\n"
						+ "    <component name=\"Model\"><code-mapping type=\"include\" regex=\"shop\\.core\\.model\\..*\"/></component>\n"
						+ "  </component>\n"
						+ "  <component name=\"Data\"><code-mapping type=\"include\" regex=\"shop\\.data\\..*\"/></component>\n"
						+ "  <policy source=\"UI\" target=\"Core\" type=\"allow\"/>\n"
						+ "  <policy source=\"Core\" target=\"UI\" type=\"deny\">\n"
						+ "    <tolerated-dependency source=\"shop.core.Cart\" target=\"shop.ui.View\"/>\n"
						+ "  </policy>\n</architecture>\n"));
		// File-based: regexes match file paths, not type names, and finding creation is switched
		// off.
		content.setValue(FILES, TokenElementInfo.createWithLocalPreprocessing(FILES, ELanguage.XML,
				"<architecture file-based=\"true\" finding-creation=\"none\">\n"
						+ "  <component name=\"Front\"><code-mapping type=\"include\" regex=\"shop/ui/.*\"/></component>\n"
						+ "  <component name=\"Back\"><code-mapping type=\"include\" regex=\"shop/(core|data)/.*\"/></component>\n"
						+ "  <policy source=\"Front\" target=\"Back\" type=\"allow\"/>\n</architecture>\n"));
		// Both indexes are written at the commit, so the analysis reads them at head.
		TypeIndex types = project.openProjectIndex(TypeIndex.class, write);
		TypeDependencyIndex dependencies = project.openProjectIndex(TypeDependencyIndex.class, write);
		// View uses `java.lang.String`, a type not stored in the type index, so it must not become
		// an orphan.
		addType(types, dependencies, "shop.ui.View", "shop.core.Cart", "java.lang.String");
		addType(types, dependencies, "shop.ui.Menu");
		addType(types, dependencies, "shop.core.Cart", "shop.ui.View", "shop.ui.Menu", "shop.data.Db",
				"shop.core.model.Item");
		addType(types, dependencies, "shop.core.model.Item", "shop.core.Cart");
		addType(types, dependencies, "shop.data.Db");
		// Strings matches no component regex, so it is the orphan of both architectures.
		addType(types, dependencies, "shop.util.Strings");
		ArchitectureAssessmentIndex assessments = project.openProjectIndex(ArchitectureAssessmentIndex.class, write);
		FindingsIndex findings = project.openProjectIndex(FindingsIndex.class, write);
		FindingsSchemaIndex schema = project.openProjectIndex(FindingsSchemaIndex.class, null);

		// Both architectures are in the delta, so both are assessed in one run.
		run(content, types, dependencies, assessments, findings, schema, TYPES, FILES);

		ArchitectureAssessmentInfo typeBased = assessments.getValue(TYPES);
		assertThat(typeBased.getOrphans()).containsExactly("shop.util.Strings");
		// Cart appears only under Core and Item only under Model, although Item also matches
		// Core's regex; top-level components come before the nested one.
		assertThat(typeBased.getRoot().getSubComponentsRecursively())
				.extracting(component -> component.getName() + component.getMatchedTypes().keySet())
				.containsExactly("UI[shop.ui.Menu, shop.ui.View]", "Core[shop.core.Cart]", "Data[shop.data.Db]",
						"Model[shop.core.model.Item]");
		// The uncovered Core-to-Data dependency shows as a denied, invalid policy; the Core-to-UI
		// policy keeps the tolerated Cart-to-View dependency in its list, sorted by target.
		assertThat(typeBased.getPolicies()).extracting(ArchitectureAnalysisTest::describe).containsExactly(
				"Core>Data DENY INVALID [shop.core.Cart -> shop.data.Db (shop/core/Cart.java -> shop/data/Db.java)]",
				"Core>UI DENY INVALID [shop.core.Cart -> shop.ui.Menu (shop/core/Cart.java -> shop/ui/Menu.java), "
						+ "shop.core.Cart -> shop.ui.View (shop/core/Cart.java -> shop/ui/View.java)]",
				"UI>Core ALLOW VALID [shop.ui.View -> shop.core.Cart (shop/ui/View.java -> shop/core/Cart.java)]");
		assertThat(findings.getFindings(TYPES, "shop/core/Cart.java")).extracting(IndexFinding::getTypeId,
				IndexFinding::getMessage, finding -> finding.getProperties().get("architecture-dependency-violation-target"),
				finding -> ((TextRegionLocation) finding.getLocation()).getRawStartLine()).containsExactlyInAnyOrder(
						tuple("Architecture Conformance/Architecture violation",
								"The dependency shop.core.Cart -> shop.data.Db is not allowed: no policy allows dependencies from Core to Data",
								"shop.data.Db", 3),
						tuple("Architecture Conformance/Architecture violation",
								"The dependency shop.core.Cart -> shop.ui.Menu violates the policy denying dependencies from Core to UI",
								"shop.ui.Menu", 2));
		// Findings are kept per architecture partition and file, so the orphan's finding lies
		// under its own file.
		assertThat(findings.getFindings(TYPES, "shop/util/Strings.java")).extracting(IndexFinding::getTypeId)
				.containsExactly("Architecture Conformance/Unmatched Types");

		ArchitectureAssessmentInfo fileBased = assessments.getValue(FILES);
		assertThat(fileBased.isFileBased()).isTrue();
		// In the file-based assessment, orphans and dependencies are named by file path.
		assertThat(fileBased.getOrphans()).containsExactly("shop/util/Strings.java");
		// Cart's dependencies on View and Menu have no Back-to-Front policy and become a denied,
		// invalid one; Item to Cart stays within Back.
		assertThat(fileBased.getPolicies()).extracting(ArchitectureAnalysisTest::describe).containsExactly(
				"Back>Front DENY INVALID [shop/core/Cart.java -> shop/ui/Menu.java (shop/core/Cart.java -> shop/ui/Menu.java), "
						+ "shop/core/Cart.java -> shop/ui/View.java (shop/core/Cart.java -> shop/ui/View.java)]",
				"Front>Back ALLOW VALID [shop/ui/View.java -> shop/core/Cart.java (shop/ui/View.java -> shop/core/Cart.java)]");
		// finding-creation="none" leaves this architecture's partition empty though its policy is
		// invalid.
		assertThat(findings.getFindingsInPartition(FILES)).isEmpty();

		MetricsToArchitectureMetricsMappingIndex mappings = project
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, write);
		// The synchronizer reads the assessments just written, for both architectures.
		ListMap<String, Object> mappingParameters = new ListMap<>();
		mappingParameters.add("architecture-assessment.r-index", assessments);
		mappingParameters.add("architecture-assessment.delta", KeyDelta.fromStrings(List.of(TYPES, FILES), List.of()));
		mappingParameters.add("metric-to-arch-mapping.rw-index", mappings);
		mappingParameters.add("types.r-index", types);
		assertThat(ProcessorRun.run(ArchitectureMetricsMappingIndexSynchronizer.class, mappingParameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		// Each entry joins an architecture component path and a source file path, split by
		// "<-sep->"; the type-based architecture yields ten of them.
		assertThat(mappings.getAllMappingsForArchitecture(TYPES)).hasSize(10).contains("-architectures-/" + TYPES
				+ "/types.architecture/UI/-src-/shop/ui/Menu.java<-sep->shop/ui/Menu.java");

		User admin = global.openGlobalIndex(UserIndex.class, null).getValue("admin");
		ArchitectureAssessmentService service = new ArchitectureAssessmentService();
		// The service checks permissions against the global indexes, so the admin, groups,
		// projects and permissions all come from the same storage.
		service.init(new SolmeRioServiceInfo(new ServicePermissions(admin, "shop",
				global.openGlobalIndex(UserGroupIndex.class, null), global.openGlobalIndex(ProjectIndex.class, null),
				global.openGlobalIndex(PermissionIndex.class, null)), storage, "shop", admin, new SpecificationLoader(),
				null, null, null, LoadedBundles.MESSAGE_BROKER, false, false, null));
		// The query's path names the architecture; the answer is read as a JSON tree.
		JsonNode answer = new ObjectMapper().readTree(service.process(new HttpQuery(EHttpMethod.GET, TYPES, "", null,
				Map.of(), null, List.of(EMimeType.JSON))).getTextContent());
		// Index 1 is the Core-to-UI policy, which declares the tolerated dependency on View.
		assertThat(answer.at("/policies/1/toleratedDependencies/0/to").asText()).isEqualTo("shop.ui.View");
		// Subcomponent 1 is Core; Item matches its regex too, so an overlap warning names it.
		assertThat(answer.at("/root/subComponents/1/overlapWarnings/0").asText()).isEqualTo("shop.core.model.Item");

		// An unclosed root element makes the architecture invalid XML.
		content.setValue(TYPES, TokenElementInfo.createWithLocalPreprocessing(TYPES, ELanguage.XML, "<architecture>"));
		run(content, types, dependencies, assessments, findings, schema, TYPES);
		// A failed parse still lets the run succeed, but the stale assessment and its findings are
		// removed.
		assertThat(assessments.getValue(TYPES)).isNull();
		assertThat(findings.getFindingsInPartition(TYPES)).isEmpty();
	}

	/** Describes the policy by its components, type, assessment and dependencies. */
	private static String describe(DependencyPolicyInfo policy) {
		// Policy type and assessment type are printed as their enum constants, such as DENY and
		// INVALID, matching the expected strings.
		return policy.getFrom() + ">" + policy.getTo() + " " + policy.getPolicyType() + " " + policy.getAssessmentType()
				+ " " + policy.getDependencies();
	}

	/**
	 * Stores the type (in the file named by it) and its dependencies on the targets, each at its own line of the file.
	 */
	private static void addType(TypeIndex types, TypeDependencyIndex dependencies, String type, String... targets)
			throws Exception {
		// The file is derived from the type name, e.g. "shop.core.model.Item" becomes
		// "shop/core/model/Item.java", so the file-based architecture's path regexes apply.
		String file = type.replace('.', '/') + ".java";
		PairList<String, TypeInfo> typeInfos = new PairList<>();
		typeInfos.add(file, TypeInfo.createFromTypeNames(List.of(type), "hash"));
		types.setValues(typeInfos);
		ListMap<String, ElementLocation> locations = new ListMap<>();
		for (int i = 0; i < targets.length; i++) {
			// The location id is "file:line" and the region starts and ends on that line with zero
			// offsets, so the finding's raw start line equals the target's position.
			locations.add(targets[i], new TextRegionLocation(file + ":" + (i + 1), file, 0, 0, i + 1, i + 1));
		}
		ArrayList<TypeDependencies> value = new ArrayList<>();
		value.add(new TypeDependencies(type, locations));
		dependencies.setValue(file, value);
	}

	/** Runs the analysis for the changed architectures, which must succeed. */
	private void run(TokenElementIndex content, TypeIndex types, TypeDependencyIndex dependencies,
			ArchitectureAssessmentIndex assessments, FindingsIndex findings, FindingsSchemaIndex schema,
			String... architectures) throws Exception {
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("content.r-index", content);
		parameters.add("types.r-index", types);
		parameters.add("type-dependencies.r-index", dependencies);
		// The delta lists the given architectures as changed and none as deleted.
		parameters.add("architecture-references.delta", KeyDelta.fromStrings(List.of(architectures), List.of()));
		parameters.add("architecture-assessment.rw-index", assessments);
		parameters.add("findings.rw-index", findings);
		parameters.add("findings-schema.r-index", schema);
		parameters.add("commit.value", COMMIT);
		// Any other state, such as a failed run, fails the test here.
		assertThat(ProcessorRun.run(IndexBasedArchitectureAnalysis.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}
}

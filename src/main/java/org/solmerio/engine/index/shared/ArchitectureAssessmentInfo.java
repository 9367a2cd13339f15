package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * JS-exported class of both the index and the client to describe architecture
 * assessments.
 */
@ExportToJavaScript
public class ArchitectureAssessmentInfo implements Serializable {

	/** Silence warning. */
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant is used both on a field and on the matching JsonCreator parameter, so
	 * serialized and deserialized property names stay identical.
	 */
	private static final String ROOT_PROPERTY = "root";
	private static final String ORPHANS_PROPERTY = "orphans";
	private static final String FILE_BASED_PROPERTY = "fileBased";
	private static final String FINDING_CREATION_PROPERTY = "findingCreation";
	private static final String UNSUPPORTED_LANGUAGES_PROPERTY = "unsupportedLanguages";

	/** The root of all components this assessment is based on. */
	@JsonProperty(ROOT_PROPERTY)
	public final ArchitectureComponentInfo root;

	/**
	 * The names of the file-system elements that were matched by the root
	 * component block but not by any of its children.
	 */
	@JsonProperty(ORPHANS_PROPERTY)
	private final List<String> orphans;

	/** The dependency policies defined for the sub blocks. */
	@JsonProperty("policies")
	private final List<DependencyPolicyInfo> policies = new ArrayList<>();

	/** Whether the FS elements represent files/directories or classes/packages. */
	@JsonProperty(FILE_BASED_PROPERTY)
	public final boolean fileBased;

	/** Whether findings should be created for this assessment. */
	@JsonProperty(FINDING_CREATION_PROPERTY)
	public final EFindingCreationType findingCreation;

	/**
	 * The scope include pattern.
	 */
	@JsonProperty("scopeIncludePattern")
	private String scopeIncludePattern = "";

	/**
	 * The scope exclude pattern.
	 */
	@JsonProperty("scopeExcludePattern")
	private String scopeExcludePattern = "";

	/** Architectural constraints generated from the architecture asssessment. */
	@JsonProperty("constraints")
	private final Set<ArchitectureConstraintInfo> constraints = new HashSet<>();

	/**
	 * The languages included inside the root component block and not supported by the
	 * assessment engine.
	 */
	@JsonProperty(UNSUPPORTED_LANGUAGES_PROPERTY)
	private final Set<String> unsupportedLanguages = new HashSet<>();

	/** Constructor */
	@JsonCreator
	public ArchitectureAssessmentInfo(@JsonProperty(ROOT_PROPERTY) ArchitectureComponentInfo root,
			@JsonProperty(ORPHANS_PROPERTY) Collection<String> orphans,
			@JsonProperty(FILE_BASED_PROPERTY) boolean fileBased,
			@JsonProperty(FINDING_CREATION_PROPERTY) EFindingCreationType findingCreation,
			@JsonProperty(UNSUPPORTED_LANGUAGES_PROPERTY) Collection<String> unsupportedLanguages) {

		// Only root and findingCreation are checked. Orphans and languages fail on the copies
		// below if null.
		CCSMAssert.isNotNull(root);
		CCSMAssert.isNotNull(findingCreation);

		this.root = root;
		// The orphans are copied, so later changes to the caller's collection are not seen. A null
		// collection fails here instead of in the assertions above.
		this.orphans = new ArrayList<>(orphans);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;
		// Same as the orphans: the languages are copied into the set, duplicates collapse and
		// order is lost.
		this.unsupportedLanguages.addAll(unsupportedLanguages);
	}

	/** Add a policy. */
	public void addPolicy(DependencyPolicyInfo policy) {
		policies.add(policy);
	}

	/** Add a constraint. */
	public void addConstraint(ArchitectureConstraintInfo constraint) {
		// ArchitectureConstraintInfo does not override equals, so two constraints with the same
		// patterns are kept as separate entries.
		constraints.add(constraint);
	}

	/** Returns the number of orphans, see {@link #orphans}. */
	public int orphanCount() {
		return orphans.size();
	}

	/** Returns names of orphans */
	public List<String> getOrphans() {
		// Returns the live list, so changes through it also change orphanCount.
		return orphans;
	}

	/**
	 * Returns the total number of invalid dependencies, i.e. the number of
	 * dependencies that are not matched by the appropriate tolerations.
	 */
	public int violationCount() {
		int violations = 0;
		for (DependencyPolicyInfo policy : policies) {
			if (policy.getAssessmentType() == EAssessmentType.INVALID) {
				// Only policies assessed as INVALID count, so a policy with a null assessment type
				// never adds violations. The tolerated entries are assumed to be among the
				// dependencies: 5 dependencies with 2 tolerated add 3.
				violations += policy.dependencies.size() - policy.toleratedDependencies.size();
			}
		}
		return violations;
	}

	/** Returns whether findings should be created for this assessment. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns a read-only view on the contained policies. */
	public List<DependencyPolicyInfo> getPolicies() {
		// Callers must use addPolicy to change policies. The other getters of this class return
		// the live collections.
		return CollectionUtils.asUnmodifiable(policies);
	}

	/** Returns the root component of the information. */
	public ArchitectureComponentInfo getRoot() {
		return root;
	}

	/** Sets the include scope pattern. */
	public void setIncludeScopePattern(String scopeIncludePattern) {
		// No null check here, unlike the default of "".
		this.scopeIncludePattern = scopeIncludePattern;
	}

	/** Sets the exclude scope pattern. */
	public void setExcludeScopePattern(String scopeExcludePattern) {
		this.scopeExcludePattern = scopeExcludePattern;
	}

	/**
	 * Returns architectural constraints generated from the architecture assessment.
	 */
	public Set<ArchitectureConstraintInfo> getConstraints() {
		// Returns the live set, so additions bypass addConstraint.
		return constraints;
	}

	/**
	 * Returns the languages included inside the root component block and not
	 * supported by the assessment engine.
	 */
	public Set<String> getUnsupportedLanguages() {
		return unsupportedLanguages;
	}

	/** Returns the scope exclude pattern. */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Returns the scope include pattern. */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Returns whether this is a file-based architecture. */
	public boolean isFileBased() {
		return fileBased;
	}

	/**
	 * Block representing and architectural constraint that was generated from
	 * the architecture assessment.
	 */
	public static class ArchitectureConstraintInfo implements Serializable {

		/** Silence warning. */
		private static final long serialVersionUID = 1L;

		/** The source annotation matcher pattern. */
		@JsonProperty("sourcePattern")
		private final String sourcePattern;

		/** The target annotation matcher pattern. */
		@JsonProperty("targetPattern")
		private final String targetPattern;

		/** Constructor */
		public ArchitectureConstraintInfo(String sourcePattern, String targetPattern) {
			CCSMAssert.isNotNull(sourcePattern);
			CCSMAssert.isNotNull(targetPattern);

			this.sourcePattern = sourcePattern;
			this.targetPattern = targetPattern;
		}
	}

	/**
	 * Information about an architecture component as well as the found
	 * dependencies to other components.
	 */
	@ExportToJavaScript
	public static class ArchitectureComponentInfo implements Serializable {

		/** Silence warning. */
		private static final long serialVersionUID = 1L;

		private static final String POSITION_PROPERTY = "position";
		private static final String NAME_PROPERTY = "name";
		private static final String DIMENSION_PROPERTY = "dimension";
		private static final String MATCHEDTYPES_PROPERTY = "matchedTypes";
		private static final String STEREOTYPE_PROPERTY = "stereotype";
		private static final String OVERLAPWARNINGS_PROPERTY = "overlapWarnings";

		/** The component name. */
		@JsonProperty(NAME_PROPERTY)
		public final String name;

		/** Position on the canvas. */
		@JsonProperty(POSITION_PROPERTY)
		@ExportAsType("!{x: number, y: number}")
		public final Point position;

		/** Dimension of the block. */
		@JsonProperty(DIMENSION_PROPERTY)
		@ExportAsType("!{width: number, height: number}")
		public final Dimension dimension;

		/** A map from the matched types to their full qualified names. */
		@JsonProperty(MATCHEDTYPES_PROPERTY)
		private final TreeMap<String, String> matchedTypes = new TreeMap<>();

		/**
		 * List of elementary items referred by this block, each represented by an
		 * array of strings.
		 */
		@JsonProperty("codeMappings")
		private List<String[]> codeMappings = new ArrayList<>();

		/** Comment. */
		@JsonProperty("comment")
		@Nullable
		private String comment = null;

		/** Stereotype. */
		@JsonProperty(STEREOTYPE_PROPERTY)
		@Nullable
		public final EStereotype stereotype;

		/** Sub-components. */
		@JsonProperty("subComponents")
		private final List<ArchitectureComponentInfo> subComponents = new ArrayList<>();

		/**
		 * Names of files that are matched by both this component as well as one of its
		 * children.
		 */
		@JsonProperty(OVERLAPWARNINGS_PROPERTY)
		private final List<String> overlapWarnings;

		/** Constructor. */
		@JsonCreator
		public ArchitectureComponentInfo(@JsonProperty(NAME_PROPERTY) String name,
				@JsonProperty(POSITION_PROPERTY) Point position,
				@JsonProperty(DIMENSION_PROPERTY) Dimension dimension,
				@JsonProperty(MATCHEDTYPES_PROPERTY) Map<String, String> matchedTypes,
				@JsonProperty(STEREOTYPE_PROPERTY) EStereotype stereotype,
				@JsonProperty(OVERLAPWARNINGS_PROPERTY) List<String> overlapWarnings) {

			CCSMAssert.isNotNull(name);
			CCSMAssert.isNotNull(position);
			CCSMAssert.isNotNull(dimension);
			CCSMAssert.isNotNull(overlapWarnings);

			this.name = name;
			this.position = position;
			this.dimension = dimension;
			// The entries are copied into a TreeMap, so iteration follows key order. A null map or
			// a null key throws here.
			this.matchedTypes.putAll(matchedTypes);
			this.stereotype = stereotype;
			// The list is stored without copying, so the caller and getOverlapWarnings share one
			// list.
			this.overlapWarnings = overlapWarnings;
		}

		/** Add a sub-component to this instance. */
		public void addSubComponent(ArchitectureComponentInfo subComponent) {
			subComponents.add(subComponent);
		}

		/** Sets the code mappings, which must be non-null. */
		public void setCodeMappings(List<String[]> mappings) {
			CCSMAssert.isNotNull(mappings);
			// The caller's list is stored as is, not copied.
			this.codeMappings = mappings;
		}

		/** Returns the code mappings of this component. */
		public List<String[]> getCodeMappings() {
			return codeMappings;
		}

		/** Returns names of files with overlap warnings */
		public List<String> getOverlapWarnings() {
			return overlapWarnings;
		}

		/** Set the comment, which may be null. */
		public void setComment(String comment) {
			this.comment = comment;
		}

		/**
		 * Returns the comment for this component, or null if there is none.
		 */
		public String getComment() {
			return comment;
		}

		/** Returns the direct sub-components. */
		public List<ArchitectureComponentInfo> getSubComponents() {
			// Returns the live list, and additions also affect getSubComponentsRecursively.
			return subComponents;
		}

		/**
		 * Returns the list of sub-components. This also includes the sub components of
		 * the sub components. The result is not sorted.
		 */
		public List<ArchitectureComponentInfo> getSubComponentsRecursively() {
			// Direct children come first, then the descendants of each child in turn. Recursion
			// depth follows nesting depth, and the tree must not contain a component as its own
			// descendant.
			List<ArchitectureComponentInfo> allComponents = new ArrayList<>(subComponents);
			for (ArchitectureComponentInfo subBlock : subComponents) {
				allComponents.addAll(subBlock.getSubComponentsRecursively());
			}

			return allComponents;
		}

		/** Returns the component name. */
		public String getName() {
			return name;
		}

		/** Returns the matched types. */
		public Map<String, String> getMatchedTypes() {
			// Returns the live TreeMap, which keeps its keys sorted.
			return matchedTypes;
		}

	}

	/** Information about a dependency rule. */
	@ExportToJavaScript
	public static class DependencyPolicyInfo implements Serializable {

		/** Silence warning. */
		private static final long serialVersionUID = 1L;

		private static final String TO_PROPERTY = "to";
		private static final String FROM_PROPERTY = "from";
		private static final String POLICYTYPE_PROPERTY = "policyType";
		private static final String POINTS_PROPERTY = "points";
		private static final String ASSESSMENTTYPE_PROPERTY = "assessmentType";

		/** The name of the from block. */
		@JsonProperty(FROM_PROPERTY)
		private final String from;

		/** The name of the to block. */
		@JsonProperty(TO_PROPERTY)
		private final String to;

		/** The positions of the points of the dependency rule. */
		@JsonProperty(POINTS_PROPERTY)
		@ExportAsType("!Array<!{x: number, y: number}>")
		private final List<Point> points;

		/**
		 * Null when no policy type was given.
		 */
		@JsonProperty(POLICYTYPE_PROPERTY)
		@Nullable
		private final EPolicyType policyType;

		/**
		 * Null when no assessment type was given. Such a policy is never counted by
		 * violationCount.
		 */
		@JsonProperty(ASSESSMENTTYPE_PROPERTY)
		@Nullable
		private final EAssessmentType assessmentType;

		/** All dependencies described by this rule */
		@JsonProperty("dependencies")
		private final List<TypeDependencyInfo> dependencies = new ArrayList<>();

		/** Those dependencies that are tolerated. */
		@JsonProperty("toleratedDependencies")
		private final Collection<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

		/** Constructor. */
		@JsonCreator
		public DependencyPolicyInfo(@JsonProperty(FROM_PROPERTY) String from, @JsonProperty(TO_PROPERTY) String to,
				@JsonProperty(POLICYTYPE_PROPERTY) EPolicyType policyType,
				@JsonProperty(ASSESSMENTTYPE_PROPERTY) EAssessmentType assessmentType,
				@JsonProperty(POINTS_PROPERTY) List<Point> points) {

			CCSMAssert.isNotNull(from);
			CCSMAssert.isNotNull(to);
			CCSMAssert.isNotNull(points);

			this.from = from;
			this.to = to;
			this.policyType = policyType;
			this.assessmentType = assessmentType;
			// The points list is stored without copying and shared with the caller.
			this.points = points;
		}

		/** Adds a dependency to the rule. */
		public void addDependency(TypeDependencyInfo dependency) {
			dependencies.add(dependency);
		}

		/**
		 * May return null.
		 */
		public EAssessmentType getAssessmentType() {
			return assessmentType;
		}

		/**
		 * May return null.
		 */
		public EPolicyType getPolicyType() {
			return policyType;
		}

		/** Gets the value of from. */
		public String getFrom() {
			return from;
		}

		/** Gets the value of to. */
		public String getTo() {
			return to;
		}

		/** Adds a tolerated type dependency. */
		public void addToleratedDependency(TypeDependencyInfo dependency) {
			toleratedDependencies.add(dependency);
		}

		/** Returns all the dependencies this policy has. read-only! */
		public List<TypeDependencyInfo> getDependencies() {
			// Use addDependency or addFindingIdToDependency to change the list.
			return CollectionUtils.asUnmodifiable(dependencies);
		}

		/**
		 * Adds the finding ID to the dependency by replacing it with a
		 * {@link TypeDependencyInfoWithFindings}. Does nothing if the dependency is
		 * not part of this rule.
		 */
		public void addFindingIdToDependency(TypeDependencyInfo dependency, String findingId) {
			// Returns -1 when the dependency was never added to this rule, or was already replaced
			// by an earlier call.
			int index = dependencies.indexOf(dependency);
			if (index == -1) {
				return;
			}

			// indexOf uses equals, which TypeDependencyInfo does not override, so only the same
			// instance matches. The replacement keeps its list position. The tolerated collection
			// still holds the old instance, and a second call with that old instance finds nothing
			// and returns.
			dependencies.set(index, new TypeDependencyInfoWithFindings(dependency, findingId));
		}
	}

	/** Represents a dependency of types. */
	@ExportToJavaScript
	public static class TypeDependencyInfo implements Serializable {

		/** Silence warning. */
		private static final long serialVersionUID = 1L;

		private static final String TO_PROPERTY = "to";
		private static final String FROM_PROPERTY = "from";
		private static final String TOPATH_PROPERTY = "toPath";
		private static final String FROMPATH_PROPERTY = "fromPath";

		/** The name of the from type. */
		@JsonProperty(FROM_PROPERTY)
		private final String from;

		/** The name of the to type. */
		@JsonProperty(TO_PROPERTY)
		private final String to;

		/** The path of the from type for file-based dependencies. */
		@JsonProperty(FROMPATH_PROPERTY)
		private final String fromPath;

		/** The path of the to type for file-based dependencies. */
		@JsonProperty(TOPATH_PROPERTY)
		private final String toPath;

		/** Constructor. */
		@JsonCreator
		public TypeDependencyInfo(@JsonProperty(FROM_PROPERTY) String from, @JsonProperty(TO_PROPERTY) String to,
				@JsonProperty(FROMPATH_PROPERTY) String fromPath, @JsonProperty(TOPATH_PROPERTY) String toPath) {
			CCSMAssert.isNotNull(from);
			CCSMAssert.isNotNull(to);
			this.from = from;
			this.to = to;
			// A missing path falls back to the type name, so fromPath and toPath are never null
			// after construction.
			this.fromPath = (fromPath != null) ? fromPath : from;
			this.toPath = (toPath != null) ? toPath : to;
		}

		/** Gets the value of to. */
		public String getTo() {
			return to;
		}

		/** Gets the value of from. */
		public String getFrom() {
			return from;
		}

		@Override
		public String toString() {
			// Gives for example "A -> B (a/A.java -> b/B.java)", or "A -> B (A -> B)" when no
			// paths were given.
			return from + " -> " + to + " (" + fromPath + " -> " + toPath + ")";
		}

	}

	/** Dependency that additionally carries a finding ID. */
	public static class TypeDependencyInfoWithFindings extends TypeDependencyInfo {

		/** Silence warning. */
		private static final long serialVersionUID = 1L;

		/**
		 * These names must match the superclass constants, because the JsonCreator parameters bind
		 * to the fields the superclass serializes.
		 */
		private static final String TO_PROPERTY = "to";
		private static final String FROM_PROPERTY = "from";
		private static final String TOPATH_PROPERTY = "toPath";
		private static final String FROMPATH_PROPERTY = "fromPath";
		private static final String FINDINGID_PROPERTY = "findingId";

		/** The finding ID. */
		@JsonProperty(FINDINGID_PROPERTY)
		private String findingId;

		/**
		 * Constructor that wraps the given parent and initializes with a findingId.
		 */
		public TypeDependencyInfoWithFindings(TypeDependencyInfo parent, String findingId) {
			// The parent's paths are already defaulted to the names, so the wrapped copy never
			// receives null paths.
			this(parent.from, parent.to, parent.fromPath, parent.toPath, findingId);
		}

		/** Constructor. */
		@JsonCreator
		public TypeDependencyInfoWithFindings(@JsonProperty(FROM_PROPERTY) String from,
				@JsonProperty(TO_PROPERTY) String to, @JsonProperty(FROMPATH_PROPERTY) String fromPath,
				@JsonProperty(TOPATH_PROPERTY) String toPath, @JsonProperty(FINDINGID_PROPERTY) String findingId) {
			super(from, to, fromPath, toPath);
			// Unlike the paths, a finding ID has no fallback and must be given.
			CCSMAssert.isNotNull(findingId);
			this.findingId = findingId;
		}

	}
}

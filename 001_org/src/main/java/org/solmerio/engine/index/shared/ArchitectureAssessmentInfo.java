package org.solmerio.engine.index.shared;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Container for the final result of an architecture assessment and the
 * according policies.
 */
public class ArchitectureAssessmentInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The result of the architecture assessment. */
	private final ArchitectureComponentInfo root;

	/** List of dependencies which are not matched to any component. */
	private final ArrayList<String> orphans;

	/** List of all dependency policies */
	private final ArrayList<DependencyPolicyInfo> policies = new ArrayList<>();

	/** Whether this architecture is file-based. */
	private final boolean fileBased;

	/** The include pattern for the assessment scope */
	private String scopeIncludePattern = "";

	/** The exclude pattern for the assessment scope */
	private String scopeExcludePattern = "";

	/** Constructor. */
	public ArchitectureAssessmentInfo(ArchitectureComponentInfo root, Collection<String> orphans,
			boolean fileBased) {
		this.root = root;
		// The orphans are copied into a new list, so later changes to the caller's collection do
		// not show here; a null collection throws.
		this.orphans = new ArrayList<>(orphans);
		this.fileBased = fileBased;
	}

	/** Add a policy. */
	public void addPolicy(DependencyPolicyInfo policy) {
		// Policies keep insertion order and are never checked for duplicates.
		policies.add(policy);
	}

	/** Get number of orphan dependencies. */
	public int orphanCount() {
		return orphans.size();
	}

	/** Get the policies. */
	public List<DependencyPolicyInfo> getPolicies() {
		// Callers get an unmodifiable list; new policies must go through addPolicy.
		return CollectionUtils.asUnmodifiable(policies);
	}

	/** Get the resulting architecture root */
	public ArchitectureComponentInfo getRoot() {
		return root;
	}

	/** Set the include pattern for the assessment scope */
	public void setIncludeScopePattern(String scopeIncludePattern) {
		this.scopeIncludePattern = scopeIncludePattern;
	}

	/** Set the exclude pattern for the assessment scope */
	public void setExcludeScopePattern(String scopeExcludePattern) {
		this.scopeExcludePattern = scopeExcludePattern;
	}

	/** Returns whether this is a file-based architecture. */
	public boolean isFileBased() {
		return fileBased;
	}

	/**
	 * Information about an architectural component consisting of a Name and a
	 * list of subcomponents.
	 */
	public static class ArchitectureComponentInfo implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The components name. */
		private final String name;

		/** The components upper left corner. */
		private final Point position;

		/** The components dimension. */
		private final Dimension dimension;

		/** The paths and types mapped to this architectural component. */
		private final List<String> matchedTypes;

		/** The source code element specified in the architecture component. */
		private List<String[]> codeMappings;

		/** User comment */
		private String comment;

		/** The current {@link EStereotype} mapped to this architectural component */
		private final EStereotype stereotype;

		/** The subcomponents. */
		private final List<ArchitectureComponentInfo> subComponents = new ArrayList<>();

		/** Constructor. */
		public ArchitectureComponentInfo(String name, Point position, Dimension dimension,
				Collection<String> matchedTypes, EStereotype stereotype) {
			this.name = name;
			this.position = position;
			this.dimension = dimension;
			// The matched types are copied, so the caller's collection can change afterwards
			// without affecting this component.
			this.matchedTypes = new ArrayList<>(matchedTypes);
			this.stereotype = stereotype;
		}

		/**
		 * Add a sub component. This is done during construction and is required to
		 * preserve the structure.
		 */
		public void addSubComponent(ArchitectureComponentInfo subComponent) {
			// Subcomponents keep insertion order; there is no check for duplicates or for a
			// component being added under itself.
			subComponents.add(subComponent);
		}

		/** Sets the code mappings. */
		public void setCodeMappings(List<String[]> codeMappings) {
			// The list is kept by reference, so later changes by the caller are visible here. The
			// field stays null if this is never called.
			this.codeMappings = codeMappings;
		}

		/** Sets a comment */
		public void setComment(String comment) {
			this.comment = comment;
		}

		/** Get subcomponents. */
		public List<ArchitectureComponentInfo> getSubComponents() {
			// This returns the internal list itself, unlike getPolicies, so changes made through
			// it alter the component tree.
			return subComponents;
		}

		/** Get the component name. */
		public String getName() {
			return name;
		}

		/** Get {@link #matchedTypes} field. */
		public List<String> getMatchedTypes() {
			// This is the internal copy made in the constructor, and it can be changed through
			// this getter.
			return matchedTypes;
		}
	}

	/** Dependency policy. */
	public static class DependencyPolicyInfo implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** Start component name. */
		private final String from;

		/** End component name. */
		private final String to;

		/** The points of the policy arrow. */
		private final List<Point> points;

		/** The type of this policy. */
		private final EPolicyType policyType;

		/** The assessment type of this policy. */
		private final EAssessmentType assessmentType;

		/** All dependencies which are affected by this policy. */
		private final ArrayList<TypeDependencyInfo> dependencies = new ArrayList<>();

		/** All dependencies that were tolerated from this policy */
		private Collection<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

		/** Constructor. */
		public DependencyPolicyInfo(String from, String to, EPolicyType policyType,
				EAssessmentType assessmentType, List<Point> points) {
			this.from = from;
			this.to = to;
			this.policyType = policyType;
			this.assessmentType = assessmentType;
			// The points list is kept by reference, not copied.
			this.points = points;
		}

		/** Add a dependency. */
		public void addDependecy(TypeDependencyInfo dependency) {
			// The dependency is not checked against the from and to components of this policy.
			dependencies.add(dependency);
		}

		/** Get the policys assessment type. */
		public EAssessmentType getAssessmentType() {
			return assessmentType;
		}

		/** Get the policys type. */
		public EPolicyType getPolicyType() {
			return policyType;
		}

		/** Get start component name. */
		public String getFrom() {
			return from;
		}

		/** Get end component name. */
		public String getTo() {
			return to;
		}

		/** Add a tolerated dependency */
		public void addToleratedDependency(TypeDependencyInfo dependency) {
			// Tolerated dependencies are kept apart from the affected ones and are not included in
			// getDependencies.
			toleratedDependencies.add(dependency);
		}

		/** Get the dependencies belonging to this policy. */
		public List<TypeDependencyInfo> getDependencies() {
			return CollectionUtils.asUnmodifiable(dependencies);
		}
	}

	/**
	 * Information about a single dependency from one dependency type to another.
	 */
	public static class TypeDependencyInfo implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The start type. */
		private final String from;

		/** The end type. */
		private final String to;

		/** Constructor. */
		public TypeDependencyInfo(String from, String to) {
			this.from = from;
			this.to = to;
		}

		/** Get the end type. */
		public String getTo() {
			return to;
		}

		/** Get the start type. */
		public String getFrom() {
			return from;
		}
	}

}

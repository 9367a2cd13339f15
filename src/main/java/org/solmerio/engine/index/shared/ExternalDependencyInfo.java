package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** Meta-data about a package dependency. */
public class ExternalDependencyInfo implements Serializable {
	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Dependencies stored in this info. */
	private final List<Dependency> dependencies = new ArrayList<>();

	/** Constructor. Creates a new external dependency info from some dependencies. */
	public ExternalDependencyInfo(Collection<Dependency> dependencies) {
		// The elements are copied into this info's own list, so later changes to the given
		// collection do not show up here. A null collection throws.
		this.dependencies.addAll(dependencies);
	}

	/** Returns the dependencies. */
	public List<Dependency> getDependencies() {
		// This returns the internal list, so changes made by callers change this info.
		return dependencies;
	}

	/** Dependency to an external package. */
	public static class Dependency implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1;

		/** The target package. */
		private String target;

		/** The locations in files of the dependency. */
		private List<TextRegionLocation> locations;

		/** Constructor. */
		public Dependency(String target, List<TextRegionLocation> locations) {
			this.target = target;
			// The list is stored as given, not copied.
			this.locations = locations;
		}

		/** Returns the {@link #target}. */
		public String getTarget() {
			return target;
		}

		/** Returns the {@link #locations}. */
		public List<TextRegionLocation> getLocations() {
			return locations;
		}
	}
}

package org.solmerio.engine.index.shared;

/** The types of version control systems whose repositories can be analyzed. */
public enum EVersionControlSystemType {

	/** Git. */
	GIT("Git"),

	/** Subversion. */
	SVN("SVN");

	/** The human readable name of the version control system. */
	private final String label;

	/** Constructor. */
	EVersionControlSystemType(String label) {
		this.label = label;
	}

	/** Returns the human readable name of the version control system. */
	public String getLabel() {
		return label;
	}
}

package org.solmerio.engine.index.shared.element_details;

/** Marks an architecture element that was uploaded from outside rather than read from the repository. */
public class UploadedArchitectureTokenElementDetail extends TokenElementDetailBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;
}

package org.solmerio.engine.index.shared.element_details;

/** Marks an element that is stored but hidden from analyses and users (e.g. a file read only as context for others). */
public class HiddenTokenElementDetail extends TokenElementDetailBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;
}

package org.solmerio.engine.commons.architecture;

/** The stereotype of a component of an architecture, which changes how policies apply to it. */
public enum EStereotype {

	/** A plain component. */
	NONE;
}

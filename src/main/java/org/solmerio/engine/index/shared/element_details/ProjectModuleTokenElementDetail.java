package org.solmerio.engine.index.shared.element_details;

/** Marks an element that describes a module of the project (e.g. a Visual Studio project file) rather than code. */
public class ProjectModuleTokenElementDetail extends TokenElementDetailBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;
}

package org.solmerio.engine.commons.util.canonical;

import tools.jackson.databind.module.SimpleModule;

/**
 * Jackson module for canonical serialization.
 *
 */
public class CanonicalJsonModule extends SimpleModule {

	/** ID. */
	private static final long serialVersionUID = 1;

	/** Creates this module with the ordering serializer modifier. */
	public CanonicalJsonModule() {
		// Registered under this fixed name; a mapper registers a module only once per name, so
		// adding it to the same mapper twice has no further effect.
		super("melnevo-commons-canonical-json");
		// Without this modifier the CanonicalJson annotation is ignored and collections keep their
		// source iteration order.
		setSerializerModifier(new OrderingBeanSerializerModifier());
	}

}

/*
 * Project index whose name is set at runtime through setName instead of being fixed.
 */
package org.solmerio.engine.persistence.index;

public non-sealed interface IProjectIndexWithDynamicName extends IProjectIndexBase {

	public static final String INDEX_NAME_STUB = "(dynamic)";

	@Override
	String getName();

	void setName(String name);

}

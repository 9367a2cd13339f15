/*
 * A named configuration group with no fields of its own. Jackson builds it from the JSON "name"
 * property through the annotated constructor, and the name is kept by the base class.
 */
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A named analysis group. */
@ExportToJavaScript
public class AnalysisGroup extends NamedConfigurableObjectBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public AnalysisGroup(@JsonProperty("name") String name) {
		super(name);
	}
}

package org.solmerio.engine.index.resource.utils;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The type of a resource. */
@ExportToJavaScript
public enum EResourceType {

	/** The type is unknown. */
	UNKNOWN,

	/** The type is a file. */
	FILE,

	/** The type is a container. */
	CONTAINER;
}

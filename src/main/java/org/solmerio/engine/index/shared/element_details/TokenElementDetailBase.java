package org.solmerio.engine.index.shared.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for token element details. These need a "detailType" property for deserializing. Because of that all
 * detail types must extend from this class.
 */
@IndexValueClass(containedInBackup = true)
public abstract class TokenElementDetailBase implements Serializable {

	/** {@link Serializable serial version UID} */
	private static final long serialVersionUID = 1;

	/** Used to distinguish TokenElementDetails for deserializing. */
	@JsonProperty("detailType")
	private final String detailType = getClass().getSimpleName();

	/**
	 * Only subclasses can be created as there are multiple implementations.
	 */
	protected TokenElementDetailBase() {
		// Nothing to do
	}

}

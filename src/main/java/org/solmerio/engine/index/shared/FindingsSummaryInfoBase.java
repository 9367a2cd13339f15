package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base for Summary Info pojos.
 */
@ExportToTypeScript
public abstract class FindingsSummaryInfoBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * count of all findings.
	 */
	@JsonProperty("count")
	protected int count = 0;

	/**
	 * countRed of all findings that are red.
	 */
	@JsonProperty("countRed")
	protected int countRed = 0;

	/**
	 * Both counters start at zero; only subclasses or same-package code can change them, as no
	 * setter exists here.
	 */
	public int getCount() {
		return count;
	}

	public int getCountRed() {
		return countRed;
	}
}

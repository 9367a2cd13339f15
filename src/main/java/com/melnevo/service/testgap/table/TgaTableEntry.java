package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.metrics.table.SinglePathDescriptor;
import com.melnevo.service.metrics.table.TableEntryBase;

import java.util.List;

import org.solmerio.engine.index.resource.utils.EResourceType;

/**
 * The entry of a TGA metrics table. This entry contains all the *final* values that are displayed for the individual
 * figures.
 */
public class TgaTableEntry extends TableEntryBase<TgaValueEntry> {

	/**
	 * The constructor for deserializing into Java objects (needs to use the same names as in super class
	 * TableEntryBase) Every attribute needs to be marked as @JsonProperty for deserialization into Java object.
	 *
	 * @param relativePath
	 *            uniform path relative to the resource root
	 * @param values
	 *            the list of metrics
	 * @param resourceType
	 *            the type of the resource
	 */
	@JsonCreator
	public TgaTableEntry(@JsonProperty("relativePath") String relativePath,
			@JsonProperty("metrics") List<TgaValueEntry> values,
			@JsonProperty("resourceType") EResourceType resourceType) {
		// The JSON names must match the ones TableEntryBase writes; the values list travels under
		// "metrics", not "values".
		super(relativePath, values, resourceType);
	}

	/**
	 * Constructor for ease of use.
	 *
	 * @param pathDescriptor
	 *            describes the resource
	 * @param values
	 *            the list of metrics
	 */
	public TgaTableEntry(SinglePathDescriptor pathDescriptor, List<TgaValueEntry> values) {
		// Only the relative path and resource type are kept, and everything else in the descriptor
		// is dropped.
		this(pathDescriptor.getRelativePath(), values, pathDescriptor.getResourceType());
	}

}

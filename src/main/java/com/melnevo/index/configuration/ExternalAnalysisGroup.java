package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.service.shared.ServiceUtils;

/**
 * An analysis group for findings of an external analysis tool. The finding types (type ids) that
 * belong to the group are given by a mapping, a regular expression that the whole type id must
 * match (e.g. {@code "A1|A2|B.*"}).
 */
public class ExternalAnalysisGroup implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the group name property. */
	private static final String GROUP_NAME_PROPERTY = "groupName";

	/** Name of the mapping property. */
	private static final String MAPPING_PROPERTY = "mapping";

	/** The name of the analysis group. */
	@JsonProperty(GROUP_NAME_PROPERTY)
	private final String groupName;

	/** Regular expression matching the type ids of the findings in this group. */
	@JsonProperty(MAPPING_PROPERTY)
	private final String mapping;

	/** The compiled {@link #mapping} (created on first use). */
	private transient Pattern mappingPattern;

	/** Constructor. */
	@JsonCreator
	public ExternalAnalysisGroup(@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(MAPPING_PROPERTY) String mapping) {
		this.groupName = groupName;
		this.mapping = mapping;
	}

	/** Returns the name of the analysis group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the regular expression matching the type ids of the group's findings. */
	public String getMapping() {
		return mapping;
	}

	/** Returns whether the finding type with the given id belongs to this group. */
	public boolean contains(String findingTypeId) {
		if (mapping == null || findingTypeId == null) {
			return false;
		}
		if (mappingPattern == null) {
			mappingPattern = Pattern.compile(mapping);
		}
		return mappingPattern.matcher(findingTypeId).matches();
	}

	/** Returns an error message if the group name contains invalid characters. */
	public Optional<String> validateIdentifiers() {
		return ServiceUtils.getErrorMessageForInvalidIdentifiers(groupName, "Group name");
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return groupName + " (" + mapping + ")";
	}
}

package com.melnevo.index.migration;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

import tools.jackson.databind.JsonNode;

/**
 * The JSON of a project configuration as read by the project-configuration migrations that only change its
 * connectors: the connectors are read into {@link ConnectorConfiguration}s, all other fields are kept as read and
 * written back unchanged, in their order.
 */
public class ProjectConfigurationHolder {

	/** The connectors of the project configuration; migrations may replace, change or remove entries. */
	@JsonProperty("connectors")
	public List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** All other fields of the project configuration, by name. */
	private final Map<String, JsonNode> otherFields = new LinkedHashMap<>();

	/** Keeps a field that is not modelled by this holder. */
	@JsonAnySetter
	public void setOtherField(String name, JsonNode value) {
		otherFields.put(name, value);
	}

	/** Returns the fields that are not modelled by this holder, to be written back as they were read. */
	@JsonAnyGetter
	public Map<String, JsonNode> getOtherFields() {
		return otherFields;
	}
}
